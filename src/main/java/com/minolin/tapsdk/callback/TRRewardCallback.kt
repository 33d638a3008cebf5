/*
 * Host callback handed each batch of decoded rewards the page reports.
 */
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRReward

interface TRRewardCallback {
    fun onReward(rewards: List<TRReward>)
}
