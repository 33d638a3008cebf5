package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The orchestrator's init payload: the user identifier the page was loaded for, sent under "b".
 */
@Serializable
data class TRInitPayload(
    @SerialName("b") val userIdentifier: String? = null,
)
