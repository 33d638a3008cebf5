package app.webview

import android.util.Log
import app.result.Result
import com.minolin.tapsdk.webview.TRWebViewActivity

internal class WebViewStateHandler(private val activity: TRWebViewActivity) :
    (Result) -> Unit {
    override fun invoke(webViewState: Result) {
        // Cancelled closes the activity; Success and Failure are stored in backButtonState; any
        // other state is ignored.
        when (webViewState) {
            is Result.Cancelled -> activity.finish()
            is Result.Success -> {
                Log.i("MainActivity", "init success")
                activity.backButtonState = webViewState
            }
            is Result.Failure -> {
                Log.d("MainActivity", "Placement is Ready to be shown")
                activity.backButtonState = webViewState
            }
            else -> {}
        }
    }
}
