/*
 * Drives MinoLin end to end under Robolectric. Each test builds a plain host Activity, initializes
 * the SDK with callbacks that record error codes, rewards, shown and dismissed tags and ready
 * counts in this class's fields, and plays the page's side through OrchestratorPage. After each
 * SDK call the main looper is idled, because the page starts and answers through posted work.
 * Scripts the SDK evaluates are read back from page.received, window sizes from the dialog's
 * attributes, and child WebViews from the content view the SDK built.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import app.webview.TRWebChromeClient
import app.webview.TRWebViewClient
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.models.PlacementCustomParameters
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.webview.TRWebViewActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import registry.JsonConfig
import stubs.OrchestratorPage
import stubs.OrchestratorPageShadow
import java.lang.reflect.Proxy

/**
 * Each job started as a host app starts it, with the orchestrator page played by the stand-in in
 * stubs/. At xhdpi, so that sizes in dp are seen to be scaled by the density of 2.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class MinoLinTest {
    /**
     * Codes in the order reported; tests compare whole lists, so any extra or missing error fails
     * them.
     */
    private val errors = mutableListOf<Int>()
    private val rewards = mutableListOf<TRReward>()
    private val shown = mutableListOf<String?>()
    private val dismissed = mutableListOf<String?>()
    /**
     * Counts onSdkReady calls, one per page initialization in these tests.
     */
    private var ready = 0
    private val errorCallback = object : TRErrorCallback {
        override fun onError(error: TRError) { errors += error.code }
    }
    private lateinit var host: ActivityController<Activity>
    private val application: Application get() = host.get().application
    /**
     * The page started last; it changes after a reload, so a test that needs the old one keeps it
     * in a local.
     */
    private val page: OrchestratorPage get() = OrchestratorPageShadow.current!!

    @Before
    fun startHost() {
        // The registry is held statically, so without clearing it placements from an earlier test
        // would still be reported.
        JsonConfig.registry.clear()
        // setup() takes the host through create, start and resume, so a later pause().resume()
        // fires onActivityResumed.
        host = Robolectric.buildActivity(Activity::class.java).setup()
    }

    /**
     * Every method answers false, so isForMainFrame() reports a subresource request.
     */
    private val subresource = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> false } as WebResourceRequest

    /**
     * Runs all work posted to the main looper, including the page start the shadow posts from
     * loadUrl.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun initialize(token: String? = "token", user: String? = "user") {
        MinoLin.initialize(token, user, host.get(),
            object : TRRewardCallback { override fun onReward(rewards: List<TRReward>) { this@MinoLinTest.rewards += rewards } },
            errorCallback,
            object : TRSdkReadyCallback { override fun onSdkReady() { ready++ } },
            object : TRContentCallback {
                override fun onContentShown(placement: TRPlacement) { shown += placement.tag }
                override fun onContentDismissed(placement: TRPlacement) { dismissed += placement.tag }
            })
        // Idling lets the posted page load run, so onAppInitialized and every onPlacementReady
        // reach the SDK before initialize returns.
        idle()
    }

    private fun show(tag: String?, application: Application? = this.application, parameters: PlacementCustomParameters? = null): Dialog? {
        MinoLin.showContentForPlacement(tag, application, parameters, errorCallback)
        idle()
        // Null when no dialog has been shown in this test; otherwise the latest one, even if this
        // call opened none.
        return ShadowDialog.getLatestDialog()
    }

    private fun pressBack(dialog: Dialog) {
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    // The view the SDK put in the content frame holds the child WebView at the given index.
    private fun childWebView(content: ViewGroup?, index: Int) = (content!!.getChildAt(0) as ViewGroup).getChildAt(index) as WebView

    /**
     * In a dialog the child WebView is the first view of the SDK's layout.
     */
    private fun childOf(dialog: Dialog) = childWebView(dialog.findViewById<ViewGroup>(android.R.id.content), 0)

    @Test
    fun initializeLoadsTheOrchestratorPageAndReportsReady() {
        // A user with + and @ checks that the identifier survives query encoding.
        initialize(user = "jane+tap@example.com")
        val url = Uri.parse(shadowOf(MinoLin.orchestrator!!.getWebView()).lastLoadedUrl)
        assertEquals("token", url.getQueryParameter("api_token"))
        assertEquals("jane+tap@example.com", url.getQueryParameter("user_identifier"))
        assertEquals("android", url.getQueryParameter("sdk_platform"))
        assertEquals("android", url.getQueryParameter("dev_platform"))
        assertEquals(MinoLin.sdkVersion, url.getQueryParameter("dev_version"))
        // Two decimal numbers joined by x; the values depend on the device, so only the form is
        // checked.
        assertTrue(url.getQueryParameter("display_dimensions")!!.matches(Regex("[0-9.]+x[0-9.]+")))
        assertEquals(1, ready)
        assertEquals(emptyList<Int>(), errors)
    }

    @Test
    fun initializeChecksTheTokenBeforeTheUser() {
        val pageBefore = OrchestratorPageShadow.current
        initialize(token = null, user = null)
        initialize(token = "token", user = null)
        // The token is checked first: with both missing only 6001 is reported, and 1001 comes once
        // a token is given.
        assertEquals(listOf(6001, 1001), errors)
        // Neither rejected call loaded a page, so the last started page is unchanged.
        assertSame(pageBefore, OrchestratorPageShadow.current)
        assertEquals(0, ready)
    }

    @Test
    fun placementsComeAndGo() {
        initialize()
        // A placement served with an error is known but not showable, and the check reports its
        // own code.
        page.serve(JSONObject("""{"tag":"broken","error":{"code":2001,"description":"no content"}}"""))
        assertTrue(MinoLin.canShowContentForPlacement("survey-dialog", errorCallback))
        assertFalse(MinoLin.canShowContentForPlacement("broken", errorCallback))
        assertFalse(MinoLin.canShowContentForPlacement("unknown", errorCallback))
        assertFalse(MinoLin.canShowContentForPlacement(null, errorCallback))
        page.withdraw("survey-dialog")
        assertFalse(MinoLin.canShowContentForPlacement("survey-dialog", errorCallback))
        // Traced: broken gives its 2001, unknown 2000, a null tag 6008, the withdrawn
        // survey-dialog 2000; its first check added nothing.
        assertEquals(listOf(2001, 2000, 6008, 2000), errors)
    }

    @Test
    fun setUserIdentifierReloadsThePageForTheUserAfterAGarbageCollection() {
        initialize()
        // The SDK holds its orchestrator itself, so a collection loses nothing.
        System.gc()
        val oldPage = page
        MinoLin.setUserIdentifier("new \"user\" 'x' \\", errorCallback)
        idle()
        // The identifier goes out JSON-escaped: double quotes and the backslash escaped, single
        // quotes as they are, so the page parses back the original string.
        assertEquals("updateCurrentUser(\"new \\\"user\\\" 'x' \\\\\")", oldPage.received.last())
        // The page announced another user, so the SDK loaded it again for that user.
        assertNotSame(oldPage, page)
        assertEquals("new \"user\" 'x' \\", page.user)
        // Three: the first load, the page's answer to updateCurrentUser, and the reloaded page's
        // start.
        assertEquals(3, ready)
        MinoLin.setUserIdentifier(null, errorCallback)
        // A null identifier is rejected with 1001.
        assertEquals(listOf(1001), errors)
    }

    @Test
    fun sendUserAttributesReachesThePageIntact() {
        initialize()
        // Quotes in values check that the attribute JSON reaches the page unaltered.
        MinoLin.sendUserAttributes(mapOf("name" to "O'Brien \"Bob\"", "age" to 42), errorCallback)
        idle()
        val attributes = JSONObject(page.attributes!!)
        assertEquals("O'Brien \"Bob\"", attributes.getString("name"))
        assertEquals(42, attributes.getInt("age"))

        initialize(user = "")
        MinoLin.sendUserAttributes(mapOf("age" to 42), errorCallback)
        // With an empty user exactly one 1001 is reported across the re-initialize and the send.
        assertEquals(listOf(1001), errors)
    }

    @Test
    fun showContentInADialogAtItsFrameSize() {
        initialize()
        val dialog = show("survey-dialog", parameters = PlacementCustomParameters(mapOf("source" to "menu")))!!
        // The custom parameters follow the tag as a second argument, a JSON string of the
        // JSONObject.
        assertEquals("showContentForPlacement(\"survey-dialog\", \"{\\\"source\\\":\\\"menu\\\"}\")", page.received.first())
        assertTrue(dialog.isShowing)
        val attributes = dialog.window!!.attributes
        // Frame in dp times the xhdpi density of 2: 320x480 dp at 20,40 gives 640x960 px at 40,80.
        assertEquals(listOf(640, 960, 40, 80), listOf(attributes.width, attributes.height, attributes.x, attributes.y))
        assertEquals(R.style.DialogAnimation, attributes.windowAnimations)
        // The child loads the placement's surveyWall address, handed over through the window
        // message the page created.
        assertEquals("https://surveys.example.test/wall?placement=survey-dialog", shadowOf(childOf(dialog)).lastLoadedUrl)
        assertEquals(listOf("survey-dialog"), shown)
    }

    @Test
    fun showContentRejectsAMissingTagApplicationOrPlacement() {
        initialize()
        assertEquals(null, show(null))
        assertEquals(null, show("survey-dialog", application = null))
        assertEquals(null, show("unknown"))
        // Checked in order: no tag gives 6008, no application 6007, an unknown placement 2000;
        // none reaches the page.
        assertEquals(listOf(6008, 6007, 2000), errors)
        assertEquals(emptyList<String>(), page.received)
    }

    @Test
    fun landscapeUsesItsOwnFrameAndMissingOffsetsGiveZero() {
        RuntimeEnvironment.setQualifiers("+land")
        initialize()
        val attributes = show("survey-dialog")!!.window!!.attributes
        // The landscape frame is 480x300 dp; absent x and y give an offset of 0.
        assertEquals(listOf(960, 600, 0, 0), listOf(attributes.width, attributes.height, attributes.x, attributes.y))
    }

    @Test
    fun aFrameWithoutWidthReportsMissingAttribute() {
        initialize()
        page.serve(JSONObject("""{"tag":"no-width","surveyWall":"https://surveys.example.test/",
            "offer":{"metadata":{"configuration":{"portrait":{"webView":{"frame":{"height":100}}}}}}}"""))
        assertTrue(show("no-width")!!.isShowing)
        // Without a width the dialog still shows, and 3000 is reported once.
        assertEquals(listOf(3000), errors)
    }

    @Test
    fun dialogBackKeyAsksBeforeAbandoningAndClosesWhenDone() {
        initialize()
        val dialog = show("survey-dialog")!!
        // The page shows its abandon button, so back now asks before leaving.
        page.startSurvey()
        pressBack(dialog)
        val abandon = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(abandon.isShowing)
        // Cancelling the abandon dialog keeps the content open and sends the page nothing further.
        abandon.cancel()
        idle()
        assertTrue(dialog.isShowing)
        assertEquals(listOf("showContentForPlacement(\"survey-dialog\")"), page.received)

        // The survey is done and the page shows the close button, so back now closes the content.
        page.completeSurvey(JSONArray())
        // Taken before back so its destruction can be checked afterwards.
        val child = childOf(dialog)
        pressBack(dialog)
        assertFalse(dialog.isShowing)
        assertTrue(shadowOf(child).wasDestroyCalled())
        assertEquals(listOf("survey-dialog"), dismissed)
    }

    @Test
    fun cancellingTheDialogClosesTheContentAndStopsResizing() {
        initialize()
        val dialog = show("survey-dialog")!!
        val child = childOf(dialog)
        // Cancelling the dialog itself sends closeDialog(), which ends in onContentDismissed and
        // the child's destruction.
        dialog.cancel()
        idle()
        assertEquals("closeDialog()", page.received.last())
        assertEquals(listOf("survey-dialog"), dismissed)
        assertTrue(shadowOf(child).wasDestroyCalled())
        // A resume after the cancel must leave the dialog hidden, since nothing resizes it any
        // more.
        host.pause().resume()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun resumingTheHostResizesTheDialogForTheNewOrientation() {
        initialize()
        val dialog = show("survey-dialog")!!
        // Qualifiers change without recreating the host; the resume then resizes to the landscape
        // frame.
        RuntimeEnvironment.setQualifiers("+land")
        host.pause().resume()
        val attributes = dialog.window!!.attributes
        assertEquals(listOf(960, 600), listOf(attributes.width, attributes.height))
    }

    @Test
    fun showContentWithANavBarOpensTheActivity() {
        initialize()
        show("survey-navbar")
        // A nav bar configuration starts TRWebViewActivity from the application instead of showing
        // a dialog.
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(TRWebViewActivity::class.java.name, intent.component!!.className)
        // Robolectric does not launch started activities, so the intent is built into one by hand.
        val activity = Robolectric.buildActivity(TRWebViewActivity::class.java, intent).setup().get()
        val child = childWebView(activity.findViewById<ViewGroup>(android.R.id.content), 1)
        assertEquals("https://surveys.example.test/wall?placement=survey-navbar", shadowOf(child).lastLoadedUrl)
        // Robolectric loads nothing, so onPageFinished is called by hand; the SDK reports the
        // address with null description and code.
        shadowOf(child).webViewClient.onPageFinished(child, child.url)
        assertEquals("handleSurveyWallRedirect('https://surveys.example.test/wall?placement=survey-navbar', 'null', 'null')", page.received.last())

        page.startSurvey()
        activity.onBackPressed()
        assertEquals("Your answers will be lost.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Confirming sends abandonSurvey(); the page answers with showCloseButton, so the activity
        // stays open and the next back closes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(page.received.contains("abandonSurvey()"))
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        idle()
        assertEquals("closeDialog()", page.received.last())
        // The page's closeWebView after closeDialog() finishes the activity and dismisses the
        // placement.
        assertTrue(activity.isFinishing)
        assertEquals(listOf("survey-navbar"), dismissed)
    }

    @Test
    fun surveyWallNavigationIsReportedToThePage() {
        initialize()
        val child = childOf(show("survey-dialog")!!)
        val client = shadowOf(child).webViewClient
        client.onPageFinished(child, child.url)
        assertEquals("handleSurveyWallRedirect('https://surveys.example.test/wall?placement=survey-dialog', 'null', 'null')", page.received.last())
        client.onReceivedError(child, subresource, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "host 'down'"
        })
        // The description goes in single quotes with its own quotes backslash-escaped, and the
        // code is sent as text.
        assertEquals("handleSurveyWallRedirect('https://surveys.example.test/wall?placement=survey-dialog', 'host \\'down\\'', '-2')", page.received.last())
    }

    @Test
    fun rewardsReachTheHostOnlyWhenEveryEntryDecodes() {
        initialize()
        // The second entry has no currencyName or placementTag, which decode as null.
        page.completeSurvey(JSONArray("""[{"identifier":"a","amount":10,"currencyName":"coins","placementTag":"survey-dialog"},{"identifier":"b","amount":5}]"""))
        assertEquals(listOf(TRReward("a", 10, "coins", "survey-dialog"), TRReward("b", 5)), rewards)

        rewards.clear()
        // One bad amount makes decoding throw through the page's bridge call, and no entry of the
        // batch reaches the host.
        assertThrows(Exception::class.java) {
            page.completeSurvey(JSONArray("""[{"identifier":"c","amount":1},{"amount":"many"}]"""))
        }
        assertEquals(emptyList<TRReward>(), rewards)
    }

    @Test
    fun pageErrorsReachTheHostAndConsoleErrorsAtMostOnceInFiveSeconds() {
        initialize()
        val webView = MinoLin.orchestrator!!.getWebView()
        page.consoleError("first")
        page.consoleError("second")
        // As if more than five seconds had passed since the first error.
        (shadowOf(webView).webChromeClient as TRWebChromeClient).lastErrorTime -= 5001
        page.consoleError("third")
        val client = shadowOf(webView).webViewClient as TRWebViewClient
        client.onReceivedError(webView, subresource, null)
        client.onReceivedHttpError(webView, subresource, WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null))
        // First and third console errors give 6004, the second is held back; the failed
        // subresource and the HTTP 500 each give 1004.
        assertEquals(listOf(6004, 6004, 1004, 1004), errors)
    }
}
