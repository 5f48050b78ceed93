/*
 * Resumes a suspended coroutine once with the outcome of a Bluetooth request about the external
 * Wi-Fi module. A transport error resumes it with that error as a Failure. Otherwise the payload's
 * moduleType and moduleStatus are turned into an ExternalModuleInfo, which also carries the
 * connection lock's id and serial. JSON and enum-name errors also become a Failure.
 */
package com.tallevo.ble.connection

import com.tallevo.ble2.exceptions.BluetoothException
import com.tallevo.ble2.AugustBluetoothConnection
import com.tallevo.network.AuResult
import com.tallevo.wifiProvisioning.models.ExternalModuleInfo
import com.tallevo.wifiProvisioning.models.SupportedModuleType
import com.google.gson.JsonParseException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONException
import org.json.JSONObject

internal class WifiProvisioningModuleCallback(val cont: CancellableContinuation<AuResult<*>>, val connection: LockConnection) : AugustBluetoothConnection.ResponseCallback {
    override fun onResponse(response: JSONObject?, e: BluetoothException?) {
        if(e != null) {
            cont.resume(AuResult.Failure(e))
            return
        }
        try {
            val payload = response!!.get("payload") as JSONObject
            val moduleTypeString: String = payload.get("moduleType") as String
            // The type string is uppercased before matching a SupportedModuleType constant, so the
            // lock may send it in any case. An unknown name raises IllegalArgumentException, which
            // is caught below.
            val moduleType = SupportedModuleType.valueOf(moduleTypeString.uppercase())
            val moduleStatusString: String = payload.get("moduleStatus") as String
            // Only this exact status counts as joined. Any other string gives enrolledStatus
            // false.
            val isNetworkJoined = moduleStatusString == "MODULE_STATUS_JOINED"
            val module = ExternalModuleInfo(
                moduleType = moduleType,
                lockId = connection.lock.id!!,
                serialNumber = connection.lock.serial,
                enrolledStatus = isNetworkJoined
            )
            cont.resume(AuResult.Success(module))
        } catch(e: JsonParseException) {
            cont.resume(AuResult.Failure(e))
        } catch(e: JSONException) {
            cont.resume(AuResult.Failure(e))
        } catch(e: IllegalArgumentException) {
            cont.resume(AuResult.Failure(e))
        }
    }
}
