/*
 * Reports every finished page load and every load error back into the orchestrator page. It does
 * this by calling the page's handleSurveyWallRedirect function with the current URL, the error
 * description and the error code. Link navigation is taken over only while the view has no URL
 * yet.
 */
package app.webview

import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minolin.tapsdk.MinoLin

class OrchestratorWebViewClient(val webView: WebView?) : WebViewClient() {
    /**
     * Returning true means the view loads the request itself, while false lets the WebView
     * continue normally. The log shows the constructor's webView URL, not that of view.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Log.d("WebViewClient", "OVERRIDE URL LOADING: " + webView?.url)
        if (view.url == null) {
            view.loadUrl(request.url.toString())
            return true
        } else {
            return false
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // With no error, the script receives the text null for both the description and the code.
        handleSurveyWallRedirect(view, null)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        handleSurveyWallRedirect(view, error)
    }

    companion object {
        fun handleSurveyWallRedirect(view: WebView?, error: WebResourceError?) {
            val errorCode = error?.errorCode
            val errorDescription = error?.description
            val currentUrl = view?.url

            // URL and description are escaped for single quotes; errorCode is an Int or null, so
            // it is inserted unescaped.
            val script = "handleSurveyWallRedirect('${jsEscape(currentUrl)}', '${jsEscape(errorDescription)}', '$errorCode')"
            Log.d("TROrchestrator", script)
            // Nothing is sent when MinoLin.orchestrator is null.
            MinoLin.orchestrator?.evaluateJavascript(script)
        }

        // Escapes a value for use inside a single-quoted JavaScript string literal
        private fun jsEscape(value: Any?): String =
            value.toString()
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
    }
}
