package com.tallevo.provisioning.firmwareUpdates

import com.tallevo.provisioning.firmwareUpdates.firmwareUpdateTask.IFirmwareUpdateTask

/**
 * Records each chunk size the transfer settles on, in order.
 */
class FirmwareTransferCallback(private val chunkSizes: ArrayList<Int>) : IFirmwareUpdateTask.TransferCallback {
    override fun onChunkSizeUpdated(chunkSize: Int) {
        chunkSizes.add(chunkSize)
    }
}
