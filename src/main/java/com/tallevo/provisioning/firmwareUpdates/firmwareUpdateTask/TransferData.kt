/*
 * Sends one firmware chunk to the lock as a little-endian payload, stores the returned data status
 * in dataStatusFlow and returns the first non-null status that flow yields.
 */
package com.tallevo.provisioning.firmwareUpdates.firmwareUpdateTask

import com.tallevo.ble.connection.supporting.Command
import com.tallevo.network.getOrElse
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first

internal suspend fun EuropaFirmwareUpdateTask.transferData(
    transferFwAttempt: Int,
    totalBytesSent: Ref.IntRef,
    chunkBytes: ByteArray
): EuropaFirmwareUpdateTask.DataStatus {
    // Data needs to be transferred in little endian
    val byteBuffer = ByteBuffer
        .wrap(chunkBytes)
        .order(ByteOrder.LITTLE_ENDIAN)


    val dataStatus = lockConnection
        .firmwareUpdateCommands(Command.sendJovianPayload(byteBuffer))
        .getOrElse() as EuropaFirmwareUpdateTask.DataStatus
    dataStatusFlow.value = dataStatus
    // first suspends until the flow holds a non-null status, and the !! only narrows the nullable
    // element type.
    return dataStatusFlow.first { it != null }!!
}
