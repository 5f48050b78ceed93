package com.tallevo.util.state.flags

/**
 * One or more bits of state; flags combine with [plus].
 */
class Flag private constructor(val bits: Long) {

    operator fun plus(other: Flag): Flag = Flag(bits or other.bits)

    override fun equals(other: Any?): Boolean = other is Flag && other.bits == bits

    override fun hashCode(): Int = bits.hashCode()

    override fun toString(): String = "Flag(${java.lang.Long.toBinaryString(bits)})"

    companion object {
        /** The flag with bit number [id] (1..63) set. */
        fun create(id: Int): Flag {
            require(id in 1..63) { "Flag id must be in 1..63, was $id" }
            return Flag(1L shl (id - 1))
        }

        internal fun of(bits: Long): Flag = Flag(bits)
    }
}
