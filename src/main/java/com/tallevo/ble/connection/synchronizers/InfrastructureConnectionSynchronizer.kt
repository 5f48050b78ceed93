/*
 * Pushes Wi-Fi credentials to a lock through a connection, bundling the lock's capabilities into
 * the command so it can be built for that lock. The outcome stays an AuResult: a success value
 * becomes its string form, and a failure is logged and then passed through.
 */
package com.tallevo.ble.connection.synchronizers

import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.network.AuResult

class InfrastructureConnectionSynchronizer(
    private val connection: Connection,
    val lockCapabilitiesResponse: LockCapabilitiesResponse,
) {
    /**
     * A null ssid or password goes straight into the command, with no checks made here.
     */
    suspend fun pushWifiCredentials(
        ssid: String?,
        password: String?,
    ): AuResult<String> =
        when (
            val execute =
                connection.send(Command.SendWifiCredentials(ssid, password, lockCapabilitiesResponse))
        ) {
            is AuResult.Success -> {
                AuResult.Success(execute.value.toString())
            }

            is AuResult.Failure -> {
                Log.e(TAG, "Error Pushing Wifi Credentials Due to ${execute.error}")
                // The failure is returned as it is, so callers see the original error and not a
                // wrapped one.
                execute
            }
        }

    companion object {
        val TAG: String = "InfrastructureConnectionSynchronizer"
    }
}
