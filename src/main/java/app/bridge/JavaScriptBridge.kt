package app.bridge

import android.util.Log
import android.webkit.JavascriptInterface
import app.result.Result
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.models.TRInitPayload
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.TRReward
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import registry.JsonConfig

/**
 * JavaScriptBridge
 *
 * Class that represent the bridge between the Android/Kotlin side and the Orchestrator.
 *
 * This class utilizes the [JavascriptInterface] annotation which tells the system that the method
 * can be called through a webview
 *
 * @param rewardCallback [TRRewardCallback] for handling rewards
 * @param presentationCallback [Function1] for presenting content with configuration
 * @param contentCallback [TRContentCallback] for handling various things like content shown or dismissed
 * @param webViewStateCallback [Function1] for handling web view state changes
 * @param onInitializedCallback [Function1] callback for handling initialization
 */
internal class JavaScriptBridge(
    private val rewardCallback: TRRewardCallback,
    private val presentationCallback: (configuration: String) -> Unit,
    private val contentCallback: TRContentCallback?,
    private val webViewStateCallback: ((webViewState: Result) -> Unit)?,
    private val onInitializedCallback: (payload: TRInitPayload) -> Unit,
) {
    @JavascriptInterface
    fun onAppInitialized(sdkInitPayload: String) {
        Log.d("JavaScriptInterface", "onAppInitialized: $sdkInitPayload")
        Json(builderAction = InitPayloadJsonConfig.instance)
            .decodeFromString<TRInitPayload?>(sdkInitPayload)?.also {
                onInitializedCallback(it)
            }
    }

    /**
     * Allows the Orchestrator to add a placement.
     */
    @JavascriptInterface
    fun onPlacementReady(placementString: String) {
        Log.d("JavaScriptInterface", "onPlacementReady: $placementString")
        // Decoding throws on malformed JSON before the registry is touched.
        JsonConfig.registry.add(JsonConfig.json.decodeFromString<TRPlacement>(placementString))
    }

    /**
     * Allows the Orchestrator to remove a placement
     */
    @JavascriptInterface
    fun onPlacementUnavailable(placementString: String) {
        Log.d("JavaScriptInterface", "onPlacementUnavailable: $placementString")
        JsonConfig.registry.remove(JsonConfig.json.decodeFromString<TRPlacement>(placementString))
    }

    /**
     * Passes the received rewards to the [TRRewardCallback].
     */
    @JavascriptInterface
    fun onMinoLinDidReceiveRewards(rewardsJson: String) {
        Log.d("JavaScriptInterface", "onMinoLinDidReceiveRewards: $rewardsJson")

        // The key "rewards" contains the list that is needed; each entry is decoded into a [TRReward].
        val jsonObjectValue: JsonObject =
            Json.parseToJsonElement(rewardsJson).jsonObject
        // The cast throws if "rewards" is missing or not an array. Each entry is decoded on its
        // own, so {"rewards":[a,b]} yields two rewards. One bad entry throws and no rewards are
        // delivered.
        val rewards: List<TRReward> =
            (jsonObjectValue["rewards"] as JsonArray).fold(mutableListOf<TRReward>()) { result, jsonElement ->
                result += Json(
                    builderAction = RewardJsonConfig.instance,
                ).decodeFromString<TRReward>(
                    jsonElement.toString(),
                )
                result
            }
        // Called even when the array is empty.
        rewardCallback.onReward(rewards)
    }

    @JavascriptInterface
    fun presentContentWithConfiguration(configurationJson: String) {
        Log.d("JavaScriptInterface", "presentContentWithConfiguration: $configurationJson")
        presentationCallback(configurationJson)
    }

    @JavascriptInterface
    fun onMinoLinContentShownForPlacement(placementJson: String) {
        Log.d("JavaScriptInterface", "onMinoLinContentShownForPlacement: $placementJson")
        val placement =
            Json(builderAction = PlacementShownJsonConfig.instance).decodeFromString<TRPlacement>(
                placementJson,
            )
        // The placement is decoded even without a content callback, so bad JSON still throws.
        contentCallback?.onContentShown(
            placement,
        )
    }

    @JavascriptInterface
    fun onMinoLinContentDismissedForPlacement(placementJson: String) {
        Log.d("JavaScriptInterface", "onMinoLinContentDismissedForPlacement: $placementJson")
        val placement =
            Json(
                builderAction = PlacementDismissedJsonConfig.instance,
            ).decodeFromString<TRPlacement>(
                placementJson,
            )
        contentCallback?.onContentDismissed(
            placement,
        )
    }

    @JavascriptInterface
    fun showAbandonButton(message: String) {
        Log.d("JavaScriptInterface", "showAbandonButton: $message")
        // The abandon button maps to Success, the close button to Failure, and closing to
        // Cancelled. The message text is only logged.
        webViewStateCallback?.invoke(Result.Success.INSTANCE)
    }

    @JavascriptInterface
    fun showCloseButton(message: String) {
        Log.d("JavaScriptInterface", "showCloseButton: $message")
        webViewStateCallback?.invoke(Result.Failure.INSTANCE)
    }

    @JavascriptInterface
    fun closeWebView(message: String) {
        Log.d("JavaScriptInterface", "closeWebView: $message")
        webViewStateCallback?.invoke(Result.Cancelled.INSTANCE)
    }

    /**
     * Each decode site has its own configuration. All of them set the same option, so changing one
     * affects only its own call site.
     */
    private object InitPayloadJsonConfig {
        internal val instance: JsonBuilder.() -> Unit = {
            ignoreUnknownKeys = true
        }
    }

    private object RewardJsonConfig {
        internal val instance: JsonBuilder.() -> Unit = {
            ignoreUnknownKeys = true
        }
    }

    private object PlacementShownJsonConfig {
        internal val instance: JsonBuilder.() -> Unit = {
            ignoreUnknownKeys = true
        }
    }

    private object PlacementDismissedJsonConfig {
        internal val instance: JsonBuilder.() -> Unit = {
            ignoreUnknownKeys = true
        }
    }
}
