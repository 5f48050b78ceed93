/*
 * Sync exception subtype built from a message only, so its cause stays null.
 */
package com.tallevo.ble.connection.decorators

class DeviceSyncTimeoutException(message: String) : DeviceSyncException(
    message
)
