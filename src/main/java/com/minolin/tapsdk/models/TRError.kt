/*
 * Serializable error with a numeric code and a description, as delivered to TRErrorCallback.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

@Serializable
data class TRError(
    val code: Int,
    val description: String,
)
