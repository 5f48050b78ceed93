package com.tallevo.ble.configurators

import com.tallevo.ble2.proto.UnityParameterIndex
import com.tallevo.ble2.proto.UnitySettings

/**
 * Base of the Unity parameters: the value sent to the lock is the lockCommValue of
 * [parameterValue], which is the only writable source.
 */
abstract class AbsUnityParameter<T : UnitySettings>(
    parameterIndex: UnityParameterIndex,
    initialValue: T
) : Parameter<Short>(parameterIndex.name, initialValue.lockCommValue) {

    abstract var parameterValue: T

    abstract fun getParameterIndex(): UnityParameterIndex

    override var realValue: Short?
        get() = parameterValue.lockCommValue
        set(value) { throw UnsupportedOperationException("Cannot set the real value directly. You must set the 'parameterValue' instead.") }

    override var value: Any?
        get() = parameterValue
        set(value) {
            // Only a setting of the same kind as the current one is taken; anything else is ignored.
            if (value is UnitySettings && value.javaClass == parameterValue.javaClass) {
                @Suppress("UNCHECKED_CAST")
                parameterValue = value as T
            }
        }

    override var marshalledValue: Int?
        get() = parameterValue.lockCommValue.toInt()
        set(value) { throw UnsupportedOperationException("Cannot directly set the marshalledValue. Please use 'parameterValue'") }
}
