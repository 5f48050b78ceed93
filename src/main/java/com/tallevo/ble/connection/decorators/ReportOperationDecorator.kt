/*
 * Wraps a Connection and forwards every member to it. After a lock or unlock command is sent, it
 * reports a successful result's LockAction to the remote repository and logs a failure as an
 * error. Any other command is only logged, and the result from the wrapped connection is returned
 * unchanged.
 */
package com.tallevo.ble.connection.decorators

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.ble2.LockAction
import com.tallevo.network.AuResult

internal open class ReportOperationDecorator(
    private val connection: Connection,
) : Connection by connection {

    private val TAG = "ReportOperationDecorator"

    override suspend fun send(command: Command): AuResult<*> {
        connection.send(command).let {
            // Lock is matched by type and Unlock by equality.
            if (command is Command.Lock || command == Command.Unlock) {
                sendReport(it as AuResult<LockAction>)
            } else {
                Log.d(TAG, "Send command $command")
            }
            return it
        }
    }

    private suspend fun sendReport(result: AuResult<LockAction>) {
        if (result is AuResult.Success) {
            August.remoteRepo.logLockOperation(lock = connection.lock, lockAction = result.value)
        } else if (result is AuResult.Failure) {
            Log.e(TAG, "send Report to log lock Operation failure")
        }
    }
}
