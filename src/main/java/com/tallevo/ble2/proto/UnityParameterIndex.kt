package com.tallevo.ble2.proto

/**
 * Index under which the lock stores each Unity parameter.
 */
enum class UnityParameterIndex {
    VOLUME,
    HANDING_LOCK,
    ONE_TOUCH_LOCK
}
