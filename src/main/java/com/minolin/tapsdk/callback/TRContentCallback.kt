/*
 * Host callbacks told when a placement's content is shown and dismissed.
 */
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRPlacement

interface TRContentCallback {
    fun onContentShown(placement: TRPlacement)
    fun onContentDismissed(placement: TRPlacement)
}
