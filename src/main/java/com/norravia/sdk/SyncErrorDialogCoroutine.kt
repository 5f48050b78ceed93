/*
 * Shows the lock operation error dialog titled "Sync" with these errors.
 */
package com.norravia.sdk

import kotlin.Pair

suspend fun SmartHomeBLELocksActivity.showSyncErrorDialog(syncErrors: List<Pair<String, String>>) {
    showLockOperationErrorDialog("Sync", syncErrors)
}
