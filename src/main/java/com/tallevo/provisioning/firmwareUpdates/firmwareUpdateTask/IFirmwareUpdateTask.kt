/*
 * Declares a suspend operation that takes a firmware image stream, its size and an attempt number
 * and returns a Flow of FirmwareUpdateState; an optional callback receives chunk-size updates.
 */
package com.tallevo.provisioning.firmwareUpdates.firmwareUpdateTask

import com.tallevo.provisioning.firmwareUpdates.FirmwareUpdateState

import java.io.InputStream

import kotlinx.coroutines.flow.Flow

interface IFirmwareUpdateTask {
    suspend fun transferFirmwareImage(firmwareImage: InputStream, imageSize: Int, attempt: Int, callback: TransferCallback?): Flow<FirmwareUpdateState>

    interface TransferCallback {
        fun onChunkSizeUpdated(chunkSize: Int)
    }
}
