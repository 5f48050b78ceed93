package com.tallevo.provisioning.firmwareUpdates.firmwareUpdateTask

import com.tallevo.ble.connection.supporting.Command
import com.tallevo.network.getOrElse
import com.tallevo.network.getOrThrow
import com.tallevo.proto.JovianOtaProtocol
import java.io.DataInputStream

/**
 * Validate the current state of the lock:
 * - States that need no action return right away, a data transfer skips the first 11 bytes of the stream.
 * - Any other state aborts the running update and then queries the lock's progress.
 * */
internal suspend fun EuropaFirmwareUpdateTask.initStateValidation(
    progressState: EuropaFirmwareUpdateTask.ProgressState,
    dataStream: DataInputStream
) {
    // Only the else branch reaches the progress query below. Every other branch returns or throws,
    // so progress is refreshed only after an abort.
    when (progressState) {
        EuropaFirmwareUpdateTask.ProgressState.IDLE,
        EuropaFirmwareUpdateTask.ProgressState.PAUSED,
        EuropaFirmwareUpdateTask.ProgressState.ABORTED,
        EuropaFirmwareUpdateTask.ProgressState.SIGNATURE_TRANSFER,
        EuropaFirmwareUpdateTask.ProgressState.VERIFIED -> return
        // skipBytes can skip fewer than 11 bytes if the stream ends early, and its count is not
        // checked.
        EuropaFirmwareUpdateTask.ProgressState.DATA_TRANSFER -> {
            // Skip the first 11 bytes of the data stream
            dataStream.skipBytes(11)
            return
        }
        // error() throws IllegalStateException, so this state stops validation.
        EuropaFirmwareUpdateTask.ProgressState.TRANSFER_COMPLETE ->
            error("Unfinished state: $progressState")
        else -> lockConnection.firmwareUpdateCommands(Command.sendJovianCommandAndWait(JovianOtaProtocol.Commands.ABORT))
            .getOrElse()
    }
    // query the lock's progress after the abort
    progress = queryProgress().getOrThrow()
}
