package com.tallevo.ble.connection.decorators

import android.util.Log

/**
 * Resumes auto-sync for all subjects that have a pending sync request but are no longer
 * suppressed.
 */
internal suspend fun LockSyncDaemon.resumeUnsuppressedAutoSyncs() {
    // Copies the set under its lock so the filtering and the suspending syncs run without holding
    // it.
    val unsuppressed = synchronized(suppressedAutoSyncs) { suppressedAutoSyncs.toList() }
        .filter { hasSyncRequest(it) && !isSuppressed(it) }
    if (unsuppressed.isEmpty()) return

    Log.v(LockSyncDaemon.TAG, "Unsuppressed auto-sync subjects: $unsuppressed")
    unsuppressed.forEach { subject ->
        Log.d(LockSyncDaemon.TAG, "Resuming auto-sync for subject $subject on lock ${lockConnection.lock.id}")
        performSync(lockConnection, subject, true, false)
    }
}
