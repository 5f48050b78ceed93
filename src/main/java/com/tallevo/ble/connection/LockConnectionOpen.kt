/*
 * Gets a Bluetooth agent with at most two attempts inside a 60-second timeout, stores it in
 * bleAgent, reads the lock status through getStatus and maps the payload's lockState string to a
 * LockPosition. A retry happens when getAgent throws or when invalidKeysList is still non-empty.
 * If invalid keys are still reported after the last attempt, the agent from that attempt is used
 * anyway. A timeout or any other Exception becomes a Failure, while other cancellations propagate.
 */
package com.tallevo.ble.connection

import com.tallevo.Log
import com.tallevo.ble2.AugustBluetoothAgent
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import com.tallevo.network.getOrThrow
import com.tallevo.util.orDefault
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal suspend fun LockConnection.openLock(): AuResult<LockPosition> {
    val statusResult: AuResult<JSONObject> = try {
        val result = withTimeout(60000L) {
            val maxAttempts = 2
            val retryDelayMs = 1000L
            if (maxAttempts < 1) {
                return@withTimeout getAgent().getOrThrow()!!
            }
            // Fetch the agent again after a failure or while invalid keys are still reported
            var attempt = 0
            var agent: AugustBluetoothAgent? = null
            var lastError: Throwable? = null
            while (attempt < maxAttempts) {
                try {
                    agent = getAgent().getOrThrow()
                    // No invalid keys means this agent is accepted at once. Otherwise the loop
                    // counts the attempt and fetches again.
                    if (invalidKeysList.isEmpty()) {
                        break
                    }
                    // For example, if invalid keys are reported on both tries, attempt goes 1,
                    // then the loop waits 1000 ms, then attempt goes to 2 with no delay. The loop
                    // then exits with the second agent still set.
                    attempt++
                    if (attempt < maxAttempts && retryDelayMs > 0L) {
                        delay(retryDelayMs)
                    }
                    lastError = null
                } catch (exc: CancellationException) {
                    throw exc
                } catch (exc: InterruptedException) {
                    throw exc
                } catch (exc: Exception) {
                    Log.e("SDK-Utils", "Cancellation Exception due to $exc")
                    lastError = exc
                    attempt++
                    if (attempt < maxAttempts && retryDelayMs > 0L) {
                        delay(retryDelayMs)
                    }
                }
            }
            // agent is null only when every attempt threw. The error from the last attempt is
            // raised through orDefault.
            agent ?: throw lastError.orDefault("Execution failed after $maxAttempts attempts")
        }
        bleAgent = result
        val status = getStatus(result)
        AuResult.Success(status)
    } catch (exc: TimeoutCancellationException) {
        AuResult.Failure(exc)
    } catch (exc: CancellationException) {
        throw exc
    } catch (exc: Exception) {
        AuResult.Failure(exc)
    }
    return when (statusResult) {
        is AuResult.Success -> {
            try {
                // lockState must exactly match a LockPosition constant name. A missing field
                // throws JSONException and an unknown name throws IllegalArgumentException, and
                // both end up as a Failure.
                val lockStateString = statusResult.value.getJSONObject("payload")
                    .getString("lockState")
                AuResult.Success(LockPosition.valueOf(lockStateString))
            } catch (exc: Exception) {
                AuResult.Failure(exc)
            }
        }
        is AuResult.Failure -> AuResult.Failure(statusResult.error)
    }
}
