/*
 * Receives the outcome of a lock sync and logs it through the activity. On the UI thread it clears
 * the lock's syncing flag and marks out-of-range failures as NOT_FOUND. It then completes the
 * deferred, so a suspended caller resumes with a LockOperationResult.
 */
package com.norravia.sdk

import com.norravia.sdk.august.domain.AugustCallback
import com.norravia.sdk.homeiqrc.classes.BLELockData
import com.norravia.sdk.utils.Logger

import kotlinx.coroutines.CompletableDeferred

/**
 * Callback for sync lock operation
 */
class SyncLockCallback(
    private val lock: BLELockData,
    private val activity: SmartHomeBLELocksActivity,
    private val completionDeferred: CompletableDeferred<SmartHomeBLELocksActivity.LockOperationResult>
) : AugustCallback {
    override fun onOperationComplete(success: Boolean, response: String?, message: String) {
        Logger.d("SmartHomeBLELocksActivity", 
            "TalleVo syncLock callback for ${lock.deviceName} - success: $success, message: $message")
        
        // Log sync event
        activity.logSyncEvent(lock, success, message)
        
        // Lock fields and the adapter change only inside this UI-thread block. Completion below
        // does not wait for the block to run.
        activity.runOnUiThread {
            lock.isSyncing = false
            
            // Check if sync failed due to range issues
            if (!success && message.contains("OutOfRange", ignoreCase = true)) {
                lock.lockState = "NOT_FOUND"
                Logger.d("SmartHomeBLELocksActivity", "Lock ${lock.deviceName} marked as NOT_FOUND (out of range) during sync")
            }
            
            activity.lockAdapter.notifyDataSetChanged()
        }
        
        // A success gives an empty message, and a failure keeps the callback's message.
        completionDeferred.complete(SmartHomeBLELocksActivity.LockOperationResult(success, if (success) "" else message))
    }
    
    override fun onOperationUpdate(message: String) {
        Logger.d("SmartHomeBLELocksActivity", "Sync update for ${lock.deviceName}: $message")
    }
}
