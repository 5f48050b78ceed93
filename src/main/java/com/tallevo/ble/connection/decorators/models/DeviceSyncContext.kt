package com.tallevo.ble.connection.decorators.models

/**
 * How one sync runs: whether it was started automatically, whether errors are thrown to the
 * caller, for which lock, and the host that does the work.
 */
interface DeviceSyncContext {
    val isAutoSync: Boolean
    val throwExceptions: Boolean
    val lockId: String
    val host: DeviceSyncHost
}
