/*
 * Owns the orchestrator WebView. On construction it posts setupWebView to the activity's UI
 * thread. That method builds a page URL from the token, versions, user identifier and screen size,
 * attaches a JavaScript bridge and clients, and loads the page. The bridge sends state results
 * through StateForwarder to onStateChanged and init payloads through InitPayloadHandler, which can
 * call setupWebView again. Outgoing scripts go through evaluateJavascript on the UI thread. The
 * activity is held weakly, so work queued after it is collected is skipped.
 */
package app.webview

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import app.bridge.JavaScriptBridge
import app.result.Result
import app.sdk.ConfigurationInitializer
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import java.lang.ref.WeakReference

class Orchestrator(
    private val apiToken: String,
    var userIdentifier: String?,
    private val activityRef: WeakReference<Activity>,
    val presentationCallback: ConfigurationInitializer,
    val rewardCallback: TRRewardCallback,
    @JvmField val errorCallback: TRErrorCallback,
    val sdkReadyCallback: TRSdkReadyCallback,
    val contentCallback: TRContentCallback?) {
    /**
     * This is assigned only by setupWebView, so getWebView throws if called before the first
     * UI-thread setup has run.
     */
    private lateinit var orcaWebView: WebView
    var onStateChanged: ((Result) -> Unit)? = null
    private val stateForwarder = StateForwarder(this)
    private val initHandler = InitPayloadHandler(this)
    @JvmField var pendingMessage: Message? = null

    /**
     * Setup is posted to the UI thread because WebView must be used there. If the activity is
     * already gone, no WebView is created.
     */
    init {
        getActivity()?.runOnUiThread {
            setupWebView()
        }
    }

    /**
     * Sizes are system display pixels divided by density, so 1080x2400 at density 3.0 gives
     * "360.0x800.0". Only the user identifier is URL-encoded.
     */
    private fun buildOrchestratorUrl(devPlatform: String, devVersion: String): String{
        val displayMetrics = Resources.getSystem().displayMetrics
        val density = displayMetrics.density
        val heightDensityIndependent: Float = displayMetrics.heightPixels / density
        val widthDensityIndependent: Float = displayMetrics.widthPixels / density
        val displayDims = "${widthDensityIndependent}x${heightDensityIndependent}"
        return "https://sdk-orchestrator.minolin.com/?api_token=${apiToken}&sdk_platform=android&sdk_version=${MinoLin.sdkVersion}&dev_platform=${devPlatform}&dev_version=${devVersion}&user_identifier=${Uri.encode(userIdentifier)}&display_dimensions=${displayDims}"
    }

    fun setupWebView() {
        // Each call destroys and replaces the WebView, so getWebView returns the newest one. A
        // collected activity throws here.
        if (::orcaWebView.isInitialized) orcaWebView.destroy()
        orcaWebView = WebView(activityRef.get()!!)
        orcaWebView.also {
            // This stays null when the meta-data lookup fails. The WebView is then fully
            // configured but loads no page.
            var url: String? = null
            try {
                val appInfo: ApplicationInfo = activityRef.get()!!.packageManager
                    .getApplicationInfo(activityRef.get()!!.packageName, PackageManager.GET_META_DATA)
                val meta = appInfo.metaData
                var devVersion = meta?.getString("MinoLinBridgeVersion")
                val builtWithUnity = MinoLin.wasBuiltWithUnity()
                val devPlatform: String = if (builtWithUnity)  "unity" else "android"
                // Outside Unity the meta-data value is discarded in favour of the SDK version.
                // Under Unity a missing value falls back to the SDK version too.
                if(!builtWithUnity) { devVersion = MinoLin.sdkVersion }
                url = buildOrchestratorUrl(devPlatform, devVersion?:MinoLin.sdkVersion)
            } catch (e: Exception) {
                // Only a missing package, or a null activity or meta-data, is logged and
                // tolerated. Any other exception propagates out of setupWebView.
                if (e is PackageManager.NameNotFoundException || e is NullPointerException) {
                    Log.e("TROrchestrator", "Failed to load meta-data", e)
                } else {
                    throw e
                }
            }
            it.settings.javaScriptEnabled = true
            it.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            // Together with automatic window opening, this lets page scripts request new windows,
            // which WebView routes to the chrome client.
            it.settings.setSupportMultipleWindows(true)
            it.settings.domStorageEnabled = true
            it.settings.javaScriptCanOpenWindowsAutomatically =true
            // Page scripts reach the bridge as the global object named Android.
            it.addJavascriptInterface(
                JavaScriptBridge(
                    rewardCallback,
                    presentationCallback,
                    contentCallback,
                    stateForwarder,
                    initHandler),

                "Android"
            )
            it.webViewClient = TRWebViewClient(this)
            it.webChromeClient = TRWebChromeClient(this)
            if (url != null) {
                it.loadUrl(url)
            }
        }
    }

    fun getActivity(): Activity? {
        return activityRef.get()
    }

    fun getWebView(): WebView {
        return orcaWebView
    }

    /**
     * The script is posted to the UI thread and dropped if the activity is gone. Its result is
     * only logged.
     */
    fun evaluateJavascript(message: String) {
        Log.d("TROrchestrator", "evaluateJavascript: " + message)
        getActivity()?.runOnUiThread {
            getWebView().evaluateJavascript(message) { result -> logJsResult(result) }
        }
    }

    fun logJsResult(jsResult: String){
        Log.d("Evaluate JS Result", jsResult)
    }
}
