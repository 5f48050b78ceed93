package com.tallevo.util.state

import com.tallevo.util.state.flags.Flag

/**
 * A thread-safe, changeable set of [Flag]s.
 */
class FlagSet private constructor(private var bits: Long) {

    /** Sets the flag's bits. */
    @Synchronized
    fun plus(flag: Flag): FlagSet {
        bits = bits or flag.bits
        return this
    }

    /** Clears the flag's bits. */
    @Synchronized
    fun minus(flag: Flag): FlagSet {
        bits = bits and flag.bits.inv()
        return this
    }

    /** True when every bit of the flag is set. */
    @Synchronized
    fun contains(flag: Flag): Boolean = bits and flag.bits == flag.bits

    @Synchronized
    override fun toString(): String = "FlagSet(${java.lang.Long.toBinaryString(bits)})"

    companion object {
        fun create(initial: Flag): FlagSet = FlagSet(initial.bits)
    }
}
