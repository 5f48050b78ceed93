/*
 * Defines the closed set of events a device sync can report: every event is a LockSyncEvent that
 * names its lock by lockId, so a when over DeviceSyncEvent can be exhaustive without an else
 * branch.
 */
package com.tallevo.device.communication.sync.model

import com.tallevo.ble.connection.synchronizers.FirmwareUpdateInfoResponse
import com.tallevo.util.Stringable
import com.google.gson.JsonObject

sealed interface DeviceSyncEvent : Stringable {

    sealed interface LockSyncEvent : DeviceSyncEvent

    /**
     * Carries every update entry found for the lock, not only one.
     */
    data class FirmwareUpdateAvailable(
        val lockId: String,
        val updateInfo: List<FirmwareUpdateInfoResponse.FirmwareUpdateInfo>,
    ) : LockSyncEvent

    data class FirmwareAlreadyUpdated(val lockId: String) : LockSyncEvent

    data class CredentialsUpdated(val lockId: String) : LockSyncEvent

    data class LogLoutEventReceived(val lockId: String) : LockSyncEvent

    data class UnityHostLockInfoUpdated(val lockId: String) : LockSyncEvent
    data class OfflineKeyUpdated(val lockId: String) : LockSyncEvent

    /**
     * Keeps the event as a raw JSON object.
     */
    data class DeviceLogEventReceived(
        val lockId: String,
        val eventJson: JsonObject
    ) : LockSyncEvent

    data class LockParametersUpdated(
        val lockId: String,
        val params: Map<String, Long>
    ) : LockSyncEvent

    data class DateTimeUpdated(val lockId: String) : LockSyncEvent
}
