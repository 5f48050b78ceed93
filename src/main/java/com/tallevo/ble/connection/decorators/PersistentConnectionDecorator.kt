/*
 * Wraps a Connection and sends a NoOp command to it in a repeating background loop while it is
 * open. A successful open starts the loop, close cancels it before closing the inner connection,
 * and all other calls pass straight through. The loop runs in a private IO scope, and noOpJob is
 * the handle used to stop it.
 */
package com.tallevo.ble.connection.decorators

import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.Lock
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PersistentConnectionDecorator(
    private val connection: Connection
) : Connection {

    /**
     * A separate scope lets the loop keep running after the suspend call to open that started it
     * has returned.
     */
    private val noOpCoroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + Job())
    private var noOpJob: Job? = null
    private val TAG = "PersistentConnectionDecorator"
    override val lock: Lock
        get() = connection.lock

    override suspend fun open(): AuResult<LockPosition> =
        connection.open().apply {
            // apply hands back the open result unchanged; on failure no loop is started.
            when (this) {
                is AuResult.Success -> startNop()
                is AuResult.Failure -> Log.e(TAG, "Open connection failure $error")
            }
        }

    override val isConnected: Boolean
        get() = connection.isConnected

    override suspend fun close() {
        // Stops the NoOp loop before closing; a later successful open starts a new one.
        noOpJob?.cancel()
        noOpJob = null
        connection.close()
    }

    override suspend fun send(command: Command): AuResult<*> = connection.send(command)

    private suspend fun startNop() {
        // Each successful open replaces any running loop with a new one.
        noOpJob?.cancel()
        noOpJob = noOpCoroutineScope.launch {
            while (true) {
                Log.d(TAG,  "'Sending NoOp command")
                connection.send(Command.NoOp)
            // 15000*5/3 is 25000, so a NoOp goes out about every 25 seconds, and each send result
            // is ignored.
            delay(15000*5/3)
            }
        }
    }

    override suspend fun sendArray(commands: Array<Command>): AuResult<Map<Command, AuResult<*>>> {
        return connection.sendArray(commands)
    }
}
