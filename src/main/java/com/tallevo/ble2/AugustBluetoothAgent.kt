/*
 * Turns each lock command into a JSON packet built by AugustLockProtocol and queues it on the
 * wrapped connection, which is the only state the agent keeps. Every JSON command goes through
 * packet() and then one of three paths: sendCallback (and sendHandler on top of it) returns at
 * once and screens the reply for a lock error, sendAndWait blocks and hands back the raw reply,
 * and sendNoResponse queues with a NoResponse watcher and no callback. Firmware update commands
 * skip packet() and go as raw bytes on the OTA channels. A lock error in a blocking reply becomes
 * an exception only where the method wraps the reply in checkNoError.
 */
package com.tallevo.ble2

import com.tallevo.ble2.AugustBluetoothConnection.ResponseCallback
import com.tallevo.ble2.AugustBluetoothConnection.TransmitChannel
import com.tallevo.ble2.exceptions.BluetoothException
import com.tallevo.ble2.exceptions.BluetoothMessagingException
import com.tallevo.ble2.proto.AugustLockProtocol
import com.tallevo.ble2.proto.UnityParameterIndex
import com.tallevo.model.credentials.Credential
import com.tallevo.proto.JovianOtaProtocol
import com.tallevo.util.Data
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer

/**
 * The commands of one lock, sent over an authorized [AugustBluetoothConnection]. Each command is a
 * packet {"command":NAME,"args":{...}} (see AugustLockProtocol); the lock's reply carries a
 * "payload" object. Methods taking a handler or callback return at once; "AndWait" methods block
 * until the reply. All of them throw [BluetoothException] when the command cannot be sent.
 */
class AugustBluetoothAgent internal constructor(
    private val bluetoothConnection: AugustBluetoothConnection,
) : AugustBluetoothManager.GenericBluetoothConnection {

    /** Bolt states as the lock names them. */
    enum class LockState { UNKNOWN, LOCKED, UNLOCKED, UNLATCHED }

    /** Door states as the lock names them. */
    enum class DoorState { UNKNOWN, CLOSED, AJAR, OPEN }

    /** True once the link is gone or going; no command can be sent then. */
    val isDisabled: Boolean
        get() = when (bluetoothConnection.state) {
            // A null state is treated like Disabled and Disconnecting, so this is false only when
            // the connection reports some other state.
            AugustBluetoothConnection.State.Disabled, AugustBluetoothConnection.State.Disconnecting, null -> true
            else -> false
        }

    /**
     * Returns the very object given to the constructor, not a copy.
     */
    fun connection(): AugustBluetoothConnection = bluetoothConnection

    /** Tells the lock to end the link, and drops the link. */
    @Throws(BluetoothException::class)
    fun disconnect() {
        // Goes through the AugustBluetoothManager singleton with the wrapped connection, rather
        // than acting on the connection here.
        AugustBluetoothManager.getInstance().disconnect(bluetoothConnection)
    }

    // region Lock and door

    @Throws(BluetoothException::class)
    fun sendLockAction(lockAction: LockAction, handler: (LockAction, LockActionResult) -> Unit) {
        // The action's enum name is the command name; since every LockAction name is in
        // STATUS_READ_BY_CALLER, an error reply still arrives here as json instead of as an
        // exception, and is read below.
        sendCallback(lockAction.name, JSONObject()) { json, e ->
            val payload = json?.optJSONObject("payload")
            // Checked in order: a transport error, then a reply with no payload object, then a
            // payload whose "result" (default "FAILED") and "error" (default empty) are passed on
            // as they are.
            val result = when {
                // The exception's message is used, or its toString when the message is null.
                e != null -> LockActionResult("FAILED", e.message ?: e.toString())
                payload == null -> LockActionResult("FAILED", "No reply payload")
                else -> LockActionResult(payload.optString("result", "FAILED"), payload.optString("error", ""))
            }
            // The handler gets back the same lockAction it was sent with, next to the result.
            handler(lockAction, result)
        }
    }

    /**
     * A GET_LOCK_STATUS reply whose payload reports an error reaches the handler as (null,
     * exception).
     */
    @Throws(BluetoothException::class)
    fun sendGetDoorAndLockState(handler: (JSONObject?, Throwable?) -> Unit) = sendHandler("GET_LOCK_STATUS", JSONObject(), handler)

    @Throws(BluetoothException::class)
    fun sendGetDoorAndLockState(callback: ResponseCallback) = sendCallback("GET_LOCK_STATUS", JSONObject(), callback)

    @Throws(BluetoothException::class)
    fun sendGetDoorState(handler: (JSONObject?, Throwable?) -> Unit) = sendHandler("GET_DOOR_STATE", JSONObject(), handler)

    // endregion

    // region Parameters and status

    @Throws(BluetoothException::class)
    fun sendGetParameter(name: String, handler: (JSONObject?, Throwable?) -> Unit) =
        sendHandler("GET_PARAMETER", JSONObject().put("name", name), handler)

    @Throws(BluetoothException::class)
    fun sendSetParameter(name: String, value: Int, handler: (JSONObject?, Throwable?) -> Unit) =
        sendHandler("SET_PARAMETER", JSONObject().put("name", name).put("value", value), handler)

    /**
     * The reply is returned without lockError screening, so a payload error other than
     * COMM_SUCCESS does not throw here.
     */
    @Throws(BluetoothException::class, InterruptedException::class)
    fun sendSetParameterAndWait(name: String, value: Int): JSONObject =
        sendAndWait("SET_PARAMETER", JSONObject().put("name", name).put("value", value))

    /**
     * Indexes go as a JSON array of their enum names, in the set's iteration order; an empty set
     * sends an empty array.
     */
    @Throws(BluetoothException::class)
    fun sendGetUnityParams(indexes: Set<UnityParameterIndex>, handler: (JSONObject?, Throwable?) -> Unit) =
        sendHandler("GET_UNITY_PARAMS", JSONObject().put("indexes", JSONArray(indexes.map { it.name })), handler)

    @Throws(BluetoothException::class)
    fun sendSetUnityParams(values: Map<UnityParameterIndex, Short>, handler: (JSONObject?, Throwable?) -> Unit) {
        val params = JSONObject()
        // Each Short is widened to Int with its sign kept: a value of -1 is sent as -1.
        values.forEach { (index, value) -> params.put(index.name, value.toInt()) }
        // An empty map still sends the command, with "params" as an empty object.
        sendHandler("SET_UNITY_PARAMS", JSONObject().put("params", params), handler)
    }

    /**
     * The handler gets the whole reply, not just the value that sendGetStatusAndWait picks out.
     */
    @Throws(BluetoothException::class)
    fun sendGetStatus(name: String, handler: (JSONObject?, Throwable?) -> Unit) =
        sendHandler("GET_STATUS", JSONObject().put("name", name), handler)

    /** The status value (for example an Int count), or null when the lock gave none. */
    @Throws(BluetoothException::class, InterruptedException::class)
    fun sendGetStatusAndWait(name: String): Any? =
        sendAndWait("GET_STATUS", JSONObject().put("name", name)).optJSONObject("payload")?.opt("value")

    // endregion

    // region Magnetometer calibration

    @Throws(BluetoothException::class)
    fun sendMagnetometerCalibrationReset(handler: (JSONObject?, Throwable?) -> Unit) =
        sendHandler("MAGNETOMETER_RESET", JSONObject(), handler)

    /**
     * One calibration step: door and lock state by enum name, plus whether the step was done by
     * hand.
     */
    @Throws(BluetoothException::class)
    fun sendMagnetometerCalibrationUpdate(
        doorState: DoorState,
        lockState: LockState,
        manual: Boolean,
        handler: (JSONObject?, Throwable?) -> Unit,
    ) = sendHandler(
        "MAGNETOMETER_UPDATE",
        JSONObject().put("doorState", doorState.name).put("lockState", lockState.name).put("manual", manual),
        handler,
    )

    /**
     * MAGNETOMETER_COMMIT is in STATUS_READ_BY_CALLER, so the callback gets the reply even when
     * its payload reports an error and must read the status itself.
     */
    @Throws(BluetoothException::class)
    fun sendMagnetometerCalibrationComplete(callback: ResponseCallback) =
        sendCallback("MAGNETOMETER_COMMIT", JSONObject(), callback)

    // endregion

    // region Resets and no-op

    /** Keeps the link alive; the lock does not answer. */
    @Throws(BluetoothException::class)
    fun sendNoOp() = sendNoResponse("NO_OP", JSONObject())

    @Throws(BluetoothException::class)
    fun sendUnityHostFactoryReset(handler: (JSONObject?, Throwable?) -> Unit) =
        sendHandler("UNITY_HOST_FACTORY_RESET", JSONObject(), handler)

    @Throws(BluetoothException::class)
    fun sendFactoryReset(param: Int, handler: (JSONObject?, Throwable?) -> Unit) =
        sendHandler("FACTORY_RESET", JSONObject().put("param", param), handler)

    // endregion

    // region Keycodes

    /** Sends the schedule of the keycode being set; returns null (and sends nothing) for an unknown access type. */
    @Throws(BluetoothException::class)
    fun sendSetKeycodeSchedule(accessType: Int, start: Int, end: Int, handler: (JSONObject?, Throwable?) -> Unit): Any? {
        // Zero is turned away as well as negatives: accessType 0 returns null and nothing is
        // queued.
        if (accessType <= 0) return null
        sendHandler("SET_KEYCODE_SCHEDULE", JSONObject().put("accessType", accessType).put("start", start).put("end", end), handler)
        // True means the command was queued, not that the lock accepted it; the lock's answer goes
        // to the handler.
        return true
    }

    /**
     * A null pin is sent as JSON null, so the "pin" key stays present, whereas org.json's put with
     * a null value would drop the key.
     */
    @Throws(BluetoothException::class)
    fun sendSetKeycode(pin: String?, callback: ResponseCallback) =
        sendCallback("SET_KEYCODE", JSONObject().put("pin", pin ?: JSONObject.NULL), callback)

    @Throws(BluetoothException::class)
    fun sendSetCommitKeycode(pin: String?, slot: Int, callback: ResponseCallback) =
        sendCallback("COMMIT_KEYCODE", JSONObject().put("pin", pin ?: JSONObject.NULL).put("slot", slot), callback)

    @Throws(BluetoothException::class)
    fun sendClearKeyCode(pin: String?, slot: Int, callback: ResponseCallback) =
        sendCallback("CLEAR_KEYCODE", JSONObject().put("pin", pin ?: JSONObject.NULL).put("slot", slot), callback)

    @Throws(BluetoothException::class)
    fun sendClearAllKeyCodes(handler: (JSONObject?, Throwable?) -> Unit) = sendHandler("CLEAR_ALL_KEYCODES", JSONObject(), handler)

    /**
     * GET_KEYCODE is in STATUS_READ_BY_CALLER, so the handler gets the raw reply even when its
     * payload reports an error.
     */
    @Throws(BluetoothException::class)
    fun sendGetUnityKeyCode(slot: Int, handler: (JSONObject?, Throwable?) -> Unit) =
        sendHandler("GET_KEYCODE", JSONObject().put("slot", slot), handler)

    /**
     * The two-byte keycode commands send the credential type's value next to the slot, and take a
     * non-null pin.
     */
    @Throws(BluetoothException::class)
    fun sendSetKeypadKeySlotTwoBytes(pin: String, slot: Int, type: Credential.Type, callback: ResponseCallback) =
        sendCallback("SET_KEYCODE_2B", JSONObject().put("pin", pin).put("slot", slot).put("type", type.value), callback)

    /**
     * accessType is masked with 0xFF so it goes as 0..255: a byte of -1 is sent as 255, and 0x7F
     * as 127.
     */
    @Throws(BluetoothException::class)
    fun sendSetKeycodeScheduleTwoBytes(slot: Int, type: Credential.Type, accessType: Byte, start: Int, end: Int, callback: ResponseCallback) =
        sendCallback(
            "SET_KEYCODE_SCHEDULE_2B",
            JSONObject().put("slot", slot).put("type", type.value).put("accessType", accessType.toInt() and 0xFF)
                .put("start", start).put("end", end),
            callback,
        )

    @Throws(BluetoothException::class)
    fun sendSetCommitKeycodeTwoBytes(pin: String, slot: Int, type: Credential.Type, handler: (JSONObject?, Throwable?) -> Unit) =
        sendHandler("COMMIT_KEYCODE_2B", JSONObject().put("pin", pin).put("slot", slot).put("type", type.value), handler)

    @Throws(BluetoothException::class)
    fun sendSetKeycodeClearTwoBytes(slot: Int, type: Credential.Type, handler: (JSONObject?, Throwable?) -> Unit) =
        sendHandler("CLEAR_KEYCODE_2B", JSONObject().put("slot", slot).put("type", type.value), handler)

    // endregion

    // region Master code

    @Throws(BluetoothException::class)
    fun sendSetMasterCode(code: String, slot: Int, twoBytes: Boolean, callback: ResponseCallback) =
        sendCallback("SET_MASTER_CODE", JSONObject().put("code", code).put("slot", slot).put("twoBytes", twoBytes), callback)

    /**
     * accessType is sent as a plain Int here, with no 0xFF masking as in the two-byte keycode
     * schedule.
     */
    @Throws(BluetoothException::class)
    fun sendSetMasterCodeSchedule(slot: Int, accessType: Int, start: Int, end: Int, callback: ResponseCallback) =
        sendCallback(
            "SET_MASTER_CODE_SCHEDULE",
            JSONObject().put("slot", slot).put("accessType", accessType).put("start", start).put("end", end),
            callback,
        )

    @Throws(BluetoothException::class)
    fun sendSetCommitMasterCode(code: String, slot: Int, twoBytes: Boolean, handler: (JSONObject?, Throwable?) -> Unit) =
        sendHandler("COMMIT_MASTER_CODE", JSONObject().put("code", code).put("slot", slot).put("twoBytes", twoBytes), handler)

    // endregion

    // region Offline (handshake) keys

    @Throws(BluetoothException::class, InterruptedException::class)
    fun sendDeleteHandshakeKeyAndWait(slot: Int) {
        // Blocks until the reply, then throws BluetoothMessagingException if its payload reports
        // an error other than COMM_SUCCESS.
        checkNoError(sendAndWait("DELETE_HANDSHAKE_KEY", JSONObject().put("slot", slot)))
    }

    @Throws(BluetoothException::class, InterruptedException::class)
    fun sendWriteHandshakeKeyAndWait(key: ByteArray, slot: Int) {
        // The key bytes go as hex text made by Data.bytesToHex, next to the slot.
        checkNoError(sendAndWait("WRITE_HANDSHAKE_KEY", JSONObject().put("key", Data.bytesToHex(key)).put("slot", slot)))
    }

    // endregion

    // region Reads

    /** The firmware versions of the host lock's chips, as a flat object. */
    @Throws(BluetoothException::class, InterruptedException::class)
    fun sendGetUnityHostLockFWVersionsAndWait(): JSONObject? =
        sendAndWait("GET_UNITY_FW_VERSIONS", JSONObject()).optJSONObject("payload")

    /** The next unread entry of the lock's event log. */
    @Throws(BluetoothException::class, InterruptedException::class)
    fun sendGetLogAndWait(): JSONObject? = sendAndWait("GET_LOG", JSONObject())

    @Throws(BluetoothException::class)
    fun sendGetUnityHostLockInfo(handler: (JSONObject?, Throwable?) -> Unit) =
        sendHandler("GET_UNITY_HOST_LOCK_INFO", JSONObject(), handler)

    // endregion

    // region Wi-Fi and modules

    /** Sends the Wi-Fi network to a lock with a built-in Wi-Fi module; the lock does not answer. */
    @Throws(BluetoothException::class)
    fun createWifiSetupCommandPackets400SeriesLock(ssid: String?, password: String?) =
        sendNoResponse("WIFI_SETUP", JSONObject().put("ssid", ssid ?: JSONObject.NULL).put("password", password ?: JSONObject.NULL))

    /**
     * Blocks and returns the whole reply without lockError screening; null ssid or password go as
     * JSON null.
     */
    @Throws(BluetoothException::class, InterruptedException::class)
    fun sendWifiCredentials(ssid: String?, password: String?): JSONObject? =
        sendAndWait("WIFI_CREDENTIALS", JSONObject().put("ssid", ssid ?: JSONObject.NULL).put("password", password ?: JSONObject.NULL))

    @Throws(BluetoothException::class)
    fun getCurrentModuleInfo(callback: ResponseCallback) = sendCallback("GET_MODULE_INFO", JSONObject(), callback)

    @Throws(BluetoothException::class)
    fun getCurrentModuleSerialNumber(callback: ResponseCallback) = sendCallback("GET_MODULE_SERIAL", JSONObject(), callback)

    /**
     * Nothing waits for a reply, but a failure to queue still throws BluetoothException.
     */
    @Throws(BluetoothException::class)
    fun putLockIntoEnrollmentModeNoResponse() = sendNoResponse("MODULE_ENROLL", JSONObject())

    @Throws(BluetoothException::class)
    fun putLockIntoUnenrollmentModeNoResponse() = sendNoResponse("MODULE_UNENROLL", JSONObject())

    @Throws(BluetoothException::class)
    fun sendZWaveCommand(command: Int, handler: (JSONObject?, Throwable?) -> Unit) =
        sendHandler("ZWAVE_COMMAND", JSONObject().put("command", command), handler)

    /**
     * Returns the raw reply; a payload error does not throw here.
     */
    @Throws(BluetoothException::class, InterruptedException::class)
    fun disableHomeKitAdvertisingAndWait(): JSONObject = sendAndWait("DISABLE_HOMEKIT_ADVERTISING", JSONObject())

    // endregion

    // region Time

    /** Sets the lock's clock to [epochSeconds]. */
    @Throws(BluetoothException::class, InterruptedException::class)
    fun sendSetClockAndWait(epochSeconds: Long) {
        // The time goes under the "time" key; a lock error in the reply is thrown.
        checkNoError(sendAndWait("SET_CLOCK", JSONObject().put("time", epochSeconds)))
    }

    /**
     * Takes the same five values as TimeZoneOffsets, each sent under its own key.
     */
    @Throws(BluetoothException::class, InterruptedException::class)
    fun sendSetTimeZoneOffsetAndWait(initial: Int, transition1: Int, transition2: Int, transitionTime1: Long, transitionTime2: Long) {
        checkNoError(
            sendAndWait(
                "SET_TIMEZONE_OFFSET",
                JSONObject().put("initial", initial).put("transition1", transition1).put("transition2", transition2)
                    .put("transitionTime1", transitionTime1).put("transitionTime2", transitionTime2),
            ),
        )
    }

    // endregion

    // region Auto-lock

    @Throws(BluetoothException::class)
    fun sendGetAutoLockDuration(handler: (JSONObject?, Throwable?) -> Unit) = sendHandler("GET_AUTOLOCK", JSONObject(), handler)

    @Throws(BluetoothException::class)
    fun sendSetAutoLockDuration(seconds: Int, timed: Boolean, handler: (JSONObject?, Throwable?) -> Unit) =
        sendHandler("SET_AUTOLOCK", JSONObject().put("duration", seconds).put("timed", timed), handler)

    // endregion

    // region Firmware update

    /** Sends an OTA command without payload (its command byte alone) and returns the lock's reply. */
    @Throws(BluetoothException::class, InterruptedException::class)
    fun sendJupiterOtaCommandAndWait(command: JovianOtaProtocol.Commands): Any =
        bluetoothConnection.enqueueCommandAndWait(
            command.name,
            byteArrayOf(command.byteValue),
            TransmitChannel.JUPITER_OTA_COMMAND_CHANNEL,
            false,
        )

    /**
     * Sends a complete OTA command packet (the caller has put the command byte first) and returns
     * the lock's reply.
     */
    @Throws(BluetoothException::class, InterruptedException::class)
    fun sendJupiterOtaCommandAndWait(command: JovianOtaProtocol.Commands, packet: ByteBuffer): Any =
        bluetoothConnection.enqueueCommandAndWait(
            command.name,
            Data.extractBytes(packet),
            TransmitChannel.JUPITER_OTA_COMMAND_CHANNEL,
            false,
        )

    /** Sends one block of firmware data and returns the lock's {"status"} reply. */
    @Throws(BluetoothException::class, InterruptedException::class)
    fun sendJupiterOtaDataAndWait(data: ByteBuffer): JSONObject =
        bluetoothConnection.enqueueCommandAndWait(
            JovianOtaProtocol.Commands.DATA.name,
            Data.extractBytes(data),
            TransmitChannel.JUPITER_OTA_DATA_CHANNEL,
            false,
        )

    // endregion

    private fun packet(command: String, args: JSONObject): ByteBuffer {
        // The command is written into the buffer prepareCommandBuffer returns, and that same
        // buffer is what the caller queues.
        val buffer = AugustLockProtocol.prepareCommandBuffer()
        // buildCommand's result is handed to validateResult before the buffer is returned.
        AugustLockProtocol.validateResult(AugustLockProtocol.buildCommand(buffer, command, args))
        return buffer
    }

    /** A reply that reports an error reaches [callback] as that error, unless its caller reads the status itself. */
    private fun sendCallback(command: String, args: JSONObject, callback: ResponseCallback) {
        // Every JSON send with a reply uses DATA_CHANNEL and the same false flag; the lambda
        // decides what the callback sees.
        bluetoothConnection.enqueueCommand(command, packet(command, args), TransmitChannel.DATA_CHANNEL, false) { json, e ->
            val error = if (e != null || command in STATUS_READ_BY_CALLER) null else lockError(json)
            // Example: a GET_PARAMETER reply {"payload":{"error":"X"}} reaches the callback as
            // (null, BluetoothMessagingException), the same reply to GET_KEYCODE arrives as (json,
            // null), and a transport error passes through as (json, e).
            if (error != null) callback.onResponse(null, error) else callback.onResponse(json, e)
        }
    }

    /**
     * Adapts a Kotlin function to ResponseCallback, so the handler methods get the same error
     * screening as the callback methods.
     */
    private fun sendHandler(command: String, args: JSONObject, handler: (JSONObject?, Throwable?) -> Unit) {
        sendCallback(command, args) { json, e -> handler(json, e) }
    }

    /**
     * Blocks the calling thread until the lock replies and returns the reply as it came; an
     * interrupt surfaces as InterruptedException.
     */
    private fun sendAndWait(command: String, args: JSONObject): JSONObject =
        bluetoothConnection.enqueueCommandAndWait(command, packet(command, args), TransmitChannel.DATA_CHANNEL, false)

    private fun sendNoResponse(command: String, args: JSONObject) {
        // A NoResponse watcher and a null callback, so nothing waits for or receives a reply.
        bluetoothConnection.enqueueCommand(
            command,
            packet(command, args),
            TransmitChannel.DATA_CHANNEL,
            false,
            ResponseWatcher.NoResponse(),
            null,
        )
    }

    /** Throws when the reply's payload reports an error other than COMM_SUCCESS. */
    private fun checkNoError(reply: JSONObject) {
        // Thrown, not returned, so the "AndWait" methods that use it fail with the lock's error
        // text in the exception.
        lockError(reply)?.let { throw it }
    }

    /** The error the reply's payload reports (other than COMM_SUCCESS), or null. */
    private fun lockError(reply: JSONObject?): BluetoothMessagingException? {
        // A null reply, a missing payload or a missing "error" key all yield the empty string,
        // which counts as no error.
        val error = reply?.optJSONObject("payload")?.optString("error", "") ?: ""
        // Example: "COMM_SUCCESS" or "" gives null, while any other error text gives an exception
        // carrying that text.
        return if (error.isNotEmpty() && error != "COMM_SUCCESS") BluetoothMessagingException("Lock reported %s", error) else null
    }

    /**
     * Membership is tested against the command string sent, so these names must match it; every
     * LockAction is covered through entries.
     */
    private companion object {
        /** Commands whose callers (MasterCodeManager, MagnetometerResponseCallback, sendLockAction) read the reply's status themselves. */
        val STATUS_READ_BY_CALLER = setOf("GET_KEYCODE", "MAGNETOMETER_COMMIT") + LockAction.entries.map { it.name }
    }
}
