/*
 * Fetches a lock by id from August's remote repository and keeps the latest successful fetch in
 * one in-memory slot, so repeated requests for that id skip the network. unCache empties the slot
 * only when it holds the given id, and a failed fetch leaves the slot as it was.
 */
package com.norravia.sdk.august.usecase

import com.tallevo.August
import com.tallevo.model.Lock
import com.tallevo.network.AuResult
import com.norravia.sdk.august.domain.LockOperationResult
import com.norravia.sdk.august.domain.LockOperationResult.Companion.failed
import com.norravia.sdk.august.domain.LockOperationResult.Companion.successful

object LockProvider {

    private var cachedLock: Lock? = null

    suspend fun get(lockId: String): LockOperationResult<Lock?> {
        // An empty cache or a cached lock whose id is null never matches, so either case falls
        // through to a fetch.
        return if (cachedLock?.id == lockId) {
            successful(cachedLock, "Reused lock object")
        } else {
            fetchLock(lockId)
        }
    }

    fun unCache(lockId: String) {
        if (cachedLock?.id == lockId) {
            cachedLock = null
        }
    }

    private suspend fun fetchLock(lockId: String): LockOperationResult<Lock?> {
        return when (val result = August.getRemoteRepo().lock(lockId)) {
            is AuResult.Success -> result.value.let {
                // This overwrites any previously cached lock, so only one id is cached at a time.
                cachedLock = it
                successful(it, "Retrieved lock object")
            }

            is AuResult.Failure -> result.error.message?.takeIf { it.isNotBlank() }?.let { failed(it) }
                ?: failed("Unknown error retrieving lock: $lockId")
        }
    }

}
