/*
 * Runs one sync action for a subject on a LockSyncDaemon. Nested calls, and calls whose subject
 * has a pending request, first wait out suppression. The action then runs under syncMutex while
 * syncStateFlow shows its progress. The request is evicted and the outcome is returned as a
 * Result.
 */
package com.tallevo.ble.connection.decorators

import android.util.Log
import com.tallevo.ble.connection.decorators.models.DeviceSyncContext
import com.tallevo.ble.connection.decorators.models.SyncSubject
import com.tallevo.util.awaitValue
import kotlinx.coroutines.flow.onEach

suspend fun LockSyncDaemon.handleSyncBlock(
    inner: Boolean,
    subject: SyncSubject,
    context: DeviceSyncContext,
    action: suspend () -> Unit,
): Result<Unit> {
    // We want to make sure we don't start a sync until the subject is no longer being suppressed
    if (inner || hasSyncRequest(subject)) {
        // Each true emission seen while waiting is logged, so postponements appear in the log.
        observeIsSuppressed(subject)
            .onEach { postponed ->
                if (postponed) {
                    Log.d(LockSyncDaemon.TAG, "$subject sync has been postponed due to suppression @ ${context.lockId}")
                }
            }
            .awaitValue(false)
    }

    return syncMutex.withReentrantLock {
        // Starting is chosen when lockConnection is not yet connected, otherwise Running; a
        // disconnected lock therefore goes Starting, then Idle.
        syncStateFlow.value = (SyncState.Running(subject)
            .let { if (!lockConnection.isConnected) SyncState.Starting(subject) else it })
            .also {
                if (inner) {
                    Log.d(LockSyncDaemon.TAG, "Device sync state: $it called from a handler @ ${context.lockId}")
                } else {
                    Log.d(LockSyncDaemon.TAG, "Device sync state: $it @ ${context.lockId}")
                }
            }
        // runCatching turns a thrown exception into a failed Result, so the cleanup below runs on
        // both paths.
        runCatching { action() }
            .onSuccess {
                Log.d(LockSyncDaemon.TAG, "Device sync subject $subject completed successfully @ ${context.lockId}")
            }.onFailure {
                Log.e(LockSyncDaemon.TAG, "Device sync subject $subject failed: $it @ ${context.lockId}")
            }
            .also {
                // Cleanup happens inside the withReentrantLock block, so Idle is published before
                // that block ends.
                evictSyncRequest(subject)
                syncStateFlow.value = SyncState.Idle
                Log.d(LockSyncDaemon.TAG, "Device sync state: ${syncStateFlow.value} @ ${context.lockId}")
            }
    }
}
