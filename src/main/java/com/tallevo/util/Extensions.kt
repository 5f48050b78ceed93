/*
 * Small extension helpers for this package: a fallback Throwable, waiting on a Flow, ISO-8601
 * parsing with Joda-Time, Result logging, an emptiness check over maps of lists, and a
 * null-or-blank test that the compiler can use for smart casts.
 */
package com.tallevo.util

import com.tallevo.Log
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * Returns the receiver if it is non-null, otherwise a new RuntimeException carrying message.
 */
internal fun Throwable?.orDefault(message: String): Throwable = this ?: RuntimeException(message)

/** Await the first [value] emitted by this [Flow] */
internal suspend fun <T> Flow<T>.awaitValue(value: T) {
    // Suspends until an equal element is emitted; if the flow completes without one, first throws
    // NoSuchElementException.
    first { status -> status == value }
}

internal fun CharSequence.parseAsJodaTime(): DateTime {
    return ISODateTimeFormat.dateTimeParser().parseDateTime(toString())
}

/**
 * The result is converted to UTC, so 2020-01-01T10:00+02:00 becomes 08:00 UTC.
 */
internal fun CharSequence.parseAsJodaTimeUTC(): DateTime {
    return ISODateTimeFormat.dateTimeParser().withZoneUTC().parseDateTime(toString())
}

/**
 * Calls toULong on the [Number]
 *
 * Alias for [toLong].toULong()
 */
fun Number.toULongValue() = this.toLong().toULong()

/**
 * Logs only when operationName is given, and returns the same Result so the call can sit inside a
 * chain.
 */
fun <T> Result<T>.log(tag: String, operationName: String? = null): Result<T> {
    if (operationName != null) {
        if (this.isFailure) {
            Log.w(tag, "$operationName failure", this.exceptionOrNull())
        } else {
            Log.i(tag, "$operationName success")
        }
    }
    return this
}

inline fun <K, V> Map<K, V>.forEachCompat(predicate: (K, V) -> Unit) {
    forEach { (key, value) ->
        predicate(key, value)
    }
}

inline fun <T> List<T>.forEachCompat(predicate: (T) -> Unit) {
    forEach { item ->
        predicate(item)
    }
}

inline fun <reified E : Enum<E>, V> Map<E, List<V>>.prepare(initialSize: Int = 0): Map<out E, List<V>> {
    require(initialSize >= 0) { "Initial size ($initialSize) must be a number greater than or equal to 0" }
    return this
}

/**
 * Returns false at the first non-empty list; an empty map, or one holding only empty lists, counts
 * as empty.
 */
fun <K, V> Map<K, List<V>>.deepIsEmpty(): Boolean {
    forEach { (_, value) ->
        if (value.isNotEmpty()) return false
    }
    return true
}

fun <K, V> Map<K, List<V>>.deepIsNotEmpty(): Boolean {
    forEach { (_, value) ->
        if (value.isEmpty()) return false
    }
    return true
}

@OptIn(ExperimentalContracts::class)
fun <T : CharSequence?> T.isNotNullOrBlank(): Boolean {
    // Callers that see true can use the value as a non-null CharSequence without another check.
    contract {
        returns(true) implies (this@isNotNullOrBlank is CharSequence)
    }

    return this != null && this.isNotBlank()
}
