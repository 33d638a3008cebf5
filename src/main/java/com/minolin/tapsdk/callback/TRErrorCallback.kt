/*
 * Host callback receiving each error the SDK reports as a TRError.
 */
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRError

interface TRErrorCallback {
    fun onError(error: TRError)
}
