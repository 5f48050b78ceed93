package com.tallevo.ble.configurators

import com.google.gson.JsonElement

abstract class OptionalIntParameter(
        name: String,
        value: Int? = null
) : Parameter<Int?>(name, value) {

    override var value: Any?
        /**
         * Returns the parameter Integer value.
         */
        get() = realValue
        /**
         * Sets the parameter's real value, attempting to convert [value] into an Integer value, to
         * be stored in the parameter. If the value could not be converted, the real value will not be
         * updated.
         *
         * @param value The value to be converted to an Integer, and used as the parameter's real
         * value.
         */
        set(value) {
            // toInt truncates fractional and wider numbers, so 3.9 becomes 3. A ClassCastException
            // from Gson leaves the value unchanged.
            val intValue = when (value) {
                is JsonElement -> {
                    try { value.asInt } catch (e: ClassCastException) { null }
                }
                is Number -> {
                    value.toInt()
                }
                else -> null
            }
            if (intValue != null) {
                realValue = intValue
            }
        }

    override var marshalledValue: Int?
        get() = realValue
        set(value) {
            // Unlike the value setter, this stores null and so clears realValue.
            realValue = value
        }
}
