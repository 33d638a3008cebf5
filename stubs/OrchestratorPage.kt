/*
 * Plays the orchestrator page for Robolectric tests. The shadow recognizes orchestrator loads by
 * WebViews holding the Android interface, and the page turns each evaluated script into calls on
 * that interface, parsing the text between the parentheses as a JSON array. Tests drive it through
 * serve, withdraw, startSurvey, completeSurvey and consoleError.
 */
package stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/**
 * Stand-in for the orchestrator server's page, which can't be had here. Robolectric's WebView
 * runs no JavaScript, so this shadow plays the page: when a WebView that holds the "Android"
 * interface loads the orchestrator address, it starts an [OrchestratorPage] for it and hands that
 * page each script the WebView evaluates. Every other WebView behaves as ShadowWebView does.
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(WebView::class)
class OrchestratorPageShadow : ShadowWebView() {
    @RealObject
    private lateinit var webView: WebView
    private var page: OrchestratorPage? = null

    @Implementation
    override fun loadUrl(url: String?) {
        super.loadUrl(url)
        val android = getJavascriptInterface("Android")
        if (android == null || url?.startsWith(ORCHESTRATOR_ADDRESS) != true) return
        val loaded = OrchestratorPage(webView, android, url)
        page = loaded
        currentPage = WeakReference(loaded)
        // Like a page load, the page starts after loadUrl has returned.
        Handler(Looper.getMainLooper()).post { loaded.load() }
    }

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        page?.evaluate(script!!)
    }

    companion object {
        const val ORCHESTRATOR_ADDRESS = "https://sdk-orchestrator.minolin.com/"

        // Held weakly, so that the page keeps nothing of the SDK alive that the SDK does not hold itself.
        private var currentPage = WeakReference<OrchestratorPage>(null)

        /** The page started last. */
        val current: OrchestratorPage? get() = currentPage.get()
    }
}

/**
 * The page's side of the orchestrator: it serves the placements in stubs/placements.json (each
 * with the address of its survey wall), answers the functions the SDK calls, and offers as calls
 * what a person taking a survey in the child window makes the page do.
 */
class OrchestratorPage(private val webView: WebView, private val android: Any, url: String) {
    var user: String? = Uri.parse(url).getQueryParameter("user_identifier")
    var attributes: String? = null
    val placements: MutableList<JSONObject> = JSONArray(File("stubs/placements.json").readText()).let { array ->
        MutableList(array.length()) { array.getJSONObject(it) }
    }

    /** Every script the SDK evaluated, redirects and SDK events among them, for a reader to see. */
    val received = mutableListOf<String>()
    private var shown: JSONObject? = null

    fun load() {
        initialized()
        placements.forEach { bridge("onPlacementReady", it.toString()) }
    }

    fun evaluate(script: String) {
        received += script
        val arguments = JSONArray("[" + script.substringAfter("(").substringBeforeLast(")") + "]")
        when (script.substringBefore("(")) {
            "updateCurrentUser" -> {
                user = arguments.getString(0)
                initialized()
            }
            "sendUserAttributes" -> attributes = arguments.getString(0)
            "showContentForPlacement" -> placement(arguments.getString(0))?.let { show(it) }
            "closeDialog" -> shown?.let {
                shown = null
                bridge("onMinoLinContentDismissedForPlacement", it.toString())
                bridge("closeWebView", "")
            }
            "abandonSurvey" -> bridge("showCloseButton", "")
        }
    }

    /** A placement the server starts to serve. */
    fun serve(placement: JSONObject) {
        placements += placement
        bridge("onPlacementReady", placement.toString())
    }

    /** A placement the server withdraws. */
    fun withdraw(tag: String) = placement(tag)?.let {
        placements -= it
        bridge("onPlacementUnavailable", it.toString())
    }

    fun startSurvey() = bridge("showAbandonButton", "")

    fun completeSurvey(rewards: JSONArray) {
        bridge("onMinoLinDidReceiveRewards", JSONObject().put("rewards", rewards).toString())
        bridge("showCloseButton", "")
    }

    fun consoleError(message: String) = webView.webChromeClient!!.onConsoleMessage(
        ConsoleMessage(message, webView.url, 1, ConsoleMessage.MessageLevel.ERROR),
    )

    private fun initialized() = bridge("onAppInitialized", JSONObject().put("b", user).toString())

    private fun placement(tag: String) = placements.firstOrNull { it.optString("tag") == tag }

    private fun show(placement: JSONObject) {
        // The child window: whoever completes the message hands over the WebView the survey wall loads in.
        val windowOpened = Handler(Looper.getMainLooper()) { message ->
            (message.obj as WebView.WebViewTransport).webView!!.loadUrl(placement.getString("surveyWall"))
            true
        }
        val message = windowOpened.obtainMessage().apply { obj = webView.WebViewTransport() }
        // Called directly where a device's page would open a window; only once the transport's
        // WebView is set and the message sent does the survey wall load.
        webView.webChromeClient!!.onCreateWindow(webView, false, true, message)
        shown = placement
        val configuration = placement.getJSONObject("offer").getJSONObject("metadata").getJSONObject("configuration")
        bridge("presentContentWithConfiguration", configuration.getJSONObject("portrait").toString())
        bridge("onMinoLinContentShownForPlacement", placement.toString())
    }

    // As on a device, the page's calls to the "Android" interface run on a background thread; the
    // page waits for each to return.
    private fun bridge(name: String, argument: String) {
        try {
            javaBridge.submit { android.javaClass.getMethod(name, String::class.java).invoke(android, argument) }.get()
        } catch (e: ExecutionException) {
            // Unwraps the exception thrown inside the bridge method, so a test sees the SDK's own
            // exception rather than the executor's wrapper.
            throw (e.cause as? InvocationTargetException)?.targetException ?: e.cause!!
        }
    }

    companion object {
        private val javaBridge = Executors.newSingleThreadExecutor { Thread(it, "JavaBridge").apply { isDaemon = true } }
    }
}
