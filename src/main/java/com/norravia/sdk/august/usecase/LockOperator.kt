package com.norravia.sdk.august.usecase

import com.tallevo.ble.connection.Connection
import com.tallevo.ble.operators.OperatorV1
import com.tallevo.model.Lock
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import com.norravia.sdk.august.domain.LockOperationResult
import com.norravia.sdk.august.domain.LockOperationResult.Companion.failed
import com.norravia.sdk.august.domain.LockOperationResult.Companion.successful

/**
 * Operates a Lock object from August, able to lock, unlock and toggle, and check if it's locked
 */
object LockOperator {
    /**
     * Locks the lock, using the connection to operate and the Lock object as target
     * @param lock The lock to operate
     * @param connection The August connection to use
     */
    suspend fun lock(lock: Lock, connection: Connection): LockOperationResult<LockPosition> {
        // A new OperatorV1 is built on every call, so no operator state carries over between
        // operations. A null or blank failure message is replaced by a generic one naming the lock
        // id, or a placeholder when the lock has no id.
        return when (val result = OperatorV1(lock, connection).lock()) {
            is AuResult.Success -> successful(result.value, "Locking was successful")
            is AuResult.Failure -> result.error.message?.takeIf { it.isNotBlank() }?.let { failed(it) }
                ?: failed("Unknown error locking the lock: ${lock.id ?: "lock does not know it's id"}")
        }
    }

    /**
     * Unlocks the lock, using the connection to operate and the Lock object as target
     * @param lock The lock to operate
     * @param connection The August connection to use
     */
    suspend fun unlock(lock: Lock, connection: Connection): LockOperationResult<*> {
        // Unlock and toggle return a star-typed result, so callers cannot rely on the value's
        // type. Only lock and state promise a LockPosition.
        return when (val result = OperatorV1(lock, connection).unlock()) {
            is AuResult.Success -> successful(result.value, "Unlocking was successful")
            is AuResult.Failure -> result.error.message?.takeIf { it.isNotBlank() }?.let { failed(it) }
                ?: failed("Unknown error unlocking the lock: ${lock.id ?: "lock does not know it's id"}")
        }
    }

    /**
     * Toggles the lock, using the connection to operate and the Lock object as target
     * @param lock The lock to operate
     * @param connection The August connection to use
     */
    suspend fun toggle(lock: Lock, connection: Connection): LockOperationResult<*> {
        return when (val result = OperatorV1(lock, connection).toggle()) {
            is AuResult.Success -> successful(result.value, "Toggling the lock was successful")
            is AuResult.Failure -> result.error.message?.takeIf { it.isNotBlank() }?.let { failed(it) }
                ?: failed("Unknown error toggling the lock: ${lock.id ?: "lock does not know it's id"}")
        }
    }

    /**
     * Checks the lock state, using the connection to operate and the Lock object as target
     * @param lock The lock to operate
     * @param connection The August connection to use
     */
    suspend fun state(lock: Lock, connection: Connection): LockOperationResult<LockPosition> {
        // The success message includes the name of the reported lock state, so callers can show it
        // without reading the returned position.
        return when (val result = OperatorV1(lock, connection).check()) {
            is AuResult.Success -> successful(result.value, "Lock state was retrieved: ${result.value.lockState::name.get()}")
            is AuResult.Failure -> result.error.message?.takeIf { it.isNotBlank() }?.let { failed(it) }
                ?: failed("Unknown error checking state of the lock: ${lock.id ?: "lock does not know it's id"}")
        }
    }
}
