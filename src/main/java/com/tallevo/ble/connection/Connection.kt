package com.tallevo.ble.connection

import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.Lock
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult

/**
 * A connection to one lock, over which commands are sent. Implemented by [LockConnection] and the
 * decorators that wrap it.
 */
interface Connection {

    val lock: Lock

    val isConnected: Boolean

    suspend fun open(): AuResult<LockPosition>

    suspend fun close()

    suspend fun send(command: Command): AuResult<*>

    /**
     * Sends the commands in order; the map holds each command's result.
     */
    suspend fun sendArray(commands: Array<Command>): AuResult<Map<Command, AuResult<*>>>
}
