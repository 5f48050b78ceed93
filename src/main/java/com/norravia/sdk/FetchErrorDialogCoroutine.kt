/*
 * Shows the lock operation error dialog titled "Fetch" with these errors.
 */
package com.norravia.sdk

import kotlin.Pair

suspend fun SmartHomeBLELocksActivity.showFetchErrorDialog(fetchErrors: List<Pair<String, String>>) {
    showLockOperationErrorDialog("Fetch", fetchErrors)
}
