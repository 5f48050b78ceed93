/*
 * Wraps the lock SDK in one singleton whose public calls return at once and report results only
 * through an AugustCallback. Apart from initializeSdk, each operation launches a coroutine on
 * Dispatchers.IO. It looks up the lock with LockProvider.get and, except for the battery query,
 * opens a connection with ConnectionProvider.get, then runs its lock steps in a fixed order. After
 * every step a failed result ends the operation with onOperationComplete(false), and a good one
 * sends its message through onOperationUpdate. Open connections are held in ConnectionProvider,
 * which also backs getConnectedLockId and closeAllConnections.
 */
package com.norravia.sdk.august.usecase

import android.app.Activity
import com.tallevo.August
import com.tallevo.EnvironmentConfiguration
import com.tallevo.ble.connection.Connection
import com.tallevo.model.Lock
import com.tallevo.model.supporting.position.LockPosition
import com.google.gson.Gson
import com.norravia.sdk.august.domain.AugustCallback
import com.norravia.sdk.august.domain.views.BatteryPercentageView
import com.norravia.sdk.august.domain.views.LockStateView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no fields of its own, so calls share no state here. Each call builds its own
 * CoroutineScope that is not tied to any lifecycle, so nothing here cancels a launched operation.
 */
object TalleVo {
    /**
     * Initialize August SDK with the given configuration
     * apiRoot - August API endpoint URL
     * apiKey - August API endpoint key
     * pubKey - Optional August API public key
     * accessToken - August account access token
     * application - Android main activity
     * debugMode - Indicate whether call logging should occur
     * callback -- Callback to handle the result of the operation
     */
    fun initializeSdk(
        apiRoot: String,
        apiKey: String,
        pubKey: String?,
        accessToken: String,
        application: Activity,
        debugMode: Boolean,
        callback: AugustCallback
    ) {
        // Any exception from building the configuration, setting it or updating the token lands in
        // the catch, which reports the exception text as data. The return there keeps the success
        // callback at the end from also firing.
        try {
            // Arguments go in positional order: apiRoot, apiKey, pubKey (which may be null), then
            // accessToken.
            val config = EnvironmentConfiguration(
                apiRoot,
                apiKey,
                pubKey,
                accessToken
            )

            //Initialize the August SDK with needed configuration
            August.setConfiguration(
                application,
                config,
                debugMode
            ) {
                //Invoked when the session token expires
                callback?.onOperationComplete(false, message="token expired")
            }

            // Runs after setConfiguration, so the SDK is configured before it receives the token.
            // A throw here is still reported as an initialization failure.
            August.updateAccessToken(accessToken)
        } catch (e: Exception) {
            // Only the exception's message is passed, in data, so a message-less exception yields
            // null data.
            callback.onOperationComplete(false, data=e.message, message="SDK initialization failed")
            return
        }

        // Reached only when nothing threw. The expiry lambda given to setConfiguration may later
        // call onOperationComplete(false) on this same callback, so a caller can see a second
        // completion after this success.
        callback.onOperationComplete(true, message="SDK initialization successful")
    }

    /**
     * Unlock a lock with the given lockId
     * lockId - Id of the lock to unlock
     * callback -- Callback to handle the result of the operation
     */
    fun unlockLock(lockId: String, callback: AugustCallback) {
        // Dispatchers.IO means every callback below runs on a background thread, so a UI caller
        // must switch threads before touching views.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                // Each provider and operator result exposes isFailed, message and progressObject,
                // and the same check-then-update pattern repeats for every step.
                val lockResponse = LockProvider.get(lockId)
                if (lockResponse.isFailed) {
                    callback?.onOperationComplete(false, message=lockResponse.message)
                    return@launch
                } else {
                    callback?.onOperationUpdate(lockResponse.message)
                }

                // On success progressObject is cast to Lock. A different type throws
                // ClassCastException, which the catch below reports as a failure.
                val lock = lockResponse.progressObject as Lock
                val connectionResult = ConnectionProvider.get(lock)

                if (connectionResult.isFailed) {
                    callback?.onOperationComplete(false, message=connectionResult.message)
                    return@launch
                } else {
                    callback?.onOperationUpdate(connectionResult.message)
                }

                val connection = connectionResult.progressObject as Connection
                // Runs only after both the lock lookup and the connection succeeded.
                val response = LockOperator.unlock(lock, connection)
                // The completion flag is the inverse of isFailed, and the operator's message is
                // passed through unchanged.
                callback?.onOperationComplete(!response.isFailed, message=response.message)
            } catch (e: Exception) {
                // Prefers the exception's own message and falls back to this text only when that
                // message is null or blank.
                callback?.let { onExceptionWithNoResponse(e, "An unknown error occurred unlocking lock: $lockId", it) }
            }
        }
    }

    /**
     * Initiate a lock operation with the given lockId
     * lockId - Id of the lock to lock
     */
    fun lockLock(lockId: String, callback: AugustCallback?) {
        // Same flow as unlockLock, but the callback may be null. In that case the lock still runs
        // and every report is skipped.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                val lockResponse = LockProvider.get(lockId)
                if (lockResponse.isFailed) {
                    callback?.onOperationComplete(false, message=lockResponse.message)
                    return@launch
                } else {
                    callback?.onOperationUpdate(lockResponse.message)
                }

                val lock = lockResponse.progressObject as Lock
                val connectionResult = ConnectionProvider.get(lock)

                if (connectionResult.isFailed) {
                    callback?.onOperationComplete(false, message=connectionResult.message)
                    return@launch
                } else {
                    callback?.onOperationUpdate(connectionResult.message)
                }

                val connection = connectionResult.progressObject as Connection
                val response = LockOperator.lock(lock, connection)
                callback?.onOperationComplete(!response.isFailed, message=response.message)
            } catch (e: Exception) {
                callback?.let { onExceptionWithNoResponse(e, "An unknown error occurred locking lock: $lockId", it) }
            }
        }
    }

    /**
     * Sync event logs, credentials and time between the cloud and the lock
     * lockId - Id of the lock to sync
     * callback -- Callback to handle the result of the operation
     */
    fun syncLock(lockId: String, timeZone: String?, callback: AugustCallback?) {
        // Steps run strictly in order: lock lookup, connection, event-log upload, credential
        // download, clock set, time zone set, then a state read. The first failure stops the rest.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                //Get the lock for further interactions with it
                val lockResponse = LockProvider.get(lockId)
                if (lockResponse.isFailed) {
                    callback?.onOperationComplete(false, message=lockResponse.message)
                    return@launch
                } else {
                    callback?.onOperationUpdate(lockResponse.message)
                }

                val lock = lockResponse.progressObject as Lock
                val connectionResult = ConnectionProvider.get(lock)

                if (connectionResult.isFailed) {
                    callback?.onOperationComplete(false, message=connectionResult.message)
                    return@launch
                } else {
                    callback?.onOperationUpdate(connectionResult.message)
                }

                val connection = connectionResult.progressObject as Connection

                //Sync activities to cloud and cloud credentials to the lock
                var result = CloudLockSyncronizer.syncEventLogsToCloud(connection)
                // Events are pushed to the cloud before credentials come back, so a failed upload
                // means credentials are never synced.
                if (result.isFailed) {
                    callback?.onOperationComplete(false, message=result.message)
                    return@launch
                } else {
                    callback?.onOperationUpdate(result.message)
                }

                // Reuses the same connection and the var result, so each step's result replaces
                // the previous one.
                result = CloudLockSyncronizer.syncCloudCredentialsToLock(connection)
                if (result.isFailed) {
                    callback?.onOperationComplete(false, message=result.message)
                    return@launch
                } else {
                    callback?.onOperationUpdate(result.message)
                }

                //Update the time on the lock
                result = TimeSetter.setTime(connection)
                // A failed clock set stops the sync before the time zone step runs.
                if (result.isFailed) {
                    callback?.onOperationComplete(false, message=result.message)
                    return@launch
                } else {
                    callback?.onOperationUpdate(result.message)
                }

                //If time zone is passed, set time zone with the lock, otherwise use the default time zone
                result = timeZone?.let {
                    // Runs only when timeZone is non-null. A null timeZone falls through the elvis
                    // to setToDefaultTimeZone.
                    TimeSetter.setTimezone(it, connection);
                } ?: TimeSetter.setToDefaultTimeZone(connection)

                if (result.isFailed) {
                    callback?.onOperationComplete(false, message=result.message)
                    return@launch
                } else {
                    callback?.onOperationUpdate(result.message)
                }

                //Retrieve the lock state to check that the background sync did not leave the lock in a failed state
                val stateResult = LockOperator.state(lock, connection)
                // The state read only confirms that the lock still answers. Its failure reports
                // "may or may not be successful" rather than undoing the earlier steps.
                if (stateResult.isFailed) {
                    callback?.onOperationComplete(false, message="Failed to retrieve lock state to prove completion of background sync, sync may or may not be successful")
                    // Only this branch closes the connection here. Every other exit leaves it
                    // open, where closeAllConnections can release it.
                    connection.close()
                    return@launch
                } else {
                    // Completes with no data; the state itself is not returned, only used as proof
                    // that the lock responds.
                    callback?.onOperationComplete(true, message="Retrieved lock state to prove completion of background sync")
                }
            } catch (e: Exception) {
                callback?.let { onExceptionWithNoResponse(e, "An unknown error occurred syncing the lock: $lockId", it) }
            }
        }
    }

    /**
     * Opens no connection: the battery value comes from the Lock object that LockProvider returns.
     */
    fun getLockBattery(lockId: String, callback: AugustCallback?) {
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                //Get the lock for further interactions with it
                val lockResponse = LockProvider.get(lockId)
                if (lockResponse.isFailed) {
                    callback?.onOperationComplete(false, message=lockResponse.message)
                    return@launch
                } else {
                    callback?.onOperationUpdate(lockResponse.message)
                }

                val lock = lockResponse.progressObject as Lock

                // A missing batteryInfo or a null level both take the else branch and fail without
                // data.
                if (lock.batteryInfo?.level != null) {
                    val batteryPercentage = lock.batteryInfo!!.level!!
                    // A negative level is treated as unreadable but is still sent raw in data.
                    if (batteryPercentage < 0) {
                        callback?.onOperationComplete(
                            false,
                            data = Gson().toJson(BatteryPercentageView(lock.batteryInfo!!.level!!)),
                            message = "Unable to retrieve battery information"
                        )
                    } else {
                        // Treats level as a fraction and rounds it to one decimal place: 0.8734
                        // becomes 873.4, then 873, then 87.3.
                        val percent = Math.round(batteryPercentage * 1000) / 10.0
                        callback?.onOperationComplete(
                            true,
                            data = Gson().toJson(BatteryPercentageView(percent)),
                            message = "Successfully retrieved the lock battery percent: ${lock.getBattery()}"
                        )
                    }
                } else {
                    // Same message as the negative case, but with no data.
                    callback?.onOperationComplete(false, message="Unable to retrieve battery information")
                }
            } catch (e: Exception) {
                // Uses the same fallback rule as the other operations: the exception text if
                // present, otherwise this text with the lockId.
                callback?.let { onExceptionWithNullResponse(e, "An unknown error occurred retrieving the lock battery percent. LockId:" + lockId, it) }
            }
        }
    }

    /**
     * Follows the lock-then-connection flow, then reads the position and returns its state name as
     * JSON.
     */
    fun fetchLockState(lockId: String, callback: AugustCallback?) {
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                //Get the lock for further interactions with it
                val lockResponse = LockProvider.get(lockId)
                if (lockResponse.isFailed) {
                    callback?.onOperationComplete(false, message=lockResponse.message)
                    return@launch
                } else {
                    callback?.onOperationUpdate(lockResponse.message)
                }

                val lock = lockResponse.progressObject as Lock
                val connectionResult = ConnectionProvider.get(lock)

                if (connectionResult.isFailed) {
                    callback?.onOperationComplete(false, message=connectionResult.message)
                    return@launch
                } else {
                    callback?.onOperationUpdate(connectionResult.message)
                }

                val connection = connectionResult.progressObject as Connection

                val response = LockOperator.state(lock, connection)

                // A failed state read ends the operation without data.
                if (response.isFailed){
                    callback?.onOperationComplete(false, message=response.message)
                    return@launch
                }

                // On success progressObject is cast to LockPosition. Only lockState.name, the enum
                // constant's name, goes into LockStateView.
                val proxy = response.progressObject as LockPosition
                callback?.onOperationComplete(
                    true,
                    data = Gson().toJson(LockStateView(proxy.lockState.name)),
                    message=response.message
                )

            } catch (e: Exception) {
                callback?.let { onExceptionWithNullResponse(e, "An unknown error occurred fetching state of lock: $lockId", it) }
            }
        }
    }

    //Getters
    fun getConnectedLockId() = ConnectionProvider.getConnectedLockId()

    //Cleaners
    suspend fun closeAllConnections() = ConnectionProvider.closeAll()

    //handlers
    private fun onExceptionWithNoResponse(e: Exception, message: String, callback: AugustCallback): String {
        // Uses the exception's message when it has visible text. A null or whitespace-only message
        // is replaced by the given fallback.
        var resultMessage = e.message
        if (resultMessage.isNullOrBlank()) {
            resultMessage = message
        }

        // The !! cannot throw here, because resultMessage is either non-blank or the non-null
        // fallback. The returned string only repeats what the callback already received.
        callback.onOperationComplete(false, message=resultMessage!!)
        return resultMessage
    }

    private fun onExceptionWithNullResponse(e: Exception, message: String, callback: AugustCallback): String {
        // Same logic as onExceptionWithNoResponse: the exception text, or the fallback when that
        // text is null or blank.
        var resultMessage = e.message
        if (resultMessage.isNullOrBlank()) {
            resultMessage = message
        }

        // Reports a failure with no data field, so callers see only the message.
        callback.onOperationComplete(false, message=resultMessage!!)
        return resultMessage
    }
}
