/*
 * Host callback for readiness; MinoLinTest sees it once per page initialization.
 */
package com.minolin.tapsdk.callback

interface TRSdkReadyCallback {
    fun onSdkReady()
}
