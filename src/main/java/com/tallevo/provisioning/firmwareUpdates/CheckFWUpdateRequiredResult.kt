/*
 * Four-case sealed outcome; three cases are singleton objects, so they hold no state and compare
 * by identity.
 */
package com.tallevo.provisioning.firmwareUpdates

import com.tallevo.ble.connection.synchronizers.FirmwareUpdateInfoResponse

sealed class CheckFWUpdateRequiredResult {

    object FirmwareAlreadyUpdated : CheckFWUpdateRequiredResult()
    /**
     * The only case carrying data: the list of update entries.
     */
    data class FirmwareUpdateRequired(val updateInfo : List<FirmwareUpdateInfoResponse.FirmwareUpdateInfo>) : CheckFWUpdateRequiredResult()
    object FirmwareUpdateCheckError : CheckFWUpdateRequiredResult()
    object FirmwareCheckInit : CheckFWUpdateRequiredResult()


}
