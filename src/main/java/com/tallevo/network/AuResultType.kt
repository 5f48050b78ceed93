package com.tallevo.network

/**
 * Result of an SDK operation: either a value or the error that stopped it. A Failure carries no
 * value, so one Failure fits any AuResult type. The helper functions (getOrThrow, onSuccess, ...)
 * are in AuResult.kt.
 */
sealed class AuResult<out V> {

    data class Success<out V>(val value: V) : AuResult<V>()

    data class Failure(val error: Throwable) : AuResult<Nothing>()
}
