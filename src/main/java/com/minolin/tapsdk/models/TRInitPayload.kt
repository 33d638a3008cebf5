package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

/**
 * The orchestrator's init payload; b is the user identifier the page was loaded for.
 */
@Serializable
data class TRInitPayload(
    val b: String? = null,
)
