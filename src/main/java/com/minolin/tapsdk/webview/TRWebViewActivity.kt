/*
 * Shows nav bar content in its own activity. It decodes the configuration passed as the
 * "configuration" extra, registers a WebViewStateHandler with MinoLin so the page's button state
 * reaches backButtonState, and completes the window message MinoLin holds by handing it a new
 * child WebView. The close button and the back key both go through close(), which either asks the
 * page to close or opens the abandon dialog.
 */
package com.minolin.tapsdk.webview

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import app.result.Result
import app.sdk.SdkJsonConfig
import app.webview.OrchestratorWebViewClient
import app.webview.WebViewStateHandler
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.models.configuration.TRConfiguration
import kotlinx.serialization.json.Json

/**
 * Shows the content of a configuration that has a nav bar: a close button above the child WebView.
 */
class TRWebViewActivity : Activity() {
    // The back state, set by app.webview.WebViewStateHandler; it starts where back closes.
    internal var backButtonState: Result = Result.Failure.INSTANCE

    private lateinit var configuration: TRConfiguration
    private lateinit var childWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The starting intent must carry the configuration JSON under "configuration"; without it
        // the !! throws before anything is shown.
        configuration = Json(builderAction = SdkJsonConfig.instance)
            .decodeFromString<TRConfiguration>(intent.getStringExtra("configuration")!!)
        MinoLin.setOrchestratorWebViewCallback(WebViewStateHandler(this))

        // Hand a new child WebView to the pending window message
        val resultMsg = MinoLin.childWebViewMessage()
        childWebView = WebView(this).apply {
            settings.javaScriptEnabled = true
        }
        // The pending message's obj must be the transport from the page's onCreateWindow; with no
        // pending message this cast throws.
        val childTransport = resultMsg?.obj as WebView.WebViewTransport
        childTransport.webView = childWebView
        // Sending the message returns the child WebView to the window's opener, which then loads
        // content into it.
        resultMsg.sendToTarget()
        childWebView.webViewClient = OrchestratorWebViewClient(childWebView)

        val closeButton = Button(this).apply {
            setText(R.string.close)
            setOnClickListener { close() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(closeButton)
            // Added after the close button, which is why MinoLinTest finds this WebView at index
            // 1.
            addView(childWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        })
    }

    /**
     * Back takes the same path as the close button; neither finishes the activity directly.
     */
    override fun onBackPressed() = close()

    // As MinoLin.handleBackKey: in Failure the page is told to close, otherwise abandoning is asked.
    private fun close() {
        // In MinoLinTest, after the page's showAbandonButton back opens the abandon dialog; after
        // showCloseButton the state is Failure again and back sends closeDialog().
        if (backButtonState is Result.Failure) {
            MinoLin.orchestrator?.evaluateJavascript("closeDialog()")
        } else {
            MinoLin.showAbandonDialog(configuration)
        }
    }

    override fun onDestroy() {
        childWebView.destroy()
        super.onDestroy()
    }
}
