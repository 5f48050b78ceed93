/*
 * Adapts the Bluetooth agent's callback API to coroutines. Each factory wraps a
 * CancellableContinuation in a response or connection callback, so LockConnection can suspend
 * until the lock answers. The status and door-state callbacks hand back the raw JSONObject and
 * surface errors as exceptions, while the command callbacks resume with an AuResult. Several
 * factories share one callback class, so a change to SetKeycodeResponseCallback affects keycode,
 * master-code and schedule replies alike.
 */
package com.tallevo.ble.connection

import com.tallevo.Log
import com.tallevo.ble2.AugustBluetoothAgent
import com.tallevo.ble2.AugustBluetoothConnection
import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.ble2.LockInfo
import com.tallevo.ble2.exceptions.BluetoothException
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/*
 * The callbacks and helpers LockConnection hands to the Bluetooth agent, each resuming the
 * waiting coroutine once.
 */

internal suspend fun openLock(connection: LockConnection): AuResult<LockPosition> = connection.openLock()

/** Tells the lock to drop the link and forgets the agent. */
internal fun closeLock(connection: LockConnection) {
    // With no agent there is nothing to close, so a repeated call returns here.
    val agent = connection.bleAgent ?: return
    // Cleared before disconnecting, so the agent is forgotten even if disconnect throws.
    connection.bleAgent = null
    try {
        // A disabled agent is not asked to disconnect.
        if (!agent.isDisabled) agent.disconnect()
    } catch (e: BluetoothException) {
        // A BluetoothException is only logged, so closing does not fail on it.
        Log.w(LockConnection.TAG, "Failed to disconnect from lock", e)
    }
}

internal fun connectionCallback(
    lockInfo: LockInfo,
    connection: LockConnection,
    cont: CancellableContinuation<AuResult<AugustBluetoothAgent>>,
): AugustBluetoothManager.GetConnectionCallback = AgentConnectionCallback(lockInfo, connection, cont)

/** Resumes with the raw status reply, or throws the error (or a missing reply) into the waiting coroutine. */
internal fun statusCallback(cont: CancellableContinuation<JSONObject>) =
    AugustBluetoothConnection.ResponseCallback { response, e ->
        when {
            // An error wins even when a response came with it.
            e != null -> cont.resumeWithException(e)
            // A missing reply is an error here, unlike in doorStateCallback, which passes null on.
            response == null -> cont.resumeWithException(IllegalStateException("The lock sent no status"))
            else -> cont.resume(response)
        }
    }

/** Resumes with the raw door and lock state reply, or throws the error into the waiting coroutine. */
internal fun doorStateCallback(cont: CancellableContinuation<JSONObject?>) =
    AugustBluetoothConnection.ResponseCallback { response, e ->
        if (e != null) cont.resumeWithException(e) else cont.resume(response)
    }

internal fun commitMagnetometerCallback(cont: CancellableContinuation<AuResult<*>>): AugustBluetoothConnection.ResponseCallback =
    MagnetometerResponseCallback(cont)

internal fun setKeycodeCallback(cont: CancellableContinuation<AuResult<*>>): AugustBluetoothConnection.ResponseCallback =
    SetKeycodeResponseCallback(cont)

internal fun commitKeycodeCallback(cont: CancellableContinuation<AuResult<*>>): AugustBluetoothConnection.ResponseCallback =
    CommitKeycodeResponseCallback(cont)

internal fun clearKeyCodeCallback(cont: CancellableContinuation<AuResult<*>>): AugustBluetoothConnection.ResponseCallback =
    ClearKeycodeResponseCallback(cont)

/**
 * The master code reuses the set-keycode callback, so its reply goes through the same bleResponse
 * handling.
 */
internal fun setMasterCodeCallback(cont: CancellableContinuation<AuResult<*>>): AugustBluetoothConnection.ResponseCallback =
    SetKeycodeResponseCallback(cont)

/**
 * The master-code schedule shares the set-keycode callback as well.
 */
internal fun masterCodeScheduleCallback(cont: CancellableContinuation<AuResult<*>>): AugustBluetoothConnection.ResponseCallback =
    SetKeycodeResponseCallback(cont)

/**
 * Only this factory passes the connection along with the continuation.
 */
internal fun currentModuleInfoCallback(
    cont: CancellableContinuation<AuResult<*>>,
    connection: LockConnection,
): AugustBluetoothConnection.ResponseCallback = WifiProvisioningModuleCallback(cont, connection)

internal fun currentModuleSerialNumberCallback(cont: CancellableContinuation<AuResult<*>>): AugustBluetoothConnection.ResponseCallback =
    WifiProvisioningSerialCallback(cont)

/**
 * Credential writes resume through KeypadKeySlotResponseCallback rather than the keycode callback.
 */
internal fun setCredentialCallback(cont: CancellableContinuation<AuResult<*>>): AugustBluetoothConnection.ResponseCallback =
    KeypadKeySlotResponseCallback(cont)

internal fun setCredentialScheduleCallback(cont: CancellableContinuation<AuResult<*>>): AugustBluetoothConnection.ResponseCallback =
    KeycodeScheduleResponseCallback(cont)
