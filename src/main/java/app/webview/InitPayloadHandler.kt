/*
 * Handles the SDK init payload on the activity's UI thread. It registers a process lifecycle
 * observer, rebuilds the orchestrator WebView when the user identifier differs, and then signals
 * readiness. Because the class is a function type, it can be handed to the bridge as a callback.
 */
package app.webview

import androidx.lifecycle.ProcessLifecycleOwner
import com.minolin.tapsdk.TRAppLifecycleObserver
import com.minolin.tapsdk.models.TRInitPayload

class InitPayloadHandler(private val owner: Orchestrator) : (TRInitPayload) -> Unit {
    fun handleInitPayload(initPayload: TRInitPayload) {
        // If the activity has been collected, the payload is dropped and onSdkReady never fires.
        owner.getActivity()?.runOnUiThread {
            handleInitPayloadOnUi(owner, initPayload)
        }
    }
    override fun invoke(initPayload: TRInitPayload) = handleInitPayload(initPayload)
    companion object {
        fun handleInitPayloadOnUi(owner: Orchestrator, initPayload: TRInitPayload) {
            val observer = TRAppLifecycleObserver(null)
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)

            // A changed user identifier requires reloading the orchestrator page
            if (owner.userIdentifier != initPayload.userIdentifier) {
                owner.userIdentifier = initPayload.userIdentifier
                owner.setupWebView()
            }

            // This runs even when the identifier is unchanged. After a rebuild it fires before the
            // new page finishes loading.
            owner.sdkReadyCallback.onSdkReady()
        }
    }
}
