/*
 * Supplies an internal IFirmwareUpdateTask whose transferFirmwareImage accepts the image stream,
 * size, attempt number and optional chunk-size callback and returns a Flow of FirmwareUpdateState.
 */
package com.tallevo.provisioning.firmwareUpdates.firmwareUpdateTask

import com.tallevo.provisioning.firmwareUpdates.FirmwareUpdateState

import java.io.InputStream

import kotlinx.coroutines.flow.Flow

internal class LegacyFirmwareUpdateTask: IFirmwareUpdateTask {
    override suspend fun transferFirmwareImage(firmwareImage: InputStream, imageSize: Int, attempt: Int, callback: IFirmwareUpdateTask.TransferCallback?): Flow<FirmwareUpdateState> {
        TODO("Not yet implemented")
    }
}
