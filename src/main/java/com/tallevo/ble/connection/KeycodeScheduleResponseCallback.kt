/*
 * Completes a suspended keycode schedule command with an AuResult once the lock replies: a
 * BluetoothException becomes a failure, and anything else becomes a success carrying the raw
 * reply.
 */
package com.tallevo.ble.connection

import com.tallevo.ble2.exceptions.BluetoothException
import com.tallevo.Log
import com.tallevo.ble2.AugustBluetoothConnection
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.network.AuResult
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * onResponse callback when we try to send Keycode Schedule - Two bytes
 * @param cont : CancellableContinuation<AuResult<*>>
 */
internal class KeycodeScheduleResponseCallback(private val cont: CancellableContinuation<AuResult<*>>) :
    AugustBluetoothConnection.ResponseCallback {
    override fun onResponse(
        response: JSONObject?,
        e: BluetoothException?,
    ) {
        when {
            e != null -> {
                Log.e(
                    LockConnection.TAG,
                    "Error sendSetKeycodeScheduleTwoBytes due to ${e.message}",
                )
                // The failure wraps the BluetoothException as its cause under
                // CMD_KEYCODE_SCHEDULE_FAILED, with the exception's toString() as the message, so
                // the original Bluetooth error stays reachable.
                cont.resume(
                    AuResult.Failure(
                        AugustInternalOperationException(
                            AugustInternalOperationException.InternalOperationErrorCode.CMD_KEYCODE_SCHEDULE_FAILED,
                            e.toString(),
                            e,
                        ),
                    ),
                )
            }
            else -> {
                // A null response without an error still counts as success, so callers must handle
                // a null payload.
                cont.resume(AuResult.Success(response))
            }
        }
    }
}
