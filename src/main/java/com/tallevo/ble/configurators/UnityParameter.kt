package com.tallevo.ble.configurators

import com.tallevo.ble2.proto.UnityParameterIndex
import com.tallevo.ble2.proto.UnitySettings

/**
 * A parameter that the lock addresses by [UnityParameterIndex] instead of by name.
 */
interface UnityParameter<T : UnitySettings> {
    var parameterValue: T

    fun getParameterIndex(): UnityParameterIndex
}
