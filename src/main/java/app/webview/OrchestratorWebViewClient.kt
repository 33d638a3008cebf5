package app.webview

import com.minolin.tapsdk.MinoLin

class OrchestratorWebViewClient(val webView: android.webkit.WebView?) : android.webkit.WebViewClient() {
    /**
     * Loads the request itself only while the view has no URL yet; otherwise the WebView navigates
     * normally.
     */
    override fun shouldOverrideUrlLoading(view: android.webkit.WebView, request: android.webkit.WebResourceRequest): Boolean {
        android.util.Log.d("WebViewClient", "OVERRIDE URL LOADING: " + this.webView?.getUrl())
        if (view.url == null) {
            view.loadUrl(request.url.toString())
            return true
        } else {
            return false
        }
    }

    /**
     * A finished page reports with no error, so the description and code arrive as the string
     * 'null'.
     */
    override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
        super.onPageFinished(view, url)
        handleSurveyWallRedirect(view, null)
    }

    /**
     * Load errors go to the same page handler as finished pages, carrying the description and
     * code.
     */
    override fun onReceivedError(view: android.webkit.WebView?, request: android.webkit.WebResourceRequest?, error: android.webkit.WebResourceError?) {
        super.onReceivedError(view, request, error)
        handleSurveyWallRedirect(view, error)
    }

    companion object {
        fun handleSurveyWallRedirect(view: android.webkit.WebView?, error: android.webkit.WebResourceError?) {
            val errorCode = error?.errorCode
            val errorDescription = error?.description
            val currentUrl = view?.url

            // Every argument is single-quoted, so null values reach the script as 'null' strings.
            var script = "handleSurveyWallRedirect('${jsEscape(currentUrl)}', '${jsEscape(errorDescription)}', '$errorCode')"
            android.util.Log.d("TROrchestrator", script)
            // Skipped when no orchestrator exists.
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
