/*
 * Sealed states of a firmware update; the object cases hold nothing, while four data cases carry a
 * check result, transfer progress, a String map or a Throwable.
 */
package com.tallevo.provisioning.firmwareUpdates

sealed class FirmwareUpdateState {
    object Connecting : FirmwareUpdateState()
    object AlreadyInProgress : FirmwareUpdateState()
    /**
     * Wraps a CheckFWUpdateRequiredResult so check outcomes flow through this same state type.
     */
    data class FirmwareUpdateCheckResult(val checkUpdateResult: CheckFWUpdateRequiredResult) : FirmwareUpdateState()
    object PreProcessCommandsCompleted : FirmwareUpdateState()
    object Starting : FirmwareUpdateState()
    data class Transferring(val progress: Int, val firmwareSize: Int) : FirmwareUpdateState()
    object Finalizing : FirmwareUpdateState()
    object Installing : FirmwareUpdateState()
    object AwaitingRetry : FirmwareUpdateState()
    data class UpdateSuccess(val map: Map<String, String>) : FirmwareUpdateState()
    data class UpdateFailed(val error: Throwable) : FirmwareUpdateState()
}
