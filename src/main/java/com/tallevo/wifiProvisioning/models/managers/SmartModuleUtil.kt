/*
 * Sets a lock's smart module into or out of enrollment and waits until the module confirms it;
 * also pushes a module's status to the server as a lock update. The enrollment routine sends the
 * inclusion command, reopens the connection if needed, polls the module's info, then closes the
 * connection on both the normal and the error path. Both functions report the outcome as an
 * AuResult instead of throwing.
 */
package com.tallevo.wifiProvisioning.models.managers

import com.tallevo.Log
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.data.RemoteDataRepo
import com.tallevo.model.Lock
import com.tallevo.network.AuResult
import com.tallevo.network.getOrThrow
import com.tallevo.network.model.Module
import com.tallevo.wifiProvisioning.models.ExternalModuleInfo
import com.google.gson.JsonObject
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.Date
import java.util.concurrent.TimeoutException
import kotlin.time.Duration.Companion.seconds

object SmartModuleUtil {

    suspend fun LockConnection.setModuleEnrollment(
        targetEnrollmentState: Boolean,
        timeoutSeconds: Int
    ): AuResult<Unit> {
        // Set just before polling, so the catch block closes the connection only if it may have
        // been opened here.
        var pollingStarted = false
        return try {
            smartModuleInclusionCommand(targetEnrollmentState).getOrThrow()
            // The deadline starts only after the inclusion command succeeds; for example,
            // timeoutSeconds = 30 gives now + 30000 ms.
            val endTimestampMillis = (Date().time + (timeoutSeconds * 1000L))
            if (!isConnected){
                open()
            }

            pollingStarted = true
            var enrollmentState: Boolean? = null
            // Counts successful reads only, so repeated read errors are limited by the deadline
            // alone.
            var counter = 0
            // Poll the module every 2 seconds until it reports the target state or the time runs out;
            // only successful reads count towards the attempt limit
            do {
                delay(2.seconds)
                try {
                    enrollmentState = (wifiProvisioningCommands(Command.GetModuleInfo)
                        .getOrThrow() as ExternalModuleInfo).enrolledStatus == true
                    counter++
                } catch (e: Exception){
                    e.printStackTrace()
                }
            } while (counter <= timeoutSeconds && enrollmentState != targetEnrollmentState && Date().time < endTimestampMillis)

            pollingStarted = false
            close()

            if (enrollmentState == targetEnrollmentState) {
                AuResult.Success(Unit)
            } else {
                AuResult.Failure(
                    TimeoutException(
                        "ZWave Smart Module Failed to " +
                            (if (targetEnrollmentState) "Confirm Enrollment with ZWave Host" else "Confirm Exclusion from ZWave Host") +
                                " after $timeoutSeconds Seconds"
                    )
                )
            }
        } catch (e: Exception) {
            if (pollingStarted) {
                // A cancellation thrown by delay lands here too, so NonCancellable lets close()
                // still run before the Failure is returned.
                withContext(NonCancellable) { close() }
            }
            AuResult.Failure(e)
        }
    }

    /**
     * Sends the module's JSON under the "module" key, logs the result and returns it unchanged.
     */
    suspend fun updateLockWithModuleStatus(repo: RemoteDataRepo, lockId: String, module: Module): AuResult<Lock> {
        val request = JsonObject().also {
            it.add("module", module.toJsonObject())
        }

        return repo.updateLock(lockId, request).also { result ->
            when (result) {
                is AuResult.Success -> Log.d(SmartModuleManager.TAG, "Server Lock Module Status Update Success: ${result.value}")
                is AuResult.Failure -> Log.d(SmartModuleManager.TAG, "Server Lock Module Status Update Failed: ", result.error)
            }
        }
    }

}
