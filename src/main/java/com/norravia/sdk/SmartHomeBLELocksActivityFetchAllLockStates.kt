/*
 * Passes the operation name "Fetch" and the collected fetch error pairs to the activity's error
 * dialog.
 */
package com.norravia.sdk

class SmartHomeBLELocksActivityFetchAllLockStates(
    private val activity: SmartHomeBLELocksActivity,
    private val fetchErrors: List<Pair<String, String?>>,
) {
    fun run() {
        activity.showLockOperationErrorDialog("Fetch", fetchErrors)
    }
}
