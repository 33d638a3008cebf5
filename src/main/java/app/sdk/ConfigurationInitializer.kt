/*
 * Records the raw configuration string on MinoLin, decodes it into a TRConfiguration and then asks
 * MinoLin to present content on the activity, reporting through the error callback.
 */
package app.sdk

import android.app.Activity
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.configuration.TRConfiguration
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class ConfigurationInitializer(
    private val activity: Activity,
    private val errorCallback: TRErrorCallback,
) : (String) -> Unit {
    override fun invoke(configuration: String) {
        MinoLin.configurationString = configuration
        // Decoding reads back the field assigned just above, so that assignment must come first;
        // malformed JSON throws here, before anything is presented.
        MinoLin.currentConfiguration =
            Json(builderAction = SdkJsonConfig.instance).decodeFromString<TRConfiguration>(MinoLin.configurationString)
        MinoLin.presentContentWithConfiguration(activity, errorCallback)
    }
}
