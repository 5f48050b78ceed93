package com.tallevo.ble.connection.decorators

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.sync.Mutex

/**
 * Context key for a reentrant mutex.
 */
data class ReentrantMutexContextKey(val mutex: Mutex) :
    CoroutineContext.Key<ReentrantMutexContextElement>
