/*
 * Runs the lock-side and server-side steps around a firmware update for one lock, identified by
 * lockId. The three command methods first require an open LockConnection. They then send BLE
 * commands, and getOrThrow turns a failed result into an exception. Each method reports any
 * failure as an AuResult.Failure wrapping AugustInternalOperationException instead of throwing.
 * updateTimeZones also asks RemoteDataRepo for offsets before commanding the lock, while
 * getFwUpdateBinary only downloads the firmware image and lets its errors escape.
 */
package com.tallevo.provisioning.firmwareUpdates

import com.tallevo.Log
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.data.RemoteDataRepo
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.network.AuResult
import com.tallevo.network.getOrThrow
import java.io.IOException
import java.util.TimeZone

/**
 * lockId scopes every server request made here, both the time zone update and the firmware binary
 * download.
 */
internal class LockFirmwareUpdateRepository(val remoteDataRepo: RemoteDataRepo, val lockId: String) {

    companion object {
        private const val TAG = "LockFirmwareUpdateRepository"
    }

    /**
     * Delete all PIN credentials and, on Z-Wave locks, send Z-Wave command 5
     */
    internal suspend fun handleZWaveHardReset(
        lockConnection: LockConnection,
        lockCapabilitiesResponse: LockCapabilitiesResponse
    ): AuResult<Unit> {
        return try {
            // A return inside try exits the whole function, so a closed connection yields the
            // BLUETOOTH_STATE_CLOSED failure without sending any command.
            if (!lockConnection.isConnected) {
                return bluetoothStateError()
            }
            // Delete all PIN Credentials
            lockConnection.send(Command.DeleteAllPinCredentials).getOrThrow()
            // Comparing with true makes a null zwave field count as false, so such locks skip
            // command 5.
            if (lockCapabilitiesResponse.zwave == true) {
                lockConnection.send(Command.SendZWaveCommand(5))
                    .getOrThrow()
            } else {
                AuResult.Failure(Error("LockCapabilitiesResponse Zwave Field is False"))
            }
            AuResult.Success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Error Updating Fw due to $e ")
            AuResult.Failure(
                AugustInternalOperationException(
                    AugustInternalOperationException.InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED,
                    "Error Updating the Firmware in Pre Setup due to Lock Connection Failure"
                )
            )
        }
    }

    /**
     * Turn off HomeKit advertising
     */
    internal suspend fun disableHomeKitAdvertising(lockConnection: LockConnection): AuResult<Unit> {
        return try {
            if (!lockConnection.isConnected) {
                return bluetoothStateError()
            }
            lockConnection.send(Command.DisableHomeKitAdvertising).getOrThrow()
            AuResult.Success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Error Updating Fw in Disable Home Kit due to $e ")
            AuResult.Failure(
                AugustInternalOperationException(
                    AugustInternalOperationException.InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED,
                    "Error Updating the Firmware in Pre Setup due to Lock Connection Failure"
                )
            )
        }
    }

    /**
     * Send the phone's time zone id to the server for this lock
     * and set the lock's time zone from the returned offsets
     */
    internal suspend fun updateTimeZones(lockConnection: LockConnection): AuResult<Unit> {
        return try {
            if (!lockConnection.isConnected) {
                return bluetoothStateError()
            }

            // The id is the default zone's name, such as "America/New_York", not a numeric offset.
            val timeZone = TimeZone.getDefault().id

            val updateTimeZoneData =
                remoteDataRepo.updateTimeZone(lockId, timeZone).getOrThrow()

            // The lock command is built from the server response, so a server failure throws
            // before anything is sent to the lock.
            lockConnection.send(Command.AdjustTimeZone(updateTimeZoneData)).getOrThrow()
            AuResult.Success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Error Updating Fw in Disable Home Kit due to $e ")
            AuResult.Failure(
                AugustInternalOperationException(
                    AugustInternalOperationException.InternalOperationErrorCode.LOCK_OPERATION_COMMAND_FAILURE,
                    "Error Updating the Firmware in Pre Setup due to Lock Connection Failure"
                )
            )
        }
    }

    @Throws(IOException::class)
    internal suspend fun getFwUpdateBinary(
        chipset: String,
        updateVersion: String
    ): ByteArray {
        // With no try here, a failure thrown by getOrThrow or an error reading the bytes reaches
        // the caller as an exception rather than an AuResult.
        return remoteDataRepo.getLockFirmwareBinary(lockId, chipset, updateVersion).getOrThrow().bytes()
    }

    /**
     * Shared early-exit result that logs the lockId and builds the same code and message used by
     * the catch blocks of the first two methods.
     */
    private fun bluetoothStateError(): AuResult.Failure {
        Log.e(TAG, "Error Updating Fw Bluetooth Connection is Closed for LockId $lockId")
        return AuResult.Failure(
            AugustInternalOperationException(
                AugustInternalOperationException.InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED,
                "Error Updating the Firmware in Pre Setup due to Lock Connection Failure"
            )
        )
    }

}
