package com.tallevo.ble.connection.decorators

/**
 * Passes the given value through unchanged.
 */
internal val requestSyncPassThrough: suspend (Boolean) -> Boolean = { it }
