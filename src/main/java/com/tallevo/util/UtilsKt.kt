/*
 * Retries blocking producers from coroutines until a caller-given condition stops asking for
 * another attempt, pausing between attempts and falling back or throwing once attempts run out. A
 * third variant runs a suspending producer under one overall timeout. A flow helper waits for the
 * first matching value within a time limit. The rest turns Retrofit responses into body text and
 * decodes the middle segment of a dot-separated token into a UTF-8 string.
 */
package com.tallevo.util

import android.util.Base64
import com.tallevo.Log
import com.tallevo.LoggerFactory
import com.github.mangstadt.vinnie.Utils
import java.io.UnsupportedEncodingException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

const val TAG = "SDK-Utils"

/**
 * Logger named after the imported Utils class; the response and token helpers log through it,
 * while the retry helpers use Log with TAG.
 */
private val LOG = LoggerFactory.getLogger(Utils::class.java)

@Throws(CancellationException::class)
suspend fun <T, R> coOptRetry(
    maxAttempts: Int,
    delayMs: Long,
    input: T,
    producer: (T) -> R?,
    retryWhen: (T?, R?) -> Boolean,
    defaultOnFailure: (T, R?, Throwable?) -> R? = { _, r, _ -> r },
): R? {
    var lastException: Throwable? = null
    var currentAttempt = 0
    var tempResult: R? = null
    // With maxAttempts of zero or less, the producer runs once, with no retryWhen check and no
    // exception handling.
    if (maxAttempts < 1) {
        return producer(input)
    }
    do {
        try {
            tempResult = producer(input)
            lastException = null
            if (retryWhen(input, tempResult)) {
                // Delays happen only between attempts, so maxAttempts 3 gives at most two pauses.
                if (++currentAttempt < maxAttempts && delayMs > 0)
                    delay(delayMs)
            } else {
                break
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: InterruptedException) {
            throw e
        } catch (e: Exception) {
            lastException = e
            // A thrown attempt counts toward maxAttempts just like a rejected result.
            currentAttempt++
            Log.e(TAG, "Cancellation Exception due to $e")
            if (currentAttempt < maxAttempts && delayMs > 0) delay(delayMs)
        }
    } while (currentAttempt < maxAttempts)

    // tempResult keeps the last non-thrown value. If attempt 1 returns a value that retryWhen
    // rejects and attempt 2 throws, attempt 1's value is returned. defaultOnFailure runs only when
    // that value is null.
    return tempResult ?: defaultOnFailure(input, tempResult, lastException)
}

@Throws(CancellationException::class)
suspend fun <T, R> coRetry(
    maxAttempts: Int,
    delayMs: Long,
    input: T,
    producer: (T) -> R,
    retryWhen: (T?, R?) -> Boolean,
    defaultOnFailure: (T, R?, Throwable?) -> R? = { _, r, _ -> r },
): R {
    var lastException: Throwable? = null
    var currentAttempt = 0
    var tempResult: R? = null
    if (maxAttempts < 1) {
        // The !! turns a null result into a NullPointerException, because this variant must return
        // non-null.
        return producer(input)!!
    }
    do {
        try {
            tempResult = producer(input)
            lastException = null
            if (retryWhen(input, tempResult)) {
                if (++currentAttempt < maxAttempts && delayMs > 0)
                    delay(delayMs)
            } else {
                break
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: InterruptedException) {
            throw e
        } catch (e: Exception) {
            lastException = e
            Log.e(TAG, "Cancellation Exception due to $e")
            if (++currentAttempt < maxAttempts && delayMs > 0) delay(delayMs)
        }
    } while (currentAttempt < maxAttempts)

    // If both the last result and the fallback are null, the last exception is thrown, or one
    // built by orDefault from this message.
    return tempResult ?: defaultOnFailure(input, tempResult, lastException)
    ?: throw lastException.orDefault("Execution failed after $maxAttempts attempts")
}

suspend fun <R> coRetryWithTimeout(
    maxAttempts: Int = 5,
    retryDelayMs: Long = 5000L,
    timeoutDelayMs: Long = 60000L,
    producer: suspend () -> R,
    retryWhen: (R?) -> Boolean,
): R {
    // One timeout covers every attempt and delay. With the defaults, four 5000 ms pauses take 20 s
    // of the 60 s limit. Expiry throws a CancellationException, which the catch below rethrows.
    return withTimeout(timeoutDelayMs) {
        var lastException: Throwable? = null
        var currentAttempt = 0
        var tempResult: R? = null
        if (maxAttempts < 1) {
            return@withTimeout producer()!!
        }
        do {
            try {
                tempResult = producer()
                lastException = null
                if (retryWhen(tempResult)) {
                    if (++currentAttempt < maxAttempts && retryDelayMs > 0)
                        delay(retryDelayMs)
                } else {
                    break
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: InterruptedException) {
                throw e
            } catch (e: Exception) {
                lastException = e
                Log.e(TAG, "Cancellation Exception due to $e")
                if (++currentAttempt < maxAttempts && retryDelayMs > 0) delay(retryDelayMs)
            }
        } while (currentAttempt < maxAttempts)

        // Unlike coRetry, there is no fallback here: a null final result throws.
        tempResult
        ?: throw lastException.orDefault("Execution failed after $maxAttempts attempts")
    }
}

/**
 * Returns the first emitted value matching predicate. Returns null if the flow completes without a
 * match or the time limit passes first.
 */
suspend fun <T> Flow<T>.awaitWithTimeoutOrNull(
    timeoutMillis: Long,
    predicate: suspend (T) -> Boolean,
): T? = withTimeoutOrNull(timeoutMillis) { firstOrNull(predicate) }

fun <T> immutableListOf(vararg elements: T): List<T> =
    listOf(*elements)

fun getStringFromResponse(response: Response<ResponseBody>?): String? {
    // A non-null response that failed or has no body throws HttpException. A null response reaches
    // !! and throws NullPointerException instead.
    return if (response != null && response.isSuccessful && response.body() != null) {
        getStringFromResponse(response.body())
    } else {
        throw HttpException(response!!)
    }
}

fun getStringFromResponse(body: ResponseBody?): String? {
    return try {
        // Reading the body consumes it. Failures are logged and give null.
        body?.string()
    } catch (e: Exception) {
        LOG.error("Error getting string from response: {}", body, e)
        null
    }
}

// Decodes the middle (payload) segment of a dot-separated token.
fun parseAccessTokenToJson(accessToken: String): String? {
    // indexOf gives -1 when there is no dot, so payloadBase becomes 0 and null is returned.
    val payloadBase = accessToken.indexOf(".") + 1
    if (payloadBase <= 0) {
        return null
    }
    val payloadEnd = accessToken.lastIndexOf(".")
    // For "a.b.c", payloadBase is 2 and payloadEnd is 3, giving "b". For "a.b", payloadEnd 1 is
    // below payloadBase 2, so the result is null.
    if (payloadEnd < payloadBase) {
        return null
    }
    val payload = accessToken.substring(payloadBase, payloadEnd)
    return try {
        String(Base64.decode(payload, Base64.DEFAULT), Charsets.UTF_8)
    } catch (e: UnsupportedEncodingException) {
        LOG.error("parse json", "parse json error")
        null
    }
}
