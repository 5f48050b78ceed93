package com.tallevo.ble.connection.decorators

import kotlin.coroutines.CoroutineContext

/**
 * Marks, in a coroutine context, that the mutex of [key] is already held there.
 */
class ReentrantMutexContextElement(
    override val key: ReentrantMutexContextKey,
) : CoroutineContext.Element
