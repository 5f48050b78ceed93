/*
 * Loads one lock, attaches permission rules to its users, then fetches its credentials, stores
 * them as entry codes and maps them to users, returning the enriched lock or the first failure
 * met.
 */
package com.tallevo.data

import com.tallevo.Log
import com.tallevo.model.Lock
import com.tallevo.network.AuResult

internal suspend fun fetchLock(
    repo: RemoteDataRepo,
    id: String,
): AuResult<Lock> {
    Log.d(RemoteDataRepo.TAG, "Retrieving lock from server with ID: $id")

    return when (val response = repo.client.getLock(id)) {
        is AuResult.Success -> {
            Log.d(
                RemoteDataRepo.TAG,
                "Successfully retrieved ${response.value} from server. Mapping rules to lock users.",
            )
            // Rules are mapped first; the credential steps below work on the lock returned here.
            val lockWithRules = PermissionsMutator(repo.client).mapRulesToLockUsers(response.value)
            Log.d(
                RemoteDataRepo.TAG,
                "Successfully mapped rules to lock users for $lockWithRules. Mapping credentials to lock users.",
            )
            val credentialsRepo = CredentialsRepo(repo.client)
            // If fetching credentials fails, that failure is returned as-is and the lock already
            // loaded is discarded.
            when (val credentials = credentialsRepo.getCredentials(id)) {
                is AuResult.Success -> {
                    // apply changes lockWithRules itself, so lockWithCredentials is the same
                    // object with its entryCodes replaced.
                    val lockWithCredentials = lockWithRules.apply { entryCodes = credentials.value }
                    val lockWithCredentialsMapped = credentialsRepo.mapCredentialsToLockUsers(lockWithCredentials)
                    Log.d(
                        RemoteDataRepo.TAG,
                        "Successfully mapped credentials to lock users.",
                    )
                    AuResult.Success(lockWithCredentialsMapped)
                }
                is AuResult.Failure -> credentials
            }
        }
        is AuResult.Failure -> {
            Log.e(
                RemoteDataRepo.TAG,
                "Failed to retrieve lock from server with ID: $id.",
            )
            // The failure is passed on unchanged so the caller can inspect it.
            response
        }
    }
}
