/*
 * Shows the lock operation error dialog titled "Refresh" with these errors.
 */
package com.norravia.sdk

import kotlin.Pair

suspend fun SmartHomeBLELocksActivity.showRefreshErrorDialog(allErrors: List<Pair<String, String>>) {
    showLockOperationErrorDialog("Refresh", allErrors)
}
