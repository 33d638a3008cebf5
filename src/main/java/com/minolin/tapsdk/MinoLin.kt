/*
 * Public singleton entry point that checks caller input, keeps process-wide state and forwards
 * requests as quoted JavaScript calls into an Orchestrator's WebView. showContentForPlacement
 * validates a tag against PlacementRegistry, records the placement and Application, then asks the
 * page to show content. presentContentWithConfiguration later runs openContent on the UI thread,
 * which either builds a sized Dialog around a child WebView received through the orchestrator's
 * pending Message or starts TRWebViewActivity. The lateinit fields carry state between these
 * steps, so call order matters: reading one before it is assigned throws
 * UninitializedPropertyAccessException.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.LinearLayout
import app.errors.ErrorCodes
import app.result.Result
import app.sdk.ConfigurationInitializer
import app.sdk.SurveyWallWebViewClient
import app.sdk.WebViewStateHandler
import app.webview.Orchestrator
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.models.PlacementCustomParameters
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.configuration.TRConfiguration
import com.minolin.tapsdk.webview.TRWebViewActivity
import registry.PlacementRegistry
import java.lang.ref.WeakReference
import org.json.JSONObject

object MinoLin {
    const val sdkVersion = "3.1.0-beta1"

    /**
     * Assigned only by showContentForPlacement; it is the context for the child WebView, the
     * lifecycle callbacks, the activity start and the abandon prompt.
     */
    internal lateinit var presentingApplication: Application
    /**
     * handleBackKey treats any Result.Failure as "close the content" and any other value as "ask
     * before abandoning"; createDialog resets it to Failure for each new dialog.
     */
    internal lateinit var backButtonState: Result

    /**
     * Written only by showContentForPlacement after validation; createDialog and
     * refreshDialogDimensions read its offer metadata and throw if it was never set.
     */
    private lateinit var currentPlacement: TRPlacement
    /**
     * openContent reads navBar from this before createDialog reassigns it for the current
     * orientation, so it must already hold a value when openContent runs.
     */
    internal lateinit var currentConfiguration: TRConfiguration
    /**
     * Sent unchanged as the "configuration" extra to TRWebViewActivity; nothing in this object
     * assigns it.
     */
    internal lateinit var configurationString: String

    /**
     * Held strongly: its WebView is attached to no window, so nothing else keeps it. Null until
     * initialize runs, and every call goes through ?., so calls made before that do nothing.
     */
    internal var orchestrator: Orchestrator? = null
        private set

    /**
     * sendUserAttributes reads this directly, so it needs a prior successful initialize or
     * setUserIdentifier.
     */
    internal lateinit var userIdentifier: String

    /**
     * The token is checked before the user id, so with both null only the token error reaches
     * errorCallback. A failed check returns before any field changes, and a later successful call
     * replaces any existing orchestrator. The activity is wrapped in a WeakReference for the
     * orchestrator, while ConfigurationInitializer receives it directly.
     */
    fun initialize(
        apiToken: String?,
        userIdentifier: String?,
        activity: Activity,
        rewardCallback: TRRewardCallback,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        contentCallback: TRContentCallback?
    ) {
        if (apiToken == null) {
            val errorMessage = ErrorCodes.formatMessage(11)
            errorCallback.onError(TRError(6001, errorMessage))
            Log.d("MinoLin", errorMessage)
            return
        } else if(userIdentifier == null){
            val errorMessage = ErrorCodes.formatMessage(2)
            errorCallback.onError(TRError(1001, errorMessage))
            Log.d("MinoLin", errorMessage)
            return
        }

        Log.d("MinoLin", "Initializing MinoLin SDK")

        this.userIdentifier = userIdentifier

        this.orchestrator = Orchestrator(
            apiToken,
            userIdentifier,
            WeakReference(activity),
            ConfigurationInitializer(activity, errorCallback),
            rewardCallback,
            errorCallback,
            sdkReadyCallback,
            contentCallback
        )
    }

    /**
     * A null id reports the same error as initialize does for a null user. Otherwise the field is
     * updated even when there is no orchestrator yet, in which case the page is not told.
     */
    fun setUserIdentifier(userIdentifier: String?, errorCallback: TRErrorCallback){
        if(userIdentifier == null){
            val errorMessage = ErrorCodes.formatMessage(2)
            errorCallback.onError(TRError(1001, errorMessage))
            Log.d("MinoLin", errorMessage)
            return
        }
        else{
            this.userIdentifier = userIdentifier
            // jsString escapes the value into a literal, e.g. a"b becomes "a\"b", so quotes inside
            // an id stay inside the string.
            orchestrator?.evaluateJavascript("updateCurrentUser(${jsString(userIdentifier)})")
        }
    }

    fun canShowContentForPlacement(tag: String?, errorCallback: TRErrorCallback?) : Boolean {
        if(tag == null){
            val errorMessage = ErrorCodes.formatMessage(18)
            errorCallback?.onError(TRError(6008, errorMessage))
            Log.d("MinoLin", errorMessage)
            return false
        }

        // firstOrNull takes the earliest match, so a later placement with the same tag is never
        // consulted.
        val checkingPlacement = PlacementRegistry.placements.firstOrNull {
            it.tag == tag
        } ?: TRPlacement("error-placement", TRError(2000, "Invalid placement tag: $tag"))

        if(checkingPlacement.error != null){
            errorCallback?.onError(checkingPlacement.error)
            Log.d("MinoLin", "canShowContentForPlacement: ${checkingPlacement.error}")
            return false
        }

        return true
    }

    fun sendUserAttributes(userAttributes: Map<String, Any>?, errorCallback: TRErrorCallback) {
        // JSONObject(map) converts the map; nested values follow JSONObject's own wrapping rules.
        val attributesJson = if (userAttributes != null) JSONObject(userAttributes) else null

        if(userIdentifier.isEmpty()){
            Log.e("MinoLin", ErrorCodes.formatMessage(2))
            errorCallback.onError(TRError(1001, ErrorCodes.formatMessage(2)))
            return
        }
        Log.d("MinoLin", "Sending user attributes: $attributesJson")

        // The JSON is quoted again, so the page receives text rather than an object, e.g.
        // {"age":30} arrives as sendUserAttributes("{\"age\":30}"); a null map arrives as the
        // string "null".
        orchestrator?.evaluateJavascript("sendUserAttributes(${jsString(attributesJson)})")
    }

    /**
     * Delegates to the full overload with customParameters set to null, which selects the
     * one-argument JavaScript call.
     */
    fun showContentForPlacement(
        tag: String?,
        application: Application?,
        errorCallback: TRErrorCallback) {
        Log.d("MinoLin", "showContentForPlacement without custom params")
        showContentForPlacement(
            tag = tag,
            application = application,
            customParameters = null,  // No custom parameters in this case
            errorCallback = errorCallback
        )
    }

    fun showContentForPlacement(
        tag: String?,
        application: Application?,
        customParameters: PlacementCustomParameters?, // Additional param for custom parameters
        errorCallback: TRErrorCallback) {
        Log.d("MinoLin", "showContentForPlacement with custom params")

        // Checks run tag, then application, then placement validity; shared fields are written
        // only after all three pass.
        if(tag == null){
            val errorMessage = ErrorCodes.formatMessage(18)
            errorCallback.onError(TRError(6008, errorMessage))
            Log.d("MinoLin", errorMessage)
            return
        } else if(application == null){
            val errorMessage = ErrorCodes.formatMessage(17)
            errorCallback.onError(TRError(6007, errorMessage))
            Log.d("MinoLin", errorMessage)
            return
        }

        // An unknown or failed placement reports its error to errorCallback and returns here.
        if (!canShowContentForPlacement(tag, errorCallback)) {
            return
        }

        presentingApplication = application

        // canShowContentForPlacement has just confirmed a match, so this finds the same first
        // placement.
        val checkingPlacement = PlacementRegistry.placements.firstOrNull {
            it.tag == tag
        } ?: TRPlacement("error-placement", TRError(2000, "Invalid placement tag: $tag"))

        currentPlacement = checkingPlacement

        // With parameters, their JSON text is quoted and passed as a second string argument;
        // without them the call has only the tag.
        customParameters?.let {
            val param: String = it.toJson().toString()
            Log.d("MinoLin", "Showing content for placement with custom params $param")
            orchestrator?.evaluateJavascript("showContentForPlacement(${jsString(tag)}, ${jsString(param)})")

        } ?: run {
            orchestrator?.evaluateJavascript("showContentForPlacement(${jsString(tag)})")
        }

    }

    internal fun presentContentWithConfiguration(
        activity: Activity,
        errorCallback: TRErrorCallback
    ) {
        // runOnUiThread runs the block at once when already on the main thread, otherwise posts
        // it, since Dialog and WebView creation must happen there.
        activity.runOnUiThread{
            openContent(activity, errorCallback)
        }
    }

    internal fun createDialog(activity: Activity, errorCallback: TRErrorCallback) {

        // Pick the configuration for the current orientation
        currentConfiguration = if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The right side of ?: is a lambda invoked on the spot, so the error report, event
            // capture and fallback run only when the wanted orientation is missing. A portrait
            // device with no portrait entry therefore reports an error and uses landscape; with
            // neither entry, the trailing !! throws NullPointerException.
            currentPlacement.offer?.metadata?.configuration?.portrait
                ?: {
                    errorCallback.onError(
                        TRError(
                            3000,
                            ErrorCodes.formatMessage(8)
                        )
                    )
                    orchestrator?.evaluateJavascript("captureSdkEvent(0, 3, 'null', 'true')")
                    currentPlacement.offer?.metadata?.configuration?.landscape
                }()
        } else {
            currentPlacement.offer?.metadata?.configuration?.landscape
                ?: {
                    errorCallback.onError(
                        TRError(
                            3000,
                            ErrorCodes.formatMessage(8)
                        )
                    )
                    orchestrator?.evaluateJavascript("captureSdkEvent(0, 3, 'null', 'true')")
                    currentPlacement.offer?.metadata?.configuration?.portrait
                }()
        }!!


        val surveyWallDialog = Dialog(activity)

        // Register TRAppLifecycleObserver
        val appLifecycleObserver = TRAppLifecycleObserver(surveyWallDialog)
        // Registered on the application so it observes activity lifecycle events while the dialog
        // is up; onDialogCancelled unregisters this same instance.
        presentingApplication.registerActivityLifecycleCallbacks(appLifecycleObserver)

        // Start in the state where the back key closes the dialog
        backButtonState = Result.Failure.INSTANCE

        // Set web view callback with the dialog and its lifecycle observer
        setOrchestratorWebViewCallback(WebViewStateHandler(surveyWallDialog, appLifecycleObserver))

        // Key listener
        setBackKeyListener(surveyWallDialog, currentConfiguration)

        // Hand a new child WebView to the pending window message
        val resultMsg = childWebViewMessage()
        // Built on the application context rather than the activity, then handed to the WebView
        // that requested a new window.
        val childWebView = WebView(presentingApplication).apply {
            settings.javaScriptEnabled = true
        }
        val childTransport = resultMsg?.obj as WebView.WebViewTransport

        // Android's WebViewTransport contract: the transport's webView must be set before
        // sendToTarget, which delivers the new window's content into childWebView.
        childTransport.webView = childWebView
        resultMsg.sendToTarget()

        childWebView.webViewClient = SurveyWallWebViewClient()

        val linearLayout = LinearLayout(activity)
        linearLayout.orientation = LinearLayout.VERTICAL

        // Add the child WebView to the LinearLayout
        linearLayout.addView(childWebView)

        // Configure the child WebView based on the provided configuration
        childWebView.apply {
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = true
            // Vertical scrolling stays on only when scrollEnabled equals 1; null or any other
            // value turns it off, while horizontal scrolling stays on.
            isVerticalScrollBarEnabled = currentConfiguration.webView?.scrollEnabled == 1
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, // Set child WebView width to match_parent
                ViewGroup.LayoutParams.MATCH_PARENT  // Set child WebView height to match_parent
            )
        }

        // Add the LinearLayout (which contains the child WebView) to the Dialog
        surveyWallDialog.addContentView(linearLayout, childWebView.layoutParams)
        // isResize is false here because the dialog is shown once at the end of createDialog.
        setDialogDimensions(surveyWallDialog, currentConfiguration, errorCallback, false)

        // A touch outside cancels the dialog, which runs onDialogCancelled for cleanup.
        surveyWallDialog.setCanceledOnTouchOutside(true)
        surveyWallDialog.setOnCancelListener { dialog -> onDialogCancelled(appLifecycleObserver,
            surveyWallDialog, childWebView, dialog) }

        surveyWallDialog.window?.setWindowAnimations(R.style.DialogAnimation)

        // Show the dialog
        surveyWallDialog.show()
    }

    /**
     * Repeats createDialog's orientation choice and fallback, but reads orientation from the
     * application's resources, then re-sizes and shows the given dialog again.
     */
    internal fun refreshDialogDimensions(dialog: Dialog, errorCallback: TRErrorCallback) {
        // Determine the current configuration based on the orientation.
        currentConfiguration = if (presentingApplication.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            currentPlacement.offer?.metadata?.configuration?.portrait
                ?: {
                    errorCallback.onError(
                        TRError(
                            3000,
                            ErrorCodes.formatMessage(8)
                        )
                    )
                    orchestrator?.evaluateJavascript("captureSdkEvent(0, 3, 'null', 'true')")
                    currentPlacement.offer?.metadata?.configuration?.landscape
                }()
        } else {
            currentPlacement.offer?.metadata?.configuration?.landscape
                ?: {
                    errorCallback.onError(
                        TRError(
                            3000,
                            ErrorCodes.formatMessage(8)
                        )
                    )
                    orchestrator?.evaluateJavascript("captureSdkEvent(0, 3, 'null', 'true')")
                    currentPlacement.offer?.metadata?.configuration?.portrait
                }()
        }!!

        // Update the dimensions using the new configuration.
        setDialogDimensions(dialog, currentConfiguration, errorCallback, true)
    }

    /**
     * Frame values are density-independent units converted to pixels with the system density. A
     * missing width or height reports an error and leaves the window untouched.
     */
    internal fun setDialogDimensions(
        dialog: Dialog,
        webViewConfig: TRConfiguration?,
        errorCallback: TRErrorCallback,
        isResize: Boolean
    ) {

        val webViewConfigDimension = webViewConfig?.webView?.frame

        // Get the dialog's window
        val window = dialog.window
        val layoutParams = WindowManager.LayoutParams().apply {
            copyFrom(window?.attributes) // Make a copy of current attributes
            // With TOP|START gravity, x and y below are offsets from the window's top-left corner.
            gravity = Gravity.TOP or Gravity.START

            if (webViewConfigDimension?.width != null) {
                // e.g. width 320 at density 2.75 becomes 880 pixels; toInt truncates any fraction.
                width = (webViewConfigDimension.width!!.toFloat() * Resources.getSystem().displayMetrics.density).toInt()
            } else {
                errorCallback.onError(TRError(3000, ErrorCodes.formatMessage(8)))
                // apply is inline, so this return leaves setDialogDimensions itself, not just the
                // lambda.
                return
            }

            if (webViewConfigDimension.height != null) {
                height = (webViewConfigDimension.height!!.toFloat() * Resources.getSystem().displayMetrics.density).toInt()
            } else {
                errorCallback.onError(TRError(3000, ErrorCodes.formatMessage(8)))
                return
            }

            // Missing offsets fall back to 0, e.g. x 16 at density 2.0 gives 32, null gives 0.
            x = (webViewConfigDimension.x?.toFloat()?.times(Resources.getSystem().displayMetrics.density))?.toInt() ?: 0
            y = (webViewConfigDimension.y?.toFloat()?.times(Resources.getSystem().displayMetrics.density))?.toInt() ?: 0

            Log.wtf("MinoLin", "width: $width, height: $height, x: $x, y: $y")
        }

        // The window can be null, in which case neither the attributes nor the background are
        // applied.
        window?.apply {
            // Apply the new attributes
            attributes = layoutParams
            // Create a custom drawable with rounded corners
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadii = FloatArray(8) { 20f } // 20px radius on every corner
                setColor(Color.TRANSPARENT) // Transparent background
            }
            setBackgroundDrawable(drawable)

        }


        // Show the dialog again after a resize
        if(isResize) {
            // createDialog shows the dialog itself, so only a resize needs this extra show.
            dialog.show()
        }

    }

    internal fun setOrchestratorWebViewCallback(webViewCallback: (Result) -> Unit) {
        // Replaces any earlier handler; it does nothing when initialize has not created an
        // orchestrator.
        orchestrator?.onStateChanged = webViewCallback
    }

    internal fun childWebViewMessage(): Message? = orchestrator?.pendingMessage

    // Checks whether the host app was built with Unity
    internal fun wasBuiltWithUnity(): Boolean {
        // Only ClassNotFoundException maps to false; other failures from Class.forName propagate
        // to the caller.
        return try {
            Class.forName("com.unity3d.player.UnityPlayer")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    fun openContent(activity: Activity, errorCallback: TRErrorCallback){
        // A null navBar means the content opens in the in-app Dialog; any navBar sends the saved
        // configurationString to a full-screen activity instead.
        if (currentConfiguration.navBar == null) {
            createDialog(activity, errorCallback)
        } else {
            val intent = Intent(presentingApplication, TRWebViewActivity::class.java)
            intent.putExtra("configuration", configurationString)
            // Needed to signal intent from non-activity class
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            presentingApplication.startActivity(intent)
        }
    }

    fun onDialogCancelled(appLifecycleObserver: TRAppLifecycleObserver,
                          surveyWallDialog: Dialog, childWebViewInstance: WebView,
                          dialog: DialogInterface) {
        // Teardown order: stop observing lifecycle, dismiss the dialog, tell the page it closed,
        // then destroy the child WebView last so it is no longer shown when destroyed.
        presentingApplication.unregisterActivityLifecycleCallbacks(appLifecycleObserver)
        surveyWallDialog.dismiss()
        orchestrator?.evaluateJavascript("closeDialog()")
        Log.d("MinoLin", "Dialog dismissed, destroying webView")
        childWebViewInstance.destroy()
    }

    fun handleBackKey(surveyWallDialog: Dialog, configuration: TRConfiguration?, dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // Only the release of back is consumed, and Dialog's own back handling acts on release, so
        // back never cancels the dialog directly; other keys return false and pass through.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            if (backButtonState is Result.Failure) {
                presentingApplication.unregisterActivityLifecycleCallbacks(TRAppLifecycleObserver(surveyWallDialog))
                orchestrator?.evaluateJavascript("closeDialog()")
            } else {
                // The configuration is the one captured when the listener was attached in
                // createDialog.
                showAbandonDialog(configuration)
            }
            return true
        }
        return false
    }

    fun onAbandonConfirmed(dialog: DialogInterface, id: Int) {
        // The AlertDialog closes itself after a button click, so only the page needs notifying.
        orchestrator?.evaluateJavascript("abandonSurvey()")
    }

    fun onAbandonDismissed(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }

    fun setBackKeyListener(surveyWallDialog: Dialog, configuration: TRConfiguration?){
        surveyWallDialog.setOnKeyListener { dialog, keyCode, event ->
            handleBackKey(surveyWallDialog, configuration, dialog, keyCode, event)
        }
    }

    fun showAbandonDialog(config: TRConfiguration?) {
        // Built on the application context; any null title, message or button text simply leaves
        // that part unset.
        val abandonSurveyDialog = AlertDialog.Builder(presentingApplication).apply {
            setTitle(config?.navBar?.abandonNavItem?.title)
            setMessage(config?.navBar?.abandonNavItem?.modal?.message)
            setPositiveButton(config?.navBar?.abandonNavItem?.modal?.positiveButton) { dialog, id -> onAbandonConfirmed(dialog, id) }
            setNegativeButton(config?.navBar?.abandonNavItem?.modal?.negativeButton) { dialog, id -> onAbandonDismissed(dialog, id) }
        }
        abandonSurveyDialog.create().show()
    }

    // Quotes a value as a JavaScript string literal
    private fun jsString(value: Any?): String = JSONObject.quote(value.toString())

}
