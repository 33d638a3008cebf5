/*
 * Serializable reward entry whose fields all default to null, so partial entries decode.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

@Serializable
data class TRReward(
    val identifier: String? = null,
    val amount: Int? = null,
    val currencyName: String? = null,
    val placementTag: String? = null,
)
