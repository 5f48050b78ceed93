/*
 * Starts an auto-sync of one subject on the given connection after a short, cancellable pause.
 */
package com.tallevo.ble.connection.decorators

import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.decorators.models.SyncSubject

import kotlinx.coroutines.delay

/**
 * Triggers a delayed auto-sync operation.
 */
internal suspend fun LockSyncDaemon.delayedAutoSync(connection: LockConnection, subject: SyncSubject) {
    // Cancelling the caller during this wait means performSync is never reached.
    delay(100)
    performSync(connection, subject, isAutoSync = true)
}
