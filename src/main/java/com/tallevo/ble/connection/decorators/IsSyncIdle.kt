/*
 * Tells whether a sync state equals SyncState.Idle.
 */
package com.tallevo.ble.connection.decorators

private suspend fun isSyncIdle(state: SyncState) = state == SyncState.Idle
