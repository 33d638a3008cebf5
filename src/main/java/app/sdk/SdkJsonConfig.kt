/*
 * Json builder settings that let decoding skip keys the target class lacks.
 */
package app.sdk

import kotlinx.serialization.json.JsonBuilder

object SdkJsonConfig {
    internal val instance: JsonBuilder.() -> Unit = {
        ignoreUnknownKeys = true
    }
}
