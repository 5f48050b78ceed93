/*
 * Resumes a suspended coroutine with the serial string from the response payload. A Bluetooth
 * error, or a missing response, payload or serial, resumes it with a Failure.
 */
package com.tallevo.ble.connection

import com.tallevo.ble2.exceptions.BluetoothException
import com.tallevo.ble2.AugustBluetoothConnection
import com.tallevo.network.AuResult
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONException
import org.json.JSONObject

internal class WifiProvisioningSerialCallback(val cont: CancellableContinuation<AuResult<*>>) : AugustBluetoothConnection.ResponseCallback {
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        if(e != null) {
            cont.resume(AuResult.Failure(e))
            return
        }
        try {
            // A null response is turned into a JSONException so it follows the same Failure path
            // as a missing field.
            val payload = (response ?: throw JSONException("No response")).getJSONObject("payload")
            val moduleSerial = payload.getString("serial")
            cont.resume(AuResult.Success(moduleSerial))
        } catch(e: JSONException) {
            cont.resume(AuResult.Failure(e))
        }
    }

}
