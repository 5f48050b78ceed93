package com.tallevo.provisioning.firmwareUpdates.firmwareUpdateTask

/**
 * Return true if the progress state shows a transfer in progress:
 * [EuropaFirmwareUpdateTask.ProgressState.DATA_TRANSFER], [EuropaFirmwareUpdateTask.ProgressState.TRANSFER_COMPLETE]
 * or [EuropaFirmwareUpdateTask.ProgressState.SIGNATURE_TRANSFER]
 * */
internal suspend fun isTransferring(progress: EuropaFirmwareUpdateTask.ProgressResponse): Boolean {
    val progressState = progress.state
    // Every other state, such as IDLE, PAUSED, VERIFIED or BATTERY_LOW, returns false.
    return progressState == EuropaFirmwareUpdateTask.ProgressState.DATA_TRANSFER ||
            progressState == EuropaFirmwareUpdateTask.ProgressState.TRANSFER_COMPLETE ||
            progressState == EuropaFirmwareUpdateTask.ProgressState.SIGNATURE_TRANSFER
}
