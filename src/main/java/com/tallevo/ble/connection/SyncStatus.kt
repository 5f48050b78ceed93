package com.tallevo.ble.connection

/** Outcome of a clock sync: the time (epoch seconds) the lock was set to. */
data class SyncStatus(val latestValueSeconds: Long)
