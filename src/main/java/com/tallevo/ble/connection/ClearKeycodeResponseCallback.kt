/*
 * Bridges a Bluetooth response callback to a suspended coroutine, resuming it with the AuResult
 * built from the lock's reply.
 */
package com.tallevo.ble.connection

import com.tallevo.ble2.exceptions.BluetoothException
import com.tallevo.ble2.AugustBluetoothConnection
import com.tallevo.network.AuResult
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * It may get only one response, since a continuation cannot be resumed twice.
 */
internal class ClearKeycodeResponseCallback(private val cont: CancellableContinuation<AuResult<*>>) :
    AugustBluetoothConnection.ResponseCallback {
    override fun onResponse(
        response: JSONObject?,
        e: BluetoothException?,
    ) {
        // Both arguments go unchanged to LockConnection.bleResponse, which alone decides between
        // success and failure.
        cont.resume(LockConnection.bleResponse(response, e))
    }
}
