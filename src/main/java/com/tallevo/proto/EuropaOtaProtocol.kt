package com.tallevo.proto

/**
 * Status codes in the lock's replies to Europa firmware-update commands.
 */
object EuropaOtaProtocol {
    enum class Status(val code: Int) {
        INVALID_COMMAND(11);

        fun isEqualTo(value: Int): Boolean = code == value
    }
}
