/*
 * Runs three steps in order and stops at the first failure. It reads the host lock info payload,
 * writes it to the cloud's lock as hostLockInfo, then asks the cloud to update capabilities.
 */
package com.tallevo.ble.connection.synchronizers

import com.google.gson.JsonObject
import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.network.AuResult

/**
 * Reads the host lock's info (product ids) from a smart module, records it on the cloud's lock,
 * and brings the cloud's capabilities in line with that host lock.
 */
class UnityHostLockInfoSynchronizer(private val connection: Connection) {

    suspend fun syncUnityHostLockInfo(): AuResult<*> {
        // Fails before any command is sent when the lock has no id.
        val lockId = connection.lock.id ?: return AuResult.Failure(IllegalStateException("Lock id is null"))
        // A reply that is not a JsonObject, or has no payload, gives null info rather than a
        // failure.
        val info = when (val result = connection.send(Command.SendGetUnityHostLockInfo)) {
            is AuResult.Success -> (result.value as? JsonObject)?.getAsJsonObject("payload")
            is AuResult.Failure -> {
                Log.e(TAG, "Failed to read host lock info", result.error)
                // The failure is returned just as send produced it.
                return result
            }
        }
        // A missing or empty payload skips the write, but the capabilities update below still
        // runs.
        if (info != null && info.size() > 0) {
            val update = August.getRemoteRepo().updateLock(lockId, JsonObject().apply { add("hostLockInfo", info) })
            if (update is AuResult.Failure) {
                Log.e(TAG, "Failed to record host lock info", update.error)
                return update
            }
        }
        // Its result, success or failure, is the method's result.
        return August.getRemoteRepo().updateCapabilitiesWithHostLockInfo(connection.lock)
    }

    private companion object {
        private const val TAG = "UnityHostLockInfoSync"
    }
}
