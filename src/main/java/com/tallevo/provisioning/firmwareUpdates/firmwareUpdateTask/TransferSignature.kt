package com.tallevo.provisioning.firmwareUpdates.firmwareUpdateTask

import com.tallevo.Log
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.network.getOrThrow
import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Read the signature from the data stream, send it to the lock as a payload [Command]
 * and log the returned data status.
 * */
internal suspend fun EuropaFirmwareUpdateTask.transferSignature(
    dataStream: DataInputStream,
    chunk: ByteArray
) {
    // readFully fills the whole chunk, so its size sets the signature length. It throws
    // EOFException if the stream ends first.
    dataStream.readFully(chunk)

    // Data needs to be transferred in little endian
    val byteBuffer = ByteBuffer
        .wrap(chunk)
        .order(ByteOrder.LITTLE_ENDIAN)


    // getOrThrow passes a failed command to the caller. The status is only logged and never
    // checked.
    val dataStatus = lockConnection
        .firmwareUpdateCommands(Command.sendJovianPayload(byteBuffer))
        .getOrThrow() as EuropaFirmwareUpdateTask.DataStatus
    Log.d("SDK-Utils", "Signature Byte Status : $dataStatus")

}
