package com.tallevo.ble.connection.decorators

// Idle states are debounced by 0.5 seconds, all other states pass through immediately
private fun syncDebounceDelay(state: SyncState) = (if (state == SyncState.Idle) 500L else 0L)
