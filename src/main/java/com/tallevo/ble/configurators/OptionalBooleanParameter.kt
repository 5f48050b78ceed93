package com.tallevo.ble.configurators

import com.google.gson.JsonElement

abstract class OptionalBooleanParameter(
        name: String,
        value: Boolean? = null
) : Parameter<Boolean?>(name, value) {

    override var value: Any?
        /**
         * Returns the parameter boolean value.
         */
        get() = realValue
        /**
         * Sets the parameter's real value, attempting to convert [value] into a boolean value, to
         * be stored in the parameter. If the value could not be converted, the real value will not be
         * updated.
         *
         * @param value The value to be converted to a boolean, and used as the parameter's real
         * value.
         */
        set(value) {
            // JSON booleans pass through as they are. JSON numbers and Ints become true only when
            // above zero, so 0 and -1 both give false. JSON strings, arrays, objects and any other
            // types give null.
            val booleanValue = when (value) {
                is JsonElement -> {
                    if (value.isJsonPrimitive) {
                        val jsonPrimitive = value.asJsonPrimitive
                        if (jsonPrimitive.isBoolean) {
                            jsonPrimitive.asBoolean
                        } else if (jsonPrimitive.isNumber) {
                            jsonPrimitive.asInt > 0
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
                is Boolean -> value
                is Int -> value > 0
                else -> null
            }
            // Null means the input could not be converted, so the previous value stays. This
            // setter can never clear realValue back to null.
            if (booleanValue != null) {
                realValue = booleanValue
            }
        }

    override var marshalledValue: Int?
        /**
         * Converts the internal boolean value to an Int for marshalling.
         * @return 0 for false, 1 for true, or null if the internal value is null.
         */
        get() {
            val currentValue = realValue
            return if (currentValue != null) {
                if (currentValue) 1 else 0
            } else {
                null
            }
        }
        /**
         * Sets the internal boolean to true or false from a marshalled value.
         * @param newValue If null, the internal value will not be updated. If the value is positive,
         * the internal value will be set to true. Otherwise, the internal value will be set to false.
         */
        set(newValue) {
            // Null is ignored here too. Any positive value gives true, so 2 gives true and 0 gives
            // false.
            if (newValue != null) {
                realValue = newValue > 0
            }
        }
}
