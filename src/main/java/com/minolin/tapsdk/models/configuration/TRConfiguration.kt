/*
 * Serializable display settings for one orientation: the child WebView's frame and scroll flag,
 * and a nav bar whose abandon item carries the confirmation modal's title and texts. Every field
 * is nullable and defaults to null, so any subset of keys decodes.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class TRConfiguration(
    val webView: TRWebViewConfiguration? = null,
    val navBar: TRNavBar? = null,
)

@Serializable
data class TRWebViewConfiguration(
    val frame: TRFrame? = null,
    val scrollEnabled: Int? = null,
)

/**
 * Sizes and offsets in dp.
 */
@Serializable
data class TRFrame(
    val width: Double? = null,
    val height: Double? = null,
    val x: Double? = null,
    val y: Double? = null,
)

/**
 * A configuration with a nav bar is shown by TRWebViewActivity, which builds its abandon dialog
 * from this configuration.
 */
@Serializable
data class TRNavBar(
    val abandonNavItem: TRAbandonNavItem? = null,
)

@Serializable
data class TRAbandonNavItem(
    val title: String? = null,
    val modal: TRModal? = null,
)

@Serializable
data class TRModal(
    val message: String? = null,
    val positiveButton: String? = null,
    val negativeButton: String? = null,
)
