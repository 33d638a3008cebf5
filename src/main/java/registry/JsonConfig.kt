/*
 * Holds a shared Json configured to ignore unknown keys, and a global mutable set.
 */
package registry

import kotlinx.serialization.json.Json

object JsonConfig {
    val registry: MutableSet<Any?> = mutableSetOf()
    val json: Json = Json {
        ignoreUnknownKeys = true
    }
}
