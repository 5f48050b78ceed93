/*
 * Sets the lock's loading flag, then notifies the activity's lock adapter that its data changed.
 */
package com.norravia.sdk

import com.norravia.sdk.homeiqrc.classes.BLELockData

class SmartHomeBLELocksActivityFetchLockStateUi(
    private val lock: BLELockData,
    private val activity: SmartHomeBLELocksActivity,
) {
    fun run() {
        lock.isLoading = true
        activity.lockAdapter.notifyDataSetChanged()
    }
}
