/*
 * Sends a JSON update for a lock to the server and, on success, maps rules and then credentials
 * onto the users of the lock the server returns.
 */
package com.tallevo.data

import com.tallevo.Log
import com.tallevo.model.Lock
import com.tallevo.network.AuResult
import com.google.gson.JsonObject

internal suspend fun updateLock(
    repo: RemoteDataRepo,
    id: String,
    body: JsonObject,
): AuResult<Lock> {
    Log.d(RemoteDataRepo.TAG, "Updating lock on server with ID: $id and body: $body.")

    return when (val response = repo.client.updateLock(id, body)) {
        is AuResult.Success -> {
            Log.d(
                RemoteDataRepo.TAG,
                "Successfully retrieved ${response.value} from server. Mapping rules to lock users.",
            )
            val lock = PermissionsMutator(repo.client).mapRulesToLockUsers(response.value)
            Log.d(RemoteDataRepo.TAG, "Successfully mapped rules to lock users for $lock. Mapping entry codes to lock users.")
            // No separate credentials request is made here; the mapping works from the lock
            // returned by the update.
            val lockWithMappedEntryCodes = CredentialsRepo(repo.client).mapCredentialsToLockUsers(lock)
            Log.d(RemoteDataRepo.TAG, "Successfully mapped entry codes to lock users.")
            AuResult.Success(lockWithMappedEntryCodes)
        }
        is AuResult.Failure -> {
            Log.e(
                RemoteDataRepo.TAG,
                "Failed to update lock on server with ID: $id and body: $body.",
            )
            // On failure the client's result is returned unchanged after the error is logged.
            response
        }
    }
}
