package com.tallevo.ble.operators

import com.google.gson.JsonObject
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.Lock
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult

/**
 * Lock, unlock, toggle and state check of one lock over an open connection.
 */
class OperatorV1(
    private val lock: Lock,
    private val connection: Connection,
) {

    /** Locks; the result is the position the lock is then in. */
    suspend fun lock(): AuResult<LockPosition> =
        when (val result = connection.send(Command.Lock)) {
            is AuResult.Success -> AuResult.Success(LockPosition.Locked)
            is AuResult.Failure -> AuResult.Failure(result.error)
        }

    suspend fun unlock(): AuResult<*> = connection.send(Command.Unlock)

    /** Unlocks a locked lock and locks any other. */
    suspend fun toggle(): AuResult<*> =
        when (val state = check()) {
            is AuResult.Success -> if (state.value == LockPosition.Locked) unlock() else lock()
            is AuResult.Failure -> state
        }

    /** Reads the bolt position from the lock. */
    suspend fun check(): AuResult<LockPosition> =
        when (val result = connection.send(Command.GetStatus)) {
            is AuResult.Success -> try {
                val payload = (result.value as JsonObject).getAsJsonObject("payload")
                AuResult.Success(LockPosition.valueOf(payload.get("lockState").asString))
            } catch (e: Exception) {
                AuResult.Failure(IllegalStateException("Unexpected status reply from lock ${lock.id}: ${result.value}", e))
            }
            is AuResult.Failure -> AuResult.Failure(result.error)
        }
}
