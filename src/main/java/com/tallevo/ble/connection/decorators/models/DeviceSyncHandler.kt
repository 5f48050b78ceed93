/*
 * Defines the contract for syncing one subject inside a DeviceSyncContext and for listing
 * supported subjects keyed by string; Noop only logs each subject.
 */
package com.tallevo.ble.connection.decorators.models

import android.util.Log

interface DeviceSyncHandler {
    suspend fun DeviceSyncContext.handleSync(subject: SyncSubject)

    fun getSupportedSyncSubjects(): Map<String, Set<SyncSubject>>

    object Noop : DeviceSyncHandler {
        private const val TAG = "DeviceSyncHandler"

        // The Nothing return type narrows the interface's Map, so any call here always ends in an
        // exception and never yields a map.
        override fun getSupportedSyncSubjects(): Nothing {
            throw UnsupportedOperationException("Noop handler")
        }

        override suspend fun DeviceSyncContext.handleSync(subject: SyncSubject) {
            Log.d(TAG, "Device sync subject $subject does nothing")
        }
    }
}
