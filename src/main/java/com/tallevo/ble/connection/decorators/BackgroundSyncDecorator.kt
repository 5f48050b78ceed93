/*
 * Wraps a Connection so that each command sent through it is surrounded by server synchronization.
 * Before the command, any pending lock-state syncs (offline keys, credentials, time, unity host
 * lock info) run, followed by a firmware check and a lock-event upload. After a successful
 * command, lock events are uploaded again. Pending work is kept as flags in one FlagSet, and a
 * flag is removed only when its sync succeeds, so failed syncs are retried on the next send. Sends
 * run in an IO scope bound to a single job and are serialized by a mutex. close takes the same
 * mutex, cancels that job and then closes the wrapped connection.
 */
package com.tallevo.ble.connection.decorators

import android.content.Context
import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.TimeUpdater
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.ble.connection.synchronizers.CredentialsSynchronizer
import com.tallevo.ble.connection.synchronizers.LockFirmwareVersion
import com.tallevo.ble.connection.synchronizers.LockLogSynchronizer
import com.tallevo.ble.connection.synchronizers.OfflineKeySynchronizer
import com.tallevo.ble.connection.synchronizers.UnityHostLockInfoSynchronizer
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.model.Lock
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import com.tallevo.provisioning.firmwareUpdates.CheckFWUpdateRequiredResult
import com.tallevo.util.log
import com.tallevo.util.network.AugustNetworkManager
import com.tallevo.util.state.FlagSet
import com.tallevo.util.state.flags.Flag
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * Decorator that extends the functionality of the wrapped Connection
 *
 * @param mContext android Context used for initializing the utility classes (['AugustNetworkManager']).
 * @param mConnection object being wrapped.
 */
class BackgroundSyncDecorator(private val mConnection: Connection, private val mContext: Context = August.applicationContext!!) : Connection {

    /**
     * All five flags start set, so the first send, normally the ReSync issued by open, attempts
     * every sync. plus and minus are called below only for their effect on this set.
     */
    private val mState: FlagSet = FlagSet.create(
        FLAG_SYNC_OFFLINE_KEYS + FLAG_SYNC_CREDENTIALS + FLAG_SYNC_TIME + FLAG_SYNC_OFFLINE_EVENTS
            + FLAG_SYNC_UNITY_HOST_LOCK_INFO
    )

    /**
     * The scope's context carries this job, so the withContext block in sendInternal runs as its
     * child. Once close cancels it, any later send fails with cancellation, which the catch in
     * sendInternal turns into a Failure.
     */
    private val mJob: CompletableJob = Job()
    private val mBackgroundSyncScope = CoroutineScope(Dispatchers.IO + mJob)
    private val mOfflineKeySynchronizer = OfflineKeySynchronizer(mConnection)
    private val mLockLogSynchronizer = LockLogSynchronizer(mConnection)
    private val mCredentialsSynchronizer = CredentialsSynchronizer(mConnection)
    private val mTimeUpdater = TimeUpdater(mConnection)
    private val mLockFirmwareVersion = LockFirmwareVersion(mConnection)
    private val mUnityHostLockInfoSynchronizer = UnityHostLockInfoSynchronizer(mConnection)

    /**
     * Held for the whole sync-command-upload sequence and during close, so concurrent sends run
     * one at a time and close waits for the current send to finish.
     */
    private val mMutex = Mutex()

    private val mNetworkUtil = AugustNetworkManager(mContext)

    override val lock: Lock
        get() = mConnection.lock

    override val isConnected: Boolean get() = mConnection.isConnected

    /**
     * Passes straight through to the wrapped connection, without the mutex or any synchronization.
     */
    override suspend fun sendArray(commands: Array<Command>): AuResult<Map<Command, AuResult<*>>> {
        return mConnection.sendArray(commands)
    }

    /**
     * Single commands always take the synchronizing path.
     */
    override suspend fun send(command: Command): AuResult<*> {
        return sendInternal(command)
    }

    /*
     * 1. Best Effort to sync with server before conducting operation.
     * 2. Submit command to Lock.
     * 3. On successfully completing the command, upload lockEvents.
    */
    private suspend fun sendInternal(command: Command?): AuResult<*> {
        // Any exception raised inside the block, including cancellation after close, becomes a
        // Failure carrying LOCK_OPERATION_COMMAND_FAILURE. The pending event-upload flag is also
        // removed in that case.
        return try {
            withContext(mBackgroundSyncScope.coroutineContext) {
                // The lock is taken before the try, so unlock runs only when the lock was actually
                // acquired.
                mMutex.lock()
                try {
                    command.let {
                        // A ReSync command re-marks the syncs it names, so they run in the
                        // lock-state sync just below. Operations not listed in the when are
                        // ignored.
                        if (it is Command.ReSync) {
                            it.operations.forEach { operation ->
                                when (operation) {
                                    Command.ReSync.ReSyncOperation.OFFLINE_KEYS -> mState.plus(FLAG_SYNC_OFFLINE_KEYS)
                                    Command.ReSync.ReSyncOperation.CREDENTIALS -> mState.plus(FLAG_SYNC_CREDENTIALS)
                                    Command.ReSync.ReSyncOperation.TIME -> mState.plus(FLAG_SYNC_TIME)
                                    Command.ReSync.ReSyncOperation.UNITY_HOST_LOCK_INFO -> mState.plus(FLAG_SYNC_UNITY_HOST_LOCK_INFO)
                                    else -> { /* NO-OP */ }
                                }
                            }
                        }
                    }
                    // Runs before every command, and its Boolean result is ignored. An offline
                    // server or a failed sync therefore never stops the command from being sent.
                    performLockStateSync()
                    if (command != null) {
                        Log.i(TAG, "$command send...")
                        val result = mConnection.send(command)
                        // A failed command is returned unchanged and triggers no event upload.
                        if (result is AuResult.Failure) {
                            Log.e(TAG, "$command failed", result.error)
                        } else if (result is AuResult.Success<*>) {
                            Log.i(TAG, "$command success")
                            // A successful command may have produced new lock events, so the
                            // upload is marked pending and attempted at once.
                            mState.plus(FLAG_SYNC_OFFLINE_EVENTS)
                            performLockEventSync()
                        }
                        result
                    } else {
                        // With no command, only the syncs and an event upload run, and the result
                        // is a plain Success(Unit).
                        Log.d(TAG, "No command given. skipping to Log Sync")
                        mState.plus(FLAG_SYNC_OFFLINE_EVENTS)
                        performLockEventSync()
                        AuResult.Success(Unit)
                    }
                } finally {
                    mMutex.unlock()
                }
            }
        } catch (exception: Exception) {
            mState.minus(FLAG_SYNC_OFFLINE_EVENTS)
            val errorMsg = "Something happened while performing the send command operation (command=$command)"
            Log.e(TAG, errorMsg, exception)
            AuResult.Failure(AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.LOCK_OPERATION_COMMAND_FAILURE, errorMsg, exception))
        }
    }

    override suspend fun open(): AuResult<LockPosition> {
        // The wrapped open result is always returned as it is. The ReSync result, which also
        // reaches the wrapped connection through sendInternal, is discarded.
        return mConnection.open().also {
            if (it is AuResult.Failure) {
                Log.e(TAG, "Failed to connect", it.error)
            } else if (it is AuResult.Success<LockPosition>) {
                Log.i(TAG, "Connected successfully")
                sendInternal(Command.ReSync())
            }
        }
    }

    override suspend fun close() {
        // Waiting for the mutex lets any in-progress send complete before the job is cancelled and
        // the wrapped connection is closed.
        mMutex.lock()
        try {
            mJob.cancelAndJoin()
            mConnection.close()
        } finally {
            mMutex.unlock()
        }
    }

    /**
     * Returns false when the server is unreachable, in which case no flag changes, or when any
     * flagged sync fails. Each sync runs even if an earlier one failed. Example: with keys and
     * time flagged, keys failing and time succeeding leaves only the keys flag set and returns
     * false.
     */
    private suspend fun performLockStateSync(): Boolean {
        Log.v(TAG, "Performing Lock State Sync")

        if (!canConnectWithServer()) {
            Log.w(TAG, "Server not reachable (lock-state)")
            return false
        } else {
            Log.d(TAG, "Server is reachable (lock-state)")
        }

        var successful = true
        Log.v(TAG, "Operation: Offline Keys Sync")
        if (mState.contains(FLAG_SYNC_OFFLINE_KEYS)) {
            Log.v(TAG, "running...")
            val result = runCatching { mOfflineKeySynchronizer.updateOfflineKeys() }
            log(result, TAG, "Offline Keys Sync").run {
                if (isSuccess) {
                    Log.v(TAG, "completed")
                    mState.minus(FLAG_SYNC_OFFLINE_KEYS)
                } else {
                    Log.v(TAG, "failed", exceptionOrNull())
                    successful = false
                }
            }
        } else {
            Log.i(TAG, "skipped")
        }

        Log.v(TAG, "Operation: Credentials Sync")
        if (mState.contains(FLAG_SYNC_CREDENTIALS)) {
            val result = runCatching { mCredentialsSynchronizer.sync() }
            log(result, TAG, "Credentials Sync").run {
                if (isSuccess) {
                    Log.v(TAG, "completed")
                    mState.minus(FLAG_SYNC_CREDENTIALS)
                } else {
                    Log.v(TAG, "failed", exceptionOrNull())
                    successful = false
                }
            }
        } else {
            Log.i(TAG, "skipped")
        }

        Log.v(TAG, "Operation: Time Sync")
        if (mState.contains(FLAG_SYNC_TIME)) {
            val result = runCatching { mTimeUpdater.sync() }
            log(result, TAG, "Time Sync").run {
                if (isSuccess) {
                    Log.v(TAG, "completed")
                    mState.minus(FLAG_SYNC_TIME)
                } else {
                    Log.v(TAG, "failed", exceptionOrNull())
                    successful = false
                }
            }
        } else {
            Log.i(TAG, "skipped")
        }

        Log.v(TAG, "Unity Host Lock Info Sync")
        if (mState.contains(FLAG_SYNC_UNITY_HOST_LOCK_INFO)) {
            Log.v(TAG, "running...")
            val result = runCatching { mUnityHostLockInfoSynchronizer.syncUnityHostLockInfo() }
            log(result, TAG, "UnityHostLockInfo Sync").run {
                if (isSuccess) {
                    Log.v(TAG, "completed")
                    mState.minus(FLAG_SYNC_UNITY_HOST_LOCK_INFO)
                } else {
                    Log.v(TAG, "failed", exceptionOrNull())
                    successful = false
                }
            }
        } else {
            Log.i(TAG, "skipped")
        }

        // Firmware update check; its outcome does not affect the returned state
        val fwSyncResult = runCatching { mLockFirmwareVersion.syncFwUpdates() }
        // The firmware check runs on every call, whatever flags are set. Both a thrown exception
        // and an AuResult.Failure are only logged.
        if (fwSyncResult.isSuccess) {
            Log.v(TAG, "Firmware check completed")
            when (val fwUpdateResult = fwSyncResult.getOrNull()) {
                is AuResult.Success -> {
                    when (fwUpdateResult.value) {
                        is CheckFWUpdateRequiredResult.FirmwareUpdateRequired -> {
                            Log.v(TAG, "Firmware check completed : Firmware Update Required")
                        }
                        is CheckFWUpdateRequiredResult.FirmwareAlreadyUpdated -> {
                            Log.v(TAG, "Firmware check completed: Firmware Already Updated")
                        }
                        else -> {
                            // Covers any CheckFWUpdateRequiredResult other than the two cases
                            // above.
                            Log.v(TAG, "Firmware check Failed: Illegal Fw Check State")
                        }
                    }
                }
                is AuResult.Failure -> {
                    Log.v(TAG, "Firmware check failed", fwUpdateResult.error)
                }
                null -> {}
            }
        } else {
            Log.v(TAG, "Firmware check failed", fwSyncResult.exceptionOrNull())
        }
        // Uploads any events still pending from earlier, such as the initial flag or a failed
        // upload, before the command is sent. Its result does not change the returned value.
        performLockEventSync()

        return successful
    }

    // Offline lockEvents Sync
    private suspend fun performLockEventSync(): Boolean {
        // Returns true when no upload is pending, and false when offline or when the upload fails.
        // A failed upload leaves the flag set so the next call retries it.
        var eventSuccessful = false
        if (!canConnectWithServer()) {
            Log.w(TAG, "Server not reachable (events)")
            return false
        } else {
            Log.d(TAG, "Server is reachable (events)")
        }

        Log.v(TAG, "Operation: Lock Log Sync")
        if (mState.contains(FLAG_SYNC_OFFLINE_EVENTS)) {
            val result = runCatching { mLockLogSynchronizer.uploadLockEvents() }
            log(result, TAG, "Lock Log Sync").run {
                if (isSuccess) {
                    Log.v(TAG, "completed")
                    mState.minus(FLAG_SYNC_OFFLINE_EVENTS)
                    eventSuccessful = true
                } else {
                    Log.v(TAG, "failed")
                }
            }
        } else {
            Log.i(TAG, "skipped")
            return true
        }

        return eventSuccessful
    }

    /**
     * Both availability and outbound traffic are required. Each sync method calls this separately,
     * so connectivity is checked again every time.
     */
    private fun canConnectWithServer(): Boolean {
        val networkDetails = mNetworkUtil.getActiveNetworkDetails()
        return (networkDetails.isAvailable && networkDetails.canAcceptOutboundTraffic)
    }

    companion object {
        private const val TAG = "BackgroundSyncDecorator"

        private val FLAG_SYNC_OFFLINE_KEYS = Flag.create(1) // Boolean
        private val FLAG_SYNC_OFFLINE_EVENTS = Flag.create(2) // Boolean
        private val FLAG_SYNC_CREDENTIALS = Flag.create(3) // Boolean
        private val FLAG_SYNC_TIME = Flag.create(4) // Boolean
        private val FLAG_SYNC_UNITY_HOST_LOCK_INFO = Flag.create(5) // Boolean
    }
}
