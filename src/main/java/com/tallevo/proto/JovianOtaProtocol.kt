package com.tallevo.proto

/**
 * Commands of the lock's firmware-update (OTA) protocol. A command packet is the command's
 * [Commands.byteValue] followed by its payload; replies are read by [JupiterOtaProtocol].
 */
object JovianOtaProtocol {

    enum class Commands(val byteValue: Byte) {
        PREPARE_DOWNLOAD(0x01),
        DOWNLOAD(0x02),
        DATA(0x03),
        GET_PROGRESS(0x04),
        VERIFY(0x05),
        RESUME_OTA(0x06),
        ABORT(0x07),
        FINISH(0x08),
    }
}
