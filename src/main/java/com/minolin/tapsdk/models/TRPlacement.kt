/*
 * Serializable shape of a placement as the orchestrator reports it: a tag, an optional error, and
 * an offer whose metadata holds separate portrait and landscape configurations, every field
 * defaulting to null so absent keys still decode.
 */
package com.minolin.tapsdk.models

import com.minolin.tapsdk.models.configuration.TRConfiguration
import kotlinx.serialization.Serializable

@Serializable
data class TRPlacement(
    val tag: String? = null,
    val error: TRError? = null,
    val offer: TROffer? = null,
)

@Serializable
data class TROffer(
    val metadata: TRMetadata? = null,
)

@Serializable
data class TRMetadata(
    val configuration: TROrientationConfiguration? = null,
)

@Serializable
data class TROrientationConfiguration(
    val portrait: TRConfiguration? = null,
    val landscape: TRConfiguration? = null,
)
