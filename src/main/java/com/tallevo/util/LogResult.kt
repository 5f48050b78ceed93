package com.tallevo.util

/**
 * Plain-call form of [Result.log]: logs the outcome of [operationName] and returns [result].
 */
fun <T> log(result: Result<T>, tag: String, operationName: String? = null): Result<T> = result.log(tag, operationName)
