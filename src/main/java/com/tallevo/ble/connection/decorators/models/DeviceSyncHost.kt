/*
 * Lets a sync handler reach back into its host: run a sync for a subject, use the lock connection,
 * emit events and read each subject's nullable last request time.
 */
package com.tallevo.ble.connection.decorators.models

import com.tallevo.ble.connection.LockConnection
import com.tallevo.device.communication.sync.model.DeviceSyncEvent

interface DeviceSyncHost {
    suspend fun performSync(
        subject: SyncSubject,
        context: DeviceSyncContext,
        forceDefault: Boolean,
    )

    val connection: LockConnection

    suspend fun emitEvent(event: DeviceSyncEvent)

    fun getLastSyncRequestTimestamp(subject: SyncSubject): Long?
}
