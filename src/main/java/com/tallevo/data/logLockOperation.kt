/*
 * Logs a lock action locally, then reports it to the server through the repository's client and
 * returns the client's result.
 */
package com.tallevo.data

import com.tallevo.Log
import com.tallevo.ble2.LockAction
import com.tallevo.model.Lock
import com.tallevo.network.AuResult

internal suspend fun logLockOperation(
    repo: RemoteDataRepo,
    lockAction: LockAction,
    lock: Lock,
): AuResult<Boolean> {
    Log.d(RemoteDataRepo.TAG, "Logging $lockAction for $lock.")
    return repo.client.logLockOperation(lock, lockAction)
}
