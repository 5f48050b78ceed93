/*
 * Runs suspending actions one at a time per key, creating a Mutex for a key on first use and
 * removing it once no caller holds or waits on it. A synchronized map holds each key's entry and
 * use count.
 */
package com.tallevo.ble.connection.decorators

import androidx.collection.ArrayMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class KeyedMutex<K> {

    private val mutexMap = ArrayMap<K, MutexEntry>()

    private class MutexEntry {
        // Callers that took this entry and have not finished; the entry leaves the map at zero.
        var useCount = 0
        val mutex = Mutex()
    }

    suspend fun <R> withLock(key: K, action: suspend () -> R) =
        withLock(key, action, false)

    suspend fun <R> withReentrantLock(key: K, action: suspend () -> R) =
        withLock(key, action, true)

    fun getMutexIfLocked(key: K) =
        synchronized(mutexMap) { mutexMap[key] }?.mutex?.takeIf { it.isLocked }

    private suspend fun <R> withLock(key: K, action: suspend () -> R, reentrant: Boolean): R =
        synchronized(mutexMap) {
            // Lookup and increment share one synchronized block, so a concurrent release cannot
            // remove the entry between them.
            mutexMap.getOrPut(key) { MutexEntry() }.also { it.useCount++ }
        }.run {
            try {
                if (reentrant) {
                    mutex.withReentrantLock { action() }
                } else {
                    mutex.withLock { action() }
                }
            } finally {
                // Runs in finally, so a throwing or cancelled action still releases its count. For
                // example, two callers make the count 2, and only the second release removes the
                // entry.
                synchronized(mutexMap) {
                    useCount--
                    if (useCount == 0) {
                        mutexMap.remove(key)
                    }
                }
            }
        }
}
