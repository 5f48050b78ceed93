package com.tallevo.ble2

/**
 * A bolt operation the lock can be asked to do.
 */
enum class LockAction {
    LOCK,
    UNLOCK,
    UNLATCH,
}
