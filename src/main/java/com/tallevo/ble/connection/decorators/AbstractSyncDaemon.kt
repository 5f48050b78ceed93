/*
 * Keeps the active sync suppressions in one state flow and lets callers block device syncing for
 * chosen subjects. suppressSync adds a suppression, then suspends until observeSyncState reports
 * idle or a sync on a subject outside the set. It returns a handle whose release removes the
 * suppression and calls onSuppressionReleased. isSuppressed and observeIsSuppressed read the same
 * flow. Subclasses must call initialize to start debounced logging in the scope from
 * getCoroutineScope.
 */
package com.tallevo.ble.connection.decorators

import android.util.Log
import com.tallevo.ble.connection.decorators.models.SyncSubject
import com.tallevo.util.Releasable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

abstract class AbstractSyncDaemon(
    internal val lockId: String
) : SyncDaemon {

    private val syncSuppressionsFlow = MutableStateFlow<SyncSuppressions>(SyncSuppressions.NONE)

    protected fun initialize() {
        // Logs only after the value has held for 5 seconds and skips repeated values. It stays
        // silent until the first value other than NONE.
        syncSuppressionsFlow.debounce(5_000)
            .distinctUntilChanged()
            .dropWhile { it == SyncSuppressions.NONE }
            .onEach {
                Log.d("SDK-Utils", "Active device sync suppressions: $it @ $lockId")
            }
            .launchIn(getCoroutineScope())
    }

    internal fun isSuppressed(subject: SyncSubject): Boolean {
        return syncSuppressionsFlow.value.contains(subject)
    }

    /**
     * Emits the current answer at once, then only when that answer changes.
     */
    internal fun observeIsSuppressed(subject: SyncSubject): Flow<Boolean> {
        return syncSuppressionsFlow
            .map { it.contains(subject) }
            .distinctUntilChanged()
    }

    override suspend fun suppressSync(subjects: Set<SyncSubject>, tag: String): Releasable {
        // An empty set gets a no-op handle, without changing state or waiting.
        if (subjects.isEmpty()) {
            return Releasable { }
        }
        val syncSuppressionImpl = SyncSuppressionImpl(subjects, tag)
        syncSuppressionsFlow.update { it + syncSuppressionImpl }
        logSyncSuppressions()

        try {
            // Waits only on a sync already starting or running for a suppressed subject; for
            // example, suppressing {A} while B runs returns at once.
            observeSyncState()
                .first { state ->
                    when (state) {
                        is SyncState.Idle -> true
                        is SyncState.Starting,
                        is SyncState.Running -> {
                            if (state.subject in subjects) {
                                Log.d("SDK-Utils", "Waiting for ongoing sync completion on suppression: $state @ $lockId...")
                                false
                            } else {
                                true
                            }
                        }
                    }
                }
        } catch (e: CancellationException) {
            syncSuppressionImpl.release()
            throw e
        }
        return syncSuppressionImpl
    }

    private inner class SyncSuppressionImpl(
        override val subjects: Set<SyncSubject>,
        override val tag: String
    ) : SyncSuppression {
        override fun release() {
            // Runs the release callback after every removal, so subclasses can resume any work the
            // suppression blocked.
            syncSuppressionsFlow.update { it - this }
            logSyncSuppressions()
            onSuppressionReleased()
        }
    }
    /**
     * Called when a suppression block is released.
     */
    protected abstract fun onSuppressionReleased()

    protected abstract fun getCoroutineScope(): CoroutineScope

    private fun logSyncSuppressions() {
        Log.v("SDK-Utils", "Device sync suppressions: ${syncSuppressionsFlow.value} @ $lockId")
    }
}
