package com.tallevo.ble.configurators

import com.google.gson.JsonElement

abstract class OptionalShortParameter(
        name: String,
        value: Short? = null
) : Parameter<Short?>(name, value) {

    override var value: Any?
        /**
         * Returns the parameter Short value.
         */
        get() = realValue
        /**
         * Sets the parameter's real value, attempting to convert [value] into a Short value, to
         * be stored in the parameter. If the value could not be converted, the real value will not be
         * updated.
         *
         * @param value The value to be converted to a Short, and used as the parameter's real
         * value.
         */
        set(value) {
            // toShort keeps only the low 16 bits, so 70000 becomes 4464. A ClassCastException from
            // Gson leaves the value unchanged.
            val shortValue = when (value) {
                is JsonElement -> {
                    try { value.asShort } catch (e: ClassCastException) { null }
                }
                is Number -> {
                    value.toShort()
                }
                else -> null
            }
            if (shortValue != null) {
                realValue = shortValue
            }
        }

    /**
     * Marshalled Ints outside the Short range wrap the same way. Setting null clears realValue.
     */
    override var marshalledValue: Int?
        get() = realValue?.toInt()
        set(value) {
            realValue = value?.toShort()
        }
}
