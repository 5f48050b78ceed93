/*
 * Runs per-lock data syncs over a LockConnection, mapping each subject to a suspend action that
 * talks to the lock and the backend and reports outcomes as DeviceSyncEvent values on
 * syncEventFlow. start connects, marks each auto-sync default subject as pending and launches a
 * performSync for it under a job that stop later cancels. requestSync records client timestamps,
 * waits for the daemon to be started and runs the subjects in turn. Every run goes through
 * performSync, which opens the connection under syncMutex, and then handleSync, which postpones
 * suppressed auto-syncs, evicts the pending request and publishes Running and Idle on
 * syncStateFlow. onSuppressionReleased replays postponed subjects, and observeSyncState exposes a
 * debounced view of that state.
 */
package com.tallevo.ble.connection.decorators

import android.util.ArraySet
import android.util.Log
import com.tallevo.August
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.TimeUpdater
import com.tallevo.ble.connection.decorators.models.DeviceSyncContext
import com.tallevo.ble.connection.decorators.models.DeviceSyncHost
import com.tallevo.ble.connection.decorators.models.SyncSubject
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.ble.connection.synchronizers.CredentialsSynchronizer
import com.tallevo.ble.connection.synchronizers.OfflineKeySynchronizer
import com.tallevo.ble.connection.synchronizers.UnityHostLockInfoSynchronizer
import com.tallevo.device.communication.sync.model.DeviceSyncEvent
import com.tallevo.network.AuResult
import com.tallevo.network.getOrThrow
import com.tallevo.provisioning.firmwareUpdates.CheckFWUpdateRequiredResult
import com.tallevo.provisioning.firmwareUpdates.LockFirmwareUpdateManager
import com.tallevo.util.LockUtil
import com.tallevo.util.awaitWithTimeoutOrNull
import com.tallevo.util.network.AugustNetworkManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.TimeZone
import kotlin.reflect.KSuspendFunction0
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Synchronizes various lock-related data and information with the remote backend,
 * following a [SyncSubject]-based fashion.
 * Handles automatic syncs for all [SyncSubject.defaultsForLock] and on-demand sync requests from client.
 * @property syncEventFlow target [MutableStateFlow] sync result data.
 */
class LockSyncDaemon(
    internal val lockConnection: LockConnection,
    private val syncEventFlow: MutableStateFlow<DeviceSyncEvent>
): AbstractSyncDaemon(lockConnection.lock.id) {
    /**
     * Backend repository, used only by syncEventLog to post each event payload.
     */
    private val remoteRepo = August.remoteRepo
    /**
     * Scope on Dispatchers.Default that runs auto-syncs, postponed replays and the debounced state
     * flow. It must be declared before debouncedSyncStateFlow, because stateIn reads it through
     * getCoroutineScope while this object is still being constructed.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)
    /**
     * Parent of the jobs that stop cancels: the per-start jobs created in start and the async
     * blocks of requestSync. It is not cancelled itself, so the daemon can be started again after
     * stop.
     */
    private val supervisorJob = SupervisorJob()
    private val supervisorScope = CoroutineScope(supervisorJob)

    /**
     * Backs the started property as a flow, so requestSync can suspend until start finishes.
     */
    private val startedFlow = MutableStateFlow(false)
    /**
     * Serializes start and stop, so two callers cannot both read the same started value and act on
     * it.
     */
    private val startStopMutex = Mutex()

    /**
     * Holds the current state of the sync daemon.
     */
    internal val syncStateFlow = MutableStateFlow<SyncState>(SyncState.Idle)

    private var lastFatalDeviceFailureTimestamp = 0L

    /**
     * Property initializers run in declaration order, so this runs after syncStateFlow and
     * coroutineScope are assigned, and createDebouncedSyncStateFlow needs both.
     */
    private val debouncedSyncStateFlow = createDebouncedSyncStateFlow()

    /**
     * Held for the whole of performSync and taken again in handleSync, so syncs of different
     * subjects on this lock run one after another.
     */
    internal val syncMutex = Mutex()
    /**
     * Lock keyed by subject, taken in handleSync before syncMutex.
     */
    private val syncSubjectMutex = KeyedMutex<SyncSubject>()
    /**
     * Maps each subject to its request time in milliseconds. start writes 0 for automatic work and
     * requestSync writes the wall-clock time, which getLastSyncRequestTimestamp hands to sync
     * hosts. Access is guarded by synchronized on the map, and an entry is removed when handleSync
     * begins that subject.
     */
    private val pendingRequests = LinkedHashMap<SyncSubject, Long>()
    /**
     * Auto-sync subjects skipped because isSuppressed returned true; insertion order is the replay
     * order in onSuppressionReleased. Access is guarded by synchronized on the set.
     */
    internal val suppressedAutoSyncs = LinkedHashSet<SyncSubject>()

    private var started : Boolean
        get() = startedFlow.value
        set(value) { startedFlow.value = value }

    /**
     * Replays postponed auto-syncs on coroutineScope once suppression ends. The set is copied and
     * cleared inside one synchronized block, so a subject added concurrently lands either in this
     * batch or in the next one. If a subject is still suppressed when handleSync sees it, the
     * subject is added back to the set.
     */
    override fun onSuppressionReleased() {
        if (suppressedAutoSyncs.isNotEmpty()) {
            coroutineScope.launch {
                syncMutex.withReentrantLock {
                    // Run the auto-syncs that were postponed while suppressed
                    val postponedSubjects = synchronized(suppressedAutoSyncs) {
                        suppressedAutoSyncs.toList().also { suppressedAutoSyncs.clear() }
                    }
                    // Replays always use lockConnection, not the connection given to start, and
                    // run in set order while syncMutex is held.
                    postponedSubjects.forEach { subject ->
                        performSync(lockConnection, subject, isAutoSync = true)
                    }
                }
            }
        }
    }


    /**
     * Holds the default action for each sync subject.
     */
    private val defaultSyncActions = mapOf<SyncSubject, KSuspendFunction0<Unit>>(
        SyncSubject.Keys to ::syncOfflineKeys,
        SyncSubject.DateTime to ::syncDateTime,
        SyncSubject.Parameters to ::syncParameters,
        SyncSubject.Credentials to ::syncCredentialsAndSchedules,
        SyncSubject.UnityHostLockInfo to ::syncUnityHostLockInfo,
        SyncSubject.FirmwareVersions to ::syncFirmwareVersions,
        SyncSubject.EventLog to ::syncEventLog
    )

    /**
     * Kotlin runs initializers in declaration order. When initialize runs, defaultSyncActions
     * above is ready, but lockSyncHost below is still unassigned.
     */
    init {
        initialize()
    }

    /**
     * Host handed to sync contexts, so nested synchronizers can emit events, read request
     * timestamps and run another subject's default action.
     */
    private val lockSyncHost = object : DeviceSyncHost {
        override val connection: LockConnection get() = lockConnection

        override suspend fun emitEvent(event: DeviceSyncEvent) {
            this@LockSyncDaemon.emitEvent(event)
        }

        override fun getLastSyncRequestTimestamp(subject: SyncSubject): Long? {
            return this@LockSyncDaemon.getSyncRequestTimestamp(subject)
        }

        // Runs with inner set to true, so the action executes under the subject lock only: the
        // caller's Running state stays in place and no pending request is evicted. Suppression
        // still applies when the context is an auto-sync.
        override suspend fun performSync(subject: SyncSubject, context: DeviceSyncContext, forceDefault: Boolean) {
            require(forceDefault) { "forceDefault=false is not supported yet" }

            val defaultAction = defaultSyncActions[subject]
                ?: throw IllegalStateException("There is no default sync action for $subject")

            handleSync(context, subject, true, defaultAction)
        }
    }

    /**
     * Emits OfflineKeyUpdated only if updateOfflineKeys returns without throwing; an exception
     * propagates to handleSync.
     */
    internal suspend fun syncOfflineKeys() {
        val offlineKeySynchronizer = OfflineKeySynchronizer(lockConnection)

        offlineKeySynchronizer.updateOfflineKeys()

        emitEvent(DeviceSyncEvent.OfflineKeyUpdated(lockConnection.lock.id!!))
    }

    /**
     * The time zone is pushed only after syncRTC succeeds, because getOrThrow throws first.
     * Failures are logged and swallowed, so handleSync treats the subject as completed and no
     * DateTimeUpdated event is emitted.
     */
    internal suspend fun syncDateTime() {
        runCatching {
            val timeZone = TimeZone.getDefault()
            val timeUpdater = TimeUpdater(lockConnection)
            timeUpdater.syncRTC(DEFAULT_ACCEPTABLE_TIME_DRIFT_SECS).getOrThrow().also {
                timeUpdater.syncTimeZone(timeZone)
            }
        }.onSuccess {
            emitEvent(DeviceSyncEvent.DateTimeUpdated(lockConnection.lock.id!!))
        }.onFailure {
            Log.e(TAG, "Failed to sync date time: $it")
        }
    }

    /**
     * Sends each entry of parametersToSet separately. A failed send, or a value whose toLong
     * throws, is logged and the loop continues. Afterwards the event is emitted with the full map,
     * whether or not each entry was applied; an empty map sends nothing but still emits.
     */
    internal suspend fun syncParameters() {
        lockConnection.lock.parametersToSet.forEach { (key, value) ->
            kotlin.runCatching {
                lockConnection.send(
                    Command.SetSettingBackgroundSync(
                        key,
                        value.toLong()
                    )
                ).getOrThrow()
            }.onFailure {
                Log.e(TAG, "Failed to sync parameter $key: $it")
            }

        }

        emitEvent(DeviceSyncEvent.LockParametersUpdated(lockConnection.lock.id!!, lockConnection.lock.parametersToSet))
    }

    /**
     * A Failure result is only logged: the method returns normally and no event is emitted.
     */
    internal suspend fun syncCredentialsAndSchedules() {
        val credentialsSynchronizer = CredentialsSynchronizer(lockConnection)
        credentialsSynchronizer.sync().run {
            when (this) {
                is AuResult.Success -> {
                    emitEvent(DeviceSyncEvent.CredentialsUpdated(lockConnection.lock.id!!))
                }
                is AuResult.Failure -> {
                    Log.e(TAG, "Failed to sync credentials and schedules: ${this.error}")
                }
            }
        }
    }

    /**
     * Follows the same pattern as syncCredentialsAndSchedules: UnityHostLockInfoUpdated on
     * success, a log line only on failure.
     */
    internal suspend fun syncUnityHostLockInfo() {
        val unityHostLockInfoSynchronizer = UnityHostLockInfoSynchronizer(lockConnection)
        unityHostLockInfoSynchronizer.syncUnityHostLockInfo().run {
            when (this) {
                is AuResult.Success -> {
                    emitEvent(DeviceSyncEvent.UnityHostLockInfoUpdated(lockConnection.lock.id!!))
                }
                is AuResult.Failure -> {
                    Log.e(TAG, "Failed to sync Unity Host Lock Info: ${this.error}")
                }
            }
        }
    }

    /**
     * Only two results emit events: FirmwareAlreadyUpdated, and FirmwareUpdateRequired, which
     * becomes FirmwareUpdateAvailable carrying the update info. A check error, any other result,
     * or a Failure is only logged.
     */
    internal suspend fun syncFirmwareVersions() {
        val lockFirmwareUpdateManager = LockFirmwareUpdateManager(lockConnection.lock.id!!, lockConnection)
        lockFirmwareUpdateManager.checkForFirmwareUpdates().run {
            when (this) {
                is AuResult.Success -> {
                    when (this.value) {
                        is CheckFWUpdateRequiredResult.FirmwareAlreadyUpdated -> {
                            Log.d(TAG, "Firmware is already up to date for lock ${lockConnection.lock.id}")
                            emitEvent(DeviceSyncEvent.FirmwareAlreadyUpdated(lockConnection.lock.id!!))
                        }

                        is CheckFWUpdateRequiredResult.FirmwareUpdateCheckError -> {
                            Log.e(TAG, " Firmware update check error for lock ${lockConnection.lock.id}")
                        }

                        is CheckFWUpdateRequiredResult.FirmwareUpdateRequired -> {
                            emitEvent(
                                DeviceSyncEvent.FirmwareUpdateAvailable(
                                    lockConnection.lock.id!!,
                                    (this@run.value as CheckFWUpdateRequiredResult.FirmwareUpdateRequired).updateInfo
                                )
                            )
                        }

                        else -> {
                            Log.d(TAG, "No firmware update required for lock ${lockConnection.lock.id}")
                        }
                    }
                }
                is AuResult.Failure -> {
                    Log.e(TAG, "Failed to sync firmware versions: ${this.error}")
                }
            }
        }
    }

    /**
     * Reads the event count from the lock. If the network accepts outbound traffic, it sends
     * GetLockEvent that many times with no index and posts each event's "payload" object to the
     * backend. A count of 3 runs the loop for i = 1, 2, 3; with 0, the range 1..0 is empty and
     * only the success event is emitted. Any failure, such as a non-Int count or a missing
     * payload, aborts the remaining events and is logged.
     */
    internal suspend fun syncEventLog() {

        runCatching {
            val count =
                lockConnection.send(Command.GetNumLockEvents).getOrThrow() as Int
            val context = August.applicationContext!!
            val networkManager = AugustNetworkManager(context = context)
            val networkDetails = networkManager.getActiveNetworkDetails()

            if (!networkDetails.canAcceptOutboundTraffic) {
                Log.w(TAG, "Cannot reach the server, cannot upload logs")

                // This return leaves syncEventLog itself, not just the runCatching block, so
                // neither onSuccess nor onFailure runs and no event is emitted.
                return
            }

            // Each org.json payload is turned into a Gson JsonObject by round-tripping through its
            // string form.
            val gson = Gson()
            for (i in 1..count) {
                Log.d("uploadLockEvents", "uploadLockEvents:sending:$i")

                val event = lockConnection.send(Command.GetLockEvent).getOrThrow() as JSONObject
                val payload = event.getJSONObject("payload")

                remoteRepo.postLockEventData(
                    lockConnection.lock.id!!,
                    gson.fromJson(
                        payload.toString(),
                        JsonObject::class.java
                    )
                )
            }
        }.onSuccess {
            emitEvent(DeviceSyncEvent.LogLoutEventReceived(lockConnection.lock.id!!))
        }.onFailure {
            Log.e(TAG, "Failed to sync event log: $it")
        }

    }

    /**
     * Returns a [StateFlow] that emits the same value as [syncStateFlow]
     * after a debounce for all states except for [SyncState.Idle].
     */
    private fun createDebouncedSyncStateFlow(): StateFlow<SyncState> {
        // Leading Idle values are dropped, so the stateIn default supplies the first Idle.
        // Example: Running(Keys) at 0 ms and then Idle at 100 ms means Running would wait 500 ms,
        // but Idle replaces it with zero delay, so observers see only Idle. A sync lasting 800 ms
        // shows Running at 500 ms and Idle at 800 ms.
        return syncStateFlow
            .dropWhile { it is SyncState.Idle } // Ignore leading idle states
            .debounce { if (it is SyncState.Idle) 0L else 500L } // Wait for debounce time
            .onEach {
                // Log when the sync goes idle
                if (it == SyncState.Idle) {
                    Log.d(TAG, "Device sync state: $it @ ${lockConnection.lock.id}")
                }
            }
            .stateIn(
                getCoroutineScope(),
                SharingStarted.Eagerly,
                SyncState.Idle
            )
    }

    /**
     * Emits the sync event into [syncEventFlow].
     * @param event [DeviceSyncEvent] emitted value.
     * @throws Exception if emitting value fails within time limit.
     */
    private suspend fun emitEvent(event: DeviceSyncEvent) {
        // withTimeoutOrNull returns null only when the emit did not finish within
        // EMIT_EVENT_TIMEOUT; a completed emit returns Unit, which is non-null.
        val didEmit = withTimeoutOrNull(EMIT_EVENT_TIMEOUT) {
            syncEventFlow.emit(event)
        } != null

        if (!didEmit) {
            // The exception propagates out of the sync action and through handleSync, which logs
            // and rethrows it.
            throw Exception("Sync event handlers block the event flow for more than $EMIT_EVENT_TIMEOUT. Event: $event")
        }
    }

    override fun getCoroutineScope(): CoroutineScope = coroutineScope

    /**
     * Returns false when already started, when connecting throws, or when the connection is not
     * connected; it returns true only after the auto-syncs are launched. started is set after the
     * mutex is released, so requestSync callers waiting on startedFlow resume only once those
     * launches exist.
     */
    override suspend fun start(): Boolean {
        startStopMutex.withLock {
            if (started) {
                return false
            }

            Log.d(TAG, "Starting LockSyncDaemon for lock ${lockConnection.lock.id}")

            // A child of supervisorJob, so stop cancels these launches; because it is a
            // SupervisorJob, one subject's failure does not cancel the others.
            val newSyncJob = SupervisorJob(supervisorJob)

            try {
                val connection = LockUtil.connectToLock(
                    lockConnection.lock.id!!,
                    lockConnection
                ).getOrThrow()

                if (!connection.isConnected) {
                    Log.e(
                        TAG,
                        "Failed to connect to lock ${lockConnection.lock.id} " +
                                "for LockSyncDaemon: Terminating Sync Process"
                    )
                    newSyncJob.cancelChildren()
                    return false
                }

                // Don't enqueue sync request for initial sync subject
                val syncRunningState = syncStateFlow.value as? SyncState.Running
                // If a sync is already running at startup, its subject is neither marked pending
                // nor launched again.
                val initialSyncSubject = syncRunningState?.subject

                // Example: if DateTime is Running now, every autoSync default except DateTime is
                // launched. The ArraySet drops duplicate subjects.
                val subjectsToStartSyncFor = SyncSubject.defaultsForLock
                    .filterTo(ArraySet<SyncSubject>()) { it.autoSync == true && it != initialSyncSubject }

                // Drops subjects postponed during an earlier run, since each subject is launched
                // fresh below.
                synchronized(suppressedAutoSyncs) {
                    suppressedAutoSyncs.clear()
                }

                subjectsToStartSyncFor.forEach { syncSubject ->
                    synchronized(pendingRequests) {
                        // 0 marks an automatic request, distinct from the wall-clock times that
                        // requestSync writes; handleSync evicts it when the subject starts.
                        pendingRequests[syncSubject] = 0L
                    }

                    // Each subject gets its own coroutine, but the coroutines still serialize on
                    // syncMutex inside performSync.
                    coroutineScope.launch(newSyncJob) {
                        performSync(connection, syncSubject, isAutoSync = true)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start LockSyncDaemon for lock ${lockConnection.lock.id}: $e")
                newSyncJob.cancelChildren()
                return false
            }
        }
        started = true
        return true
    }

    /**
     * Syncs [subject] with its default action, or every default lock subject if it has none,
     * then closes [connection].
     * @param throwExceptions passed on to the sync context
     */
    internal suspend fun performSync(
        connection: LockConnection,
        subject : SyncSubject,
        isAutoSync: Boolean,
        throwExceptions : Boolean = false,
    ) {
        // With no collectors on syncEventFlow, the sync is skipped entirely; nothing is evicted,
        // so pending entries stay.
        if (syncEventFlow.subscriptionCount.value == 0) {
            Log.w(
                TAG,
                "No sync event handlers are registered. Skipping sync for subject $subject " +
                        "on lock ${lockConnection.lock.id}"
            )
            return
        }

        // Each sync closes the connection when done, so the next one (queued on syncMutex) opens it again.
        syncMutex.withReentrantLock {
        // Reopens a connection closed by an earlier sync. If it is still not connected, the sync
        // ends without touching the state or the pending requests.
        if (!connection.isConnected) connection.open()
        if (!connection.isConnected) {
            Log.e(
                TAG,
                "Lock is not connected. Cannot perform sync for subject $subject " +
                        "on lock ${lockConnection.lock.id}"
            )
            return@withReentrantLock
        }

        try {
            val context = SyncContext(
                isAutoSync = isAutoSync,
                throwExceptions = throwExceptions
            )
            // A subject missing from the map runs every mapped subject that is in defaultsForLock,
            // in map order. An exception from one subject stops the rest, because the catch is
            // outside the loop.
            if (defaultSyncActions.keys.contains(subject)) {
                handleSync(
                    context,
                    subject,
                    action = defaultSyncActions[subject]!!)
            } else {
                defaultSyncActions.forEach { (subject, action) ->
                    if (SyncSubject.defaultsForLock.contains(subject)) {
                        handleSync(
                            context,
                            subject,
                            action = action)
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions rethrown by handleSync end here and are logged, so callers of
            // performSync, including requestSync, do not receive them through this path.
            Log.e(TAG, "Failed to perform sync for subject $subject on lock ${lockConnection.lock.id}: $e")
        } finally {
            // Runs after a failure too.
            connection.close()
        }
        }
    }

    /**
     * Returns false if not started. It snapshots the current children of supervisorJob and cancels
     * and joins each one under NonCancellable, so the cleanup finishes even if the caller is
     * cancelled. It then drops all pending and postponed requests.
     */
    override suspend fun stop(): Boolean {
        return startStopMutex.withLock {
            if (!started) {
                return@withLock false
            }
            started = false

            val children = supervisorJob.children.toList()

            withContext(NonCancellable) {
                children.forEach { it.cancelAndJoin() }
                evictAllSyncRequests()
            }


            true
        }
    }

    override fun observeSyncState(): StateFlow<SyncState> {
        return debouncedSyncStateFlow
    }

    /**
     * Records each subject with the current time, then waits up to 3000 ms for the daemon to be
     * started before running the subjects one after another with throwExceptions set. A stopped
     * daemon yields a Failure and leaves the timestamps pending. Otherwise the result is Success
     * even if some subjects failed, because those failures are caught and logged.
     */
    override suspend fun requestSync(subjects: Set<SyncSubject>): AuResult<Unit> {
        synchronized(pendingRequests) {
            subjects.forEach { subject ->
                pendingRequests[subject] = System.currentTimeMillis()
            }
        }

        // When started, processing will pick up the request
        val deferred = supervisorScope.async {
            startedFlow.awaitWithTimeoutOrNull(3000L) { it }
                ?: return@async AuResult.Failure(
                    DeviceSyncException("Sync daemon is stopped")
                )

            subjects.forEach {
                try {
                    performSync(
                        connection = lockConnection,
                        subject = it,
                        isAutoSync = false,
                        throwExceptions = true
                    )
                } catch (e: Throwable) {
                    Log.w(TAG, "Lock $lockId sync request failed: $subjects")
                }
            }
        }

        // On the running path the async block returns Unit from forEach, so only the stopped case
        // produces an AuResult.Failure.
        val result = deferred.await()
        if (result is AuResult.Failure) {
            return AuResult.Failure(result.error)
        }
        return AuResult.Success(Unit)
    }

    /**
     * Removes the subject from both the pending and the postponed collections; returns true only
     * if a pending request existed.
     */
    internal fun evictSyncRequest(subject: SyncSubject): Boolean {
        synchronized(suppressedAutoSyncs) {
            suppressedAutoSyncs.remove(subject)
        }
        return synchronized(pendingRequests) {
            pendingRequests.remove(subject)
        } != null
    }

    internal fun evictAllSyncRequests() {
        synchronized(suppressedAutoSyncs) {
            suppressedAutoSyncs.clear()
        }
        synchronized(pendingRequests) {
            pendingRequests.clear()
        }
    }

    private fun getSyncRequestTimestamp(subject: SyncSubject): Long? {
        return synchronized(pendingRequests) {
            pendingRequests[subject]
        }
    }

    internal fun hasSyncRequest(subject: SyncSubject): Boolean {
        return getSyncRequestTimestamp(subject) != null
    }

    /**
     * A suppressed auto-sync is recorded and skipped, with a log line only the first time the
     * subject is postponed. Otherwise the action runs under the subject lock. For top-level runs
     * it also takes syncMutex, evicts the pending request, publishes Running(subject) and restores
     * Idle afterwards even on failure. Exceptions are logged and rethrown.
     */
    private suspend fun handleSync(
        context: DeviceSyncContext,
        subject: SyncSubject,
        inner: Boolean = false,
        action: suspend () -> Unit
    ) {
        if (context.isAutoSync) {
            if (isSuppressed(subject)) {
                synchronized(suppressedAutoSyncs) {
                    if(suppressedAutoSyncs.add(subject)) {
                        Log.d(
                            TAG,
                            "$subject auto-sync has been postponed due to suppression @ ${context.lockId}"
                        )
                    }
                }
                return
            }
        }

        try {
            syncSubjectMutex.withReentrantLock(subject) {
                if (inner) {
                    // Nested syncs run within the outer sync's state
                    action()
                } else {
                    syncMutex.withReentrantLock {
                        // Evicting before the action starts means a request recorded while the
                        // action runs stays pending afterwards.
                        evictSyncRequest(subject)
                        syncStateFlow.value = SyncState.Running(subject)
                        try {
                            action()
                        } finally {
                            syncStateFlow.value = SyncState.Idle
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(
                TAG,
                "Error during sync of subject $subject: $e @ ${context.lockId}"
            )

            throw e
        }
    }

    /**
     * Context passed to sync actions: lockId applies !! to the base class id, and host is always
     * lockSyncHost.
     */
    private inner class SyncContext(
        override val isAutoSync: Boolean,
        override val throwExceptions: Boolean
    ) : DeviceSyncContext {
        override val lockId: String
            get() = this@LockSyncDaemon.lockId!!

        override val host: DeviceSyncHost
            get() = lockSyncHost
    }

    companion object {
        internal const val TAG = "LockSyncDaemon"

        /**
         * Passed to syncRTC as the acceptable drift in seconds.
         */
        private const val DEFAULT_ACCEPTABLE_TIME_DRIFT_SECS = 0

        /**
         * Upper bound on a single emitEvent call.
         */
        private val EMIT_EVENT_TIMEOUT = 10.seconds
    }
}
