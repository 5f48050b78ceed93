/*
 * Passes the operation name "Auto-sync" and all collected error pairs to the activity's error
 * dialog.
 */
package com.norravia.sdk

class SmartHomeBLELocksActivityPerformAutoSyncWithFetchFirst(
    private val activity: SmartHomeBLELocksActivity,
    private val allErrors: List<Pair<String, String?>>,
) {
    fun run() {
        activity.showLockOperationErrorDialog("Auto-sync", allErrors)
    }
}
