package com.tallevo.ble.connection.decorators

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * Locks this [Mutex] if this coroutine's context does not already hold it and returns the result
 * of the execution of the [block].
 *
 * This allows the same coroutine to lock this [Mutex] again without suspending.
 * The [Mutex] is then unlocked once the [block] completes.
 * */
suspend fun <T> Mutex.withReentrantLock(block: suspend () -> T): T {
    // The key is built from this mutex, so only a hold on this same mutex counts as already held.
    val key = ReentrantMutexContextKey(this)

    // calling withLock again from the same context should continue without blocking
    if (currentCoroutineContext()[key] != null) {
        // Already held in this context: kotlinx Mutex is not reentrant, so calling lock() here
        // would suspend forever.
        return block()
    }

    // The marker is added before locking so nested calls inside the block see it and skip locking.
    return withContext(ReentrantMutexContextElement(key)) {
        lock()
        try {
            block()
        } finally {
            unlock()
        }
    }
}
