/*
 * Maps each Result state to a reaction: Cancelled stops lifecycle observation and cancels the
 * dialog, Success stops observation and records Success as the back button state, and Failure only
 * records Failure.
 */
package app.sdk

import android.app.Dialog
import android.util.Log
import app.result.Result
import com.minolin.tapsdk.TRAppLifecycleObserver
import com.minolin.tapsdk.MinoLin

internal class WebViewStateHandler(
    private val dialog: Dialog,
    private val observer: TRAppLifecycleObserver,
) : (Result) -> Unit {
    override fun invoke(webViewState: Result) {
        when (webViewState) {
            is Result.Cancelled -> {
                MinoLin.presentingApplication.unregisterActivityLifecycleCallbacks(
                    observer,
                )
                // The observer is unregistered before the dialog is cancelled; the back button
                // state is left unchanged.
                dialog.cancel()
            }

            is Result.Success -> {
                Log.i("MainActivity", "init success")
                MinoLin.presentingApplication.unregisterActivityLifecycleCallbacks(
                    observer,
                )
                // The dialog stays open here.
                MinoLin.backButtonState = Result.Success.INSTANCE
            }

            is Result.Failure -> {
                Log.d("MainActivity", "Placement is Ready to be shown")
                // The observer stays registered in this case.
                MinoLin.backButtonState = Result.Failure.INSTANCE
            }
        }
    }
}
