/*
 * Completes a suspended magnetometer commit with an AuResult built from the lock's reply.
 * onResponse rejects errors and replies that lack a "payload" object. bleResponse then judges the
 * payload by its optional "error" field.
 */
package com.tallevo.ble.connection

import com.tallevo.ble2.exceptions.BluetoothException
import com.tallevo.ble2.AugustBluetoothConnection
import com.tallevo.network.AuResult
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume

internal class MagnetometerResponseCallback(private val cont: CancellableContinuation<AuResult<*>>) :
    AugustBluetoothConnection.ResponseCallback {
    /**
     * An error or a missing reply fails; otherwise the result depends only on the "payload" object
     * inside the response.
     */
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        // A BluetoothException is passed through as the failure itself. A null reply with no
        // exception gets an IllegalStateException instead.
        if (e != null || response == null) {
            cont.resume(AuResult.Failure(e ?: IllegalStateException("No reply to the magnetometer commit")))
            return
        }
        val payload = response.optJSONObject("payload")
        if (payload == null) {
            cont.resume(AuResult.Failure(IllegalStateException("No payload in the magnetometer reply")))
            return
        }
        cont.resume(
            bleResponse(payload),
        )
    }

    private fun bleResponse(payload: JSONObject): AuResult<*> {
        if (!payload.has("error")) return AuResult.Success(payload)
        val error = payload["error"].toString()
        // Only the exact text COMM_SUCCESS passes. Any other value, read through toString(), fails
        // with a kotlin Error naming it, not an Exception. A payload with no "error" key has
        // already succeeded above.
        return if (error != "COMM_SUCCESS") {
            AuResult.Failure(Error("error SendingMagnetoMeter : $error"))
        } else {
            AuResult.Success(payload)
        }
    }
}
