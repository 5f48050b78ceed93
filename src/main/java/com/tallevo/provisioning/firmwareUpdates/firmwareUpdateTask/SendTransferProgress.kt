/*
 * Emits a Transferring state with the whole percentage sent, skipping repeats of the last
 * percentage, which the caller keeps in a shared reference across calls.
 */
package com.tallevo.provisioning.firmwareUpdates.firmwareUpdateTask

import com.tallevo.provisioning.firmwareUpdates.FirmwareUpdateState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<FirmwareUpdateState>.sendTransferProgress(
    transferProgress: Int,
    bytesToTransfer: Int,
    lastProgressPercent: Ref.ObjectRef<Int?>
) {
    // Integer division truncates, so 1023 of 2048 bytes gives 49; bytesToTransfer must not be
    // zero.
    val percentage = (transferProgress * 100)  / bytesToTransfer
    if (lastProgressPercent.element == null || percentage != lastProgressPercent.element) {
        send(FirmwareUpdateState.Transferring(
            progress = percentage,
            firmwareSize = bytesToTransfer
        ))
    }
    lastProgressPercent.element = percentage
}
