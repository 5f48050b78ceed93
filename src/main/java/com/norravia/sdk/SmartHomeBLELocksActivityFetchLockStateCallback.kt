/*
 * Handles the result of a lock-state fetch for one lock: it logs the event, turns the response
 * into a lock state, refreshes the lock list and completes the deferred with the outcome. With
 * success and a non-null response, Gson parses the text into LockStateView and its lockState is
 * copied onto the lock. A parse error or a failed fetch sets UNKNOWN, except failure messages
 * containing OutOfRange, which set NOT_FOUND. The list refresh is posted to the UI thread, but the
 * deferred completes at once on the calling thread, so a waiter can resume before the redraw.
 */
package com.norravia.sdk

import com.google.gson.Gson
import com.norravia.sdk.august.domain.AugustCallback
import com.norravia.sdk.august.domain.views.LockStateView
import com.norravia.sdk.homeiqrc.classes.BLELockData
import com.norravia.sdk.utils.Logger
import kotlinx.coroutines.CompletableDeferred

private const val TAG = "SmartHomeBLELocksActivity"

class SmartHomeBLELocksActivityFetchLockStateCallback(
    private val lock: BLELockData,
    private val activity: SmartHomeBLELocksActivity,
    private val completionDeferred: CompletableDeferred<SmartHomeBLELocksActivity.LockOperationResult>,
) : AugustCallback {

    override fun onOperationComplete(
        operationSuccess: Boolean,
        operationResponse: String?,
        message: String,
    ) {
        Logger.d(TAG, "TalleVo fetchLockState callback for ${lock.deviceName} - success: $operationSuccess, message: $message")

        var operationMessage = message
        // Stays false unless parsing succeeds, so the waiter only sees true for a parsed state.
        var operationStatus = false

        // Log this event
        activity.logLockStateEvent(lock, operationSuccess && operationResponse != null, operationMessage)

        // The event logged above already counts this case as success, even if the parse below then
        // fails.
        if (operationSuccess && operationResponse != null) {
            try {
                // Parse the lock state from response
                val lockStateView = Gson().fromJson(
                    operationResponse,
                    LockStateView::class.java
                )
                lock.lockState = lockStateView.lockState
                Logger.d(TAG, "Lock ${lock.deviceName} state: ${lock.lockState}")

                operationMessage = ""
                operationStatus = true
            } catch (e: Exception) {
                Logger.e(TAG, "Error parsing lock state: ${e.message}")
                lock.lockState = "UNKNOWN"

                // For example, an exception with a null message gives the waiter "Error parsing
                // lock state".
                operationMessage = e.message ?: "Error parsing lock state"
                operationStatus = false
            }
        } else {
            Logger.e(TAG, "Failed to fetch lock state: $operationMessage")

            // Check if it's an out-of-range error
            if (operationMessage.contains("OutOfRange", ignoreCase = true)) {
                // Lock is not nearby - mark as NOT_FOUND
                lock.lockState = "NOT_FOUND"
                Logger.d(TAG, "Lock ${lock.deviceName} marked as NOT_FOUND (out of range)")
            } else {
                lock.lockState = "UNKNOWN"
            }

            operationStatus = false
        }

        // Update the adapter
        activity.runOnUiThread {
            lock.isLoading = false
            activity.lockAdapter.notifyDataSetChanged()
        }

        // Complete the deferred with the result
        completionDeferred.complete(
            SmartHomeBLELocksActivity.LockOperationResult(
                operationStatus,
                operationMessage
            )
        )
    }

    override fun onOperationUpdate(message: String) {
        Logger.d(TAG, "Fetch state update for ${lock.deviceName}: $message")
        // Progress update - just log it
    }
}
