/*
 * Handles the completion of a lock or unlock command for one lock, with the direction chosen by
 * isUnlocking. It logs the result through the activity's unlock or lock event method. Then, on the
 * UI thread, it clears the loading flag and sets the state to UNLOCKED or LOCKED on success. On
 * failure it marks the lock NOT_FOUND when the message contains OutOfRange and shows a dialog.
 * Finally it completes the deferred with the success flag and, only on failure, the message.
 */
package com.norravia.sdk

import com.norravia.sdk.august.domain.AugustCallback
import com.norravia.sdk.homeiqrc.classes.BLELockData
import com.norravia.sdk.utils.Logger
import kotlinx.coroutines.CompletableDeferred

private const val TAG = "SmartHomeBLELocksActivity"

class SmartHomeBLELocksActivityPerformToggleCallback(
    private val isUnlocking: Boolean,
    private val lock: BLELockData,
    private val activity: SmartHomeBLELocksActivity,
    private val completionDeferred: CompletableDeferred<SmartHomeBLELocksActivity.LockOperationResult>,
) : AugustCallback {

    override fun onOperationComplete(
        operationSuccess: Boolean,
        operationResponse: String?,
        message: String,
    ) {
        Logger.d(
            TAG,
            "TalleVo ${if (isUnlocking) "unlock" else "lock"} callback for ${lock.deviceName} - " +
                "success: $operationSuccess, message: $message"
        )

        // Log this event
        if (isUnlocking) {
            activity.logUnlockEvent(lock, operationSuccess, message)
        } else {
            activity.logLockEvent(lock, operationSuccess, message)
        }

        // Update UI
        val operationMessage = message
        // The deferred below is completed right after this block is posted, so a waiter may resume
        // before the UI change runs.
        activity.runOnUiThread {
            lock.isLoading = false
            if (operationSuccess) {
                lock.lockState = if (isUnlocking) "UNLOCKED" else "LOCKED"
            } else {
                // Check if it's an out-of-range error
                if (operationMessage.contains("OutOfRange", ignoreCase = true)) {
                    lock.lockState = "NOT_FOUND"
                    Logger.d(TAG, "Lock ${lock.deviceName} marked as NOT_FOUND (out of range) during toggle")
                }

                // This dialog shows on every failure, even without OutOfRange in the message; in
                // that case the lock state is left unchanged.
                activity.showInformationDialog(
                    "",
                    "The lock may be out of range, please make sure that you are close to the lock."
                )
            }
            activity.lockAdapter.notifyDataSetChanged()
        }

        // Complete the deferred with the result
        completionDeferred.complete(
            SmartHomeBLELocksActivity.LockOperationResult(
                operationSuccess,
                if (operationSuccess) "" else message
            )
        )
    }

    /**
     * Progress messages are only logged and never change the lock or its list.
     */
    override fun onOperationUpdate(message: String) {
        Logger.d(TAG, "Lock operation update: $message")
        // Progress update - just log it
    }
}
