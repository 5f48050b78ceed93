package com.norravia.sdk

import com.norravia.sdk.homeiqrc.classes.BLELockData
import com.norravia.sdk.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Perform the actual lock/unlock operation flow
 */
suspend fun SmartHomeBLELocksActivity.performLockToggleFlow(lock: BLELockData) {
    // The finally block runs on every exit, including the early return and exceptions, so the
    // operation flag and inactivity timer are always restored.
    try {
        // Fetch current state if unknown
        if (!lock.isLocked && !lock.isUnlocked) {
            Logger.d("SmartHomeBLELocksActivity", "Lock state unknown for ${lock.deviceName}, fetching state first")
            fetchLockState(lock)
        }
        
        // Checked again because fetching can still leave the state unknown; the toggle is skipped
        // then.
        if (!lock.isLocked && !lock.isUnlocked) {
            withContext(Dispatchers.Main) {
                lock.isLoading = false
                lockAdapter.notifyDataSetChanged()
                showInformationDialog("", "Unable to determine lock state")
            }
            return
        }
        
        // Perform actual toggle
        performToggle(lock)
    } finally {
        // ALWAYS clear August operation flag when toggle completes (success, failure, or exception)
        isAugustOperationInProgress = false
        
        // Resume inactivity timer when August SDK operation completes
        InactivityManager.resumeTimer()
        
        Logger.d("SmartHomeBLELocksActivity", "Toggle operation completed - flag cleared")
    }
}
