/*
 * Keeps survey wall navigation inside one WebView and reports every finished page and every load
 * error to the orchestrator as a handleSurveyWallRedirect JavaScript call. Both callbacks go
 * through one companion helper that builds that call from the view's current URL and an optional
 * error.
 */
package app.sdk

import android.util.Log
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minolin.tapsdk.MinoLin

internal class SurveyWallWebViewClient : WebViewClient() {
    companion object {
        /**
         * Track the redirect's code and url with the Orchestrator.
         */
        fun sendRedirectToOrchestrator(
            view: WebView?,
            error: WebResourceError?,
        ) {
            val url = view?.url?.let(::escapeForJavascript)
            val code = error?.errorCode
            val description = error?.description?.toString()?.let(::escapeForJavascript)
            // The error code is an Int, so it needs no escaping.
            val javascriptString = "handleSurveyWallRedirect('$url', '$description', '$code')"
            Log.d("TROrchestrator", javascriptString)
            // With no orchestrator set, the report is silently dropped.
            MinoLin.orchestrator?.evaluateJavascript(javascriptString)
        }

        // Escapes backslashes and single quotes so the values stay inside the JavaScript string literals.
        private fun escapeForJavascript(value: String): String =
            value.replace("\\", "\\\\").replace("'", "\\'")
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        Log.d("WebViewClient", "OVERRIDE URL LOADING: ${request.url}")
        val uriFromRequest = request.url.toString()
        // A URL that URLUtil rejects is neither loaded here nor handed to the system.
        if (URLUtil.isValidUrl(uriFromRequest)) {
            view.loadUrl(uriFromRequest)
        }
        // Returning true means the WebView never loads the request itself; valid URLs are reloaded
        // through loadUrl in this same view.
        return true
    }

    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        super.onPageFinished(view, url)
        // Passing a null error makes the description and code both arrive as 'null'.
        sendRedirectToOrchestrator(view, null)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        sendRedirectToOrchestrator(view, error)
    }
}
