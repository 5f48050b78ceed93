/*
 * Reads and writes lock settings, with each Parameter's value placed on the object passed in.
 * DoorAjarAlertTime reads come from the cached Lock model, and its writes go to August.remoteRepo.
 * Door sense, handing and all other settings go to the lock through LockConnection.send as Command
 * messages. Every outcome comes back as an AuResult, and a success holds the same Parameter
 * instance.
 */
package com.tallevo.ble.configurators

import com.tallevo.August
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.model.Lock
import com.tallevo.network.AuResult
import com.tallevo.util.LockUtil
import com.google.gson.JsonObject

class ConfiguratorV1(val lock: Lock, val connection: LockConnection) :
    Configurator {

    companion object Factory {
        fun create(lock: Lock, connection: LockConnection): ConfiguratorV1 {
            return ConfiguratorV1(lock, connection)
        }
    }

    /**
     * The DoorAjarAlertTime branch never touches the connection. It only copies
     * lock.doorAjarTiming, and a null value there means the lock lacks door ajar support.
     */
    override suspend fun read(setting: Parameter<*>): AuResult<Parameter<*>> {
        when (setting) {
            is Parameter.DoorAjarAlertTime -> {
                lock.doorAjarTiming?.let {
                    setting.value = it
                    return AuResult.Success(setting)
                } ?: return AuResult.Failure(Error("Unable to retrieve door ajar alert setting because lock does not support door ajar alerts"))
            }
            is Parameter.HandingLock -> {
                // Check if lock supports handing lock
                val supportsLockHanding = LockUtil.getLockCapabilities(lock.id!!).lockCapabilitiesResponse?.uxCapabilities?.supportsAutoHandingLock == true

                // Because of the "== true" check above, a null anywhere in the capabilities chain
                // counts as unsupported. lock.id must not be null or the !! throws.
                if (supportsLockHanding) {
                    return sendParameterCommand(setting)
                } else {
                    return AuResult.Failure(AugustInternalOperationException(
                        AugustInternalOperationException.InternalOperationErrorCode.LOCK_HANDING_NOT_SUPPORTED,
                        AugustInternalOperationException.InternalOperationErrorCode.LOCK_HANDING_NOT_SUPPORTED.errorString))
                }
            }
            is Parameter.DoorSense -> {
                val commandResult = connection.send(Command.GetDoorState(setting))
                return if (commandResult is AuResult.Success && commandResult.value is JsonObject) {
                    val json = commandResult.value as JsonObject
                    // Door sense counts as on for any payload value except "Init". For example,
                    // "Init" gives false and any other string gives true. A missing payload or
                    // value throws here rather than returning a Failure.
                    setting.value = json["payload"].asJsonObject["value"].asString != "Init"

                    AuResult.Success(setting)
                } else if (commandResult is AuResult.Failure) {
                    AuResult.Failure(commandResult.error)
                } else {
                    AuResult.Failure(Error("Unable to read door sense setting"))
                }
            }
            else -> {
                return sendParameterCommand(setting)
            }
        }
    }

    /**
     * Stores the raw JsonElement from payload.value, with no type conversion. On failure the
     * connection's error is replaced by a message naming the setting. A success value that isn't a
     * JsonObject makes the cast throw.
     */
    private suspend fun sendParameterCommand(setting: Parameter<*>): AuResult<Parameter<*>> {
        val commandResult = connection.send(Command.GetSetting(setting))
        return if (commandResult is AuResult.Success) {
            val json = commandResult.value as JsonObject
            setting.value = json["payload"].asJsonObject["value"]

            AuResult.Success(setting)
        } else {
            AuResult.Failure(Error("Unable to read ${setting.name}"))
        }
    }

    /**
     * Writes check the setting's value only for DoorAjarAlertTime and DoorSense; other settings
     * are sent as they are.
     */
    override suspend fun write(setting: Parameter<*>): AuResult<Parameter<*>> {
        when (setting) {
            is Parameter.DoorAjarAlertTime -> {
                return lock.id?.let {
                    val json = JsonObject().apply {
                        // The server property is named after setting.name, and the value must be
                        // an Int or the cast throws.
                        this.addProperty(setting.name, setting.value as Int)
                    }

                    val result = August.remoteRepo.updateLock(it, json)
                    if (result is AuResult.Success) {
                        AuResult.Success(setting)
                    } else {
                        AuResult.Failure(Error("Unable to update door ajar alert timing"))
                    }
                } ?: AuResult.Failure(Error("Unable to update door ajar alert timing"))
            }
            is Parameter.DoorSense -> {
                // Only turning door sense off is done here, by resetting the magnetometer. A true
                // or null value returns a Failure.
                return if (setting.value == false) {
                    val result = connection.send(Command.ResetMagnetometer)
                    if (result is AuResult.Success) {
                        AuResult.Success(setting)
                    } else {
                        // Any result that isn't Success is treated as Failure here.
                        AuResult.Failure((result as AuResult.Failure).error)
                    }
                } else {
                    AuResult.Failure(Error("Door sense can only be enabled in calibration"))
                }
            }
            else -> {
                // A successful send returns the setting unchanged, without reading anything back
                // from the lock.
                val commandResult = connection.send(Command.SetSetting(setting))

                return if (commandResult is AuResult.Success) {
                    AuResult.Success(setting)
                } else {
                    AuResult.Failure(Error("Unable to write ${setting.name}"))
                }
            }
        }
    }

}
