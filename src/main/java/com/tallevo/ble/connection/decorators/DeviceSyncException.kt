/*
 * Base exception for device sync failures, with an optional underlying cause.
 */
package com.tallevo.ble.connection.decorators

open class DeviceSyncException(message: String, cause: Throwable? = null) : Exception(
    message,
    cause
)
