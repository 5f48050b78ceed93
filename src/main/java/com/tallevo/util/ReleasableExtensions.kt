@file:JvmName("ReleasableKt")

package com.tallevo.util

import kotlinx.coroutines.awaitCancellation

/**
 * Await cancellation and release the receiver upon cancellation
 */
internal suspend fun Releasable.releaseOnCancellation() {
    try {
        awaitCancellation()
    } catch (e: Throwable) {
        release()
        throw e
    }
}
