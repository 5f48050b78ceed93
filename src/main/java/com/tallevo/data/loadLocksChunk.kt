/*
 * Hands one chunk of locks to the repository loader, passing the output list and credentials flag
 * through, then prints the chunk size.
 */
package com.tallevo.data

import com.tallevo.model.Lock

internal suspend fun loadLocksChunk(
    repo: RemoteDataRepo,
    chunk: List<Lock>,
    locksList: MutableList<Lock>,
    appendCredentials: Boolean?,
) {
    repo.loadLocks(chunk, locksList, appendCredentials)
    println("Processing chunk of size ${chunk.size}")
}
