/*
 * Wraps lock connection opening and remote repository calls used during Wi-Fi bridge provisioning.
 * connectToLock, createBridge and bridgeInfo catch any exception, log it and return
 * AuResult.Failure, while CancellationException is rethrown so coroutine cancellation still
 * reaches the caller. getLockCapabilities and lock have no catch of their own.
 */
package com.tallevo.wifiProvisioning.models.managers

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.LockConnection
import com.tallevo.data.RemoteDataRepo
import com.tallevo.model.Bridge
import com.tallevo.model.Lock
import com.tallevo.model.data.lock.LockCapabilitiesModel
import com.tallevo.network.AuResult
import com.tallevo.network.getOrElse
import com.tallevo.network.getOrThrow
import com.tallevo.wifiProvisioning.models.BridgeModel
import com.tallevo.wifiProvisioning.models.CreateBridgeResponse
import kotlin.coroutines.cancellation.CancellationException

object WifiProvisioningUtil {
    private val TAG = WifiProvisioningUtil::class.java.name

    /**
     * Numbered bridge provisioning stages, from 0 up to 4; nothing in this object reads them.
     */
    const val BRIDGE_STATE_UNKNOWN = 0
    const val BRIDGE_MODULE_VALIDATED = 1
    const val BRIDGE_CREATED_ON_SERVER = 2
    const val BRIDGE_INFO_REQUEST_COMPLETED = 3
    const val BRIDE_CREDENTIALS_PUSHED_TO_LOCK = 4

    const val LUNA_IDENTIFIER = "luna"

    /**
     * Resolved on each use, so a new SDK configuration is followed.
     */
    private val remoteRepo: RemoteDataRepo get() = August.getRemoteRepo()

    suspend fun connectToLock(lock: Lock): AuResult<LockConnection> = try {
        LockConnection(lock).apply {
            // An exception thrown while opening, including one raised by getOrThrow, is caught
            // below, so the caller gets a Failure instead.
            open().getOrThrow()
        }.run { AuResult.Success(this) }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        Log.e(TAG, "Error Opening Lock Connection due to $exception")
        AuResult.Failure(exception)
    }

    suspend fun createBridge(
        serialNumber: String,
        lockId: String,
        requestingClient: String,
        model: BridgeModel
    ): AuResult<CreateBridgeResponse> = try {
        AuResult.Success(
            remoteRepo.createBridge(
                serialNumber,
                lockId,
                model,
                requestingClient
            ).getOrThrow()
        )
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        Log.e(TAG, "Error Creating Bridge API due to $exception")
        AuResult.Failure(exception)
    }

    suspend fun bridgeInfo(bridgeId: String): AuResult<Bridge> = try {
        AuResult.Success(remoteRepo.getBridgeInfo(bridgeId).getOrThrow())
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        Log.e(
            TAG,
            "Error Getting Bridge Info from the Server due to $exception"
        )
        AuResult.Failure(exception)
    }

    suspend fun getLockCapabilities(lockId: String): LockCapabilitiesModel? =
        remoteRepo.getLockCapabilitiesFromLockId(lockId).getOrElse()

    /**
     * Nothing catches errors here, so an exception from getOrThrow reaches the caller.
     */
    suspend fun lock(lockId: String): Lock = remoteRepo.lock(lockId).getOrThrow()
}
