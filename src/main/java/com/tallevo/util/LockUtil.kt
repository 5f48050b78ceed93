/*
 * Opens lock connections and fetches lock capabilities through the repository exposed by
 * August.remoteRepo. An existing connection is reused while it is connected; otherwise a new one
 * is built from the fetched lock.
 */
package com.tallevo.util

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.LockConnection
import com.tallevo.data.RemoteDataRepo
import com.tallevo.model.data.lock.LockCapabilitiesModel
import com.tallevo.network.AuResult
import com.tallevo.network.getOrElse
import com.tallevo.network.getOrThrow
import kotlin.coroutines.cancellation.CancellationException

internal object LockUtil {
    /**
     * This is a getter, so each access reads the current August.remoteRepo instead of a cached
     * reference.
     */
    val remoteDataRepo: RemoteDataRepo get() = August.remoteRepo
    private val TAG = LockUtil::class.java.name

    suspend fun connectToLock(lockID: String, existingLockConnection: LockConnection?): AuResult<LockConnection> {
        return try {
            // A disconnected existing connection yields null here, which sends control to the run
            // block to open a fresh connection.
            existingLockConnection?.let {
                if (it.isConnected) {
                    return AuResult.Success(it)
                } else {
                    null
                }
            } ?: run {
                val lock = remoteDataRepo.lock(lockID).getOrElse()
                    ?: return AuResult.Failure(Error("Error: Lock Object is Null for LockID $lockID"))
                val connection = LockConnection(lock)
                connection.open().getOrThrow()
                return AuResult.Success(connection)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error Opening Lock Connection due to $e")
            AuResult.Failure(e)
        }
    }

    /**
     * Unlike connectToLock, the result is unwrapped with getOrThrow instead of being returned as
     * an AuResult.
     */
    suspend fun getLockCapabilities(lockID: String): LockCapabilitiesModel {
        return remoteDataRepo.getLockCapabilitiesFromLockId(lockID).getOrThrow()
    }
}
