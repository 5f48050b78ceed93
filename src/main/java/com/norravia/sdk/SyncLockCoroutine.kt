package com.norravia.sdk

import com.norravia.sdk.homeiqrc.classes.BLELockData

/**
 * Mark lock as syncing and update UI
 */
suspend fun SmartHomeBLELocksActivity.markLockSyncing(lock: BLELockData) {
    // Only sets the flag; SyncLockCallback clears it when the SDK reports completion.
    lock.isSyncing = true
    lockAdapter.notifyDataSetChanged()
}
