package com.tallevo.ble.configurators

import com.google.gson.JsonElement

abstract class OptionalLongParameter(
        name: String,
        value: Long? = null
) : Parameter<Long?>(name, value) {

    override var value: Any?
        /**
         * Returns the parameter Long value.
         */
        get() = realValue
        /**
         * Sets the parameter's real value, attempting to convert [value] into a Long value, to
         * be stored in the parameter. If the value could not be converted, the real value will not be
         * updated.
         *
         * @param value The value to be converted to a Long, and used as the parameter's real
         * value.
         */
        set(value) {
            // toLong truncates doubles, so 2.7 becomes 2. A ClassCastException from Gson leaves
            // the value unchanged.
            val longValue = when (value) {
                is JsonElement -> {
                    try { value.asLong } catch (e: ClassCastException) { null }
                }
                is Number -> {
                    value.toLong()
                }
                else -> null
            }
            if (longValue != null) {
                realValue = longValue
            }
        }

    /**
     * Values outside the Int range wrap in toInt, so 4294967297 marshals as 1. Setting null clears
     * realValue.
     */
    override var marshalledValue: Int?
        get() = realValue?.toInt()
        set(value) {
            realValue = value?.toLong()
        }

}
