/*
 * Sends the firmware download metadata to the lock. It reads the image header from the data
 * stream, packs it little-endian after the DOWNLOAD command byte and the image size, and sends the
 * result over the task's lock connection. As a suspend function object it is invoked directly. The
 * stream must be positioned at the header, and the call advances it past the header.
 */
package com.tallevo.provisioning.firmwareUpdates.firmwareUpdateTask

import com.tallevo.ble.connection.supporting.Command
import com.tallevo.network.getOrElse
import com.tallevo.network.getOrThrow
import com.tallevo.proto.EuropaOtaProtocol
import com.tallevo.proto.JovianOtaProtocol.Commands

import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.json.JSONObject

internal class TransmitMetaData(
        private val dataStream: DataInputStream,
        private val firmwareImageHeader: ByteArray,
        private val imageSize: Int,
        private val task: EuropaFirmwareUpdateTask
) : suspend () -> Unit {

    override suspend fun invoke() {

        // The whole header array is filled first. One command byte plus a four-byte size leave
        // room for 11 header bytes in the 16-byte buffer.
        dataStream.readFully(firmwareImageHeader)
        // Command byte, image size and firmware image header
        val dataBuffer = ByteBuffer.allocate(16)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(Commands.DOWNLOAD.byteValue)
            .putInt(imageSize)
            .put(firmwareImageHeader)

        val command = Command.sendJovianCommandWithBytePayload(Commands.DOWNLOAD, dataBuffer)
        val json = task.lockConnection.firmwareUpdateCommands(command)
            .getOrThrow() as JSONObject
        when {
            // A missing status counts as 0. Invalid Command triggers an ABORT and then an
            // exception, while any other status returns normally.
            EuropaOtaProtocol.Status.INVALID_COMMAND.isEqualTo(json.optInt("status", 0)) -> {
                // Abort the transfer before failing
                task.lockConnection.send(Command.sendJovianCommandAndWait(Commands.ABORT)).getOrElse()
                throw IllegalStateException("Lock responded \"Invalid Command\" in response to ${Commands.PREPARE_DOWNLOAD.name}")
            }
            else -> return
        }

    }
}
