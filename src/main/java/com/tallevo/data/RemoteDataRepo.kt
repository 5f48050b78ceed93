/*
 * Adapts the REST client to the Remote interface and returns AuResult values, running most client
 * calls on the IO dispatcher. houses() fetches house summaries, then loads each house through
 * house() at the same time. Each house loads its locks through lock() and merges lock users into
 * the house user list. locks() splits the user's locks into at most ten parallel jobs that add to
 * one shared synchronized list. A single house or lock that fails to load is dropped or logged,
 * and the overall call still succeeds. The secure-connection methods block the calling thread with
 * runBlocking.
 */
package com.tallevo.data

import com.tallevo.Log
import com.tallevo.ble.connection.TimeZoneOffsets
import com.tallevo.ble.connection.synchronizers.FirmwareUpdateInfoResponse
import com.tallevo.ble.connection.synchronizers.LockResetType
import com.tallevo.ble.supporting.OfflineKey
import com.tallevo.ble2.LockAction
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.model.Bridge
import com.tallevo.model.House
import com.tallevo.model.Keypad
import com.tallevo.model.Lock
import com.tallevo.model.User
import com.tallevo.model.data.AccessTokenResponse
import com.tallevo.model.data.AddLockToHouseParams
import com.tallevo.model.data.LockInfoResponse
import com.tallevo.model.data.capabilities.DeviceCapabilitiesResponse
import com.tallevo.model.data.capabilities.KeypadCapabilities
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.model.data.lock.DeviceCalibrationImageUrl
import com.tallevo.model.data.lock.LockCapabilitiesModel
import com.tallevo.network.AuResult
import com.tallevo.network.AugustRESTClient
import com.tallevo.network.getOrElse
import com.tallevo.network.model.AccessTokenParams
import com.tallevo.network.model.provisoning.AdvertisingLockIdsMatchResponse
import com.tallevo.util.Data
import com.tallevo.wifiProvisioning.models.BridgeModel
import com.tallevo.wifiProvisioning.models.CreateBridgeResponse
import com.google.gson.JsonObject
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

/**
 * The REST client is the only state a repo holds, so concurrent calls share nothing else.
 */
class RemoteDataRepo internal constructor(
    internal val client: AugustRESTClient,
) : Remote {

    internal companion object {
        internal const val TAG = "RemoteDataRepo"
    }

    override suspend fun currentUser(): AuResult<User> {
        Log.d(TAG, "Getting current user.")
        return withContext(Dispatchers.IO) {
            client.getCurrentUser()
        }
    }

    override suspend fun user(id: String): AuResult<User> {
        Log.d(TAG, "Getting user with ID: $id.")
        return withContext(Dispatchers.IO) {
            client.getUser(id)
        }
    }

    override suspend fun houses(): AuResult<List<House>> {
        Log.d(TAG, "Getting houses for current user.")
        return withContext(Dispatchers.IO) {
            val housesResult = client.getHouses()

            // A failed summary request is returned unchanged, and no detail requests are made.
            when (housesResult) {
                is AuResult.Failure -> {
                    Log.e(TAG, "Failed to retrieve houses from server.")
                    housesResult
                }
                is AuResult.Success -> {
                    Log.d(
                        TAG,
                        "Successfully retrieved ${housesResult.value.size} houses from server. Gathering more information from server for each house.",
                    )
                    // This is a plain list, so each add is locked because pmap runs each house()
                    // call in its own coroutine, possibly on different IO threads. Summaries with
                    // a null id, or whose house() call fails, are skipped. With 3 summaries and
                    // one failure, the result is a Success holding 2 houses, in completion order
                    // rather than server order.
                    val mappedHouses: MutableList<House> = mutableListOf()

                    housesResult.value.pmap { houseSummary ->
                        houseSummary.id?.let { houseId ->
                            val houseDetails = house(houseId)
                            if (houseDetails is AuResult.Success) {
                                synchronized(mappedHouses) {
                                    mappedHouses.add(houseDetails.value)
                                }
                            }
                        }
                    }

                    // This is still a Success when every detail call failed, in which case it
                    // holds an empty list.
                    AuResult.Success(mappedHouses)
                }
            }
        }
    }

    override suspend fun house(id: String): AuResult<House> {
        Log.d(TAG, "Getting house with ID: $id from server.")
        return withContext(Dispatchers.IO) {
            val houseResult = client.getHouse(id)

            when (houseResult) {
                is AuResult.Failure -> {
                    Log.e(TAG, "Failed to retrieve house with ID: $id from the server.")
                    houseResult
                }
                is AuResult.Success -> {
                    val house = houseResult.value

                    Log.d(
                        TAG,
                        "Successfully retrieved $house from server. Gathering more information from server for each lock.",
                    )
                    // The summary locks are replaced only if mapLocksToHouse succeeds. In the
                    // shown code it always does, so the house ends up with just the locks whose
                    // lock() call succeeded.
                    val locks = house.locks
                    if (locks != null) {
                        val populatedLocks = mapLocksToHouse(locks)
                        if (populatedLocks is AuResult.Success) {
                            Log.d(
                                TAG,
                                "Successfully gathered more information for each lock for $house.",
                            )
                            house.locks = populatedLocks.value
                        }
                    }

                    // house.locks is read again because the block above may have replaced it with
                    // the detailed locks, which carry their own users.
                    val populatedLocks = house.locks
                    if (populatedLocks != null) {
                        Log.d(TAG, "Mapping lock user information to house users.")
                        // The house users are replaced by the merged set, so the order the server
                        // returned them in is not kept.
                        house.users = mapLockUsersToHouse(populatedLocks, house.users)
                    }

                    AuResult.Success(house)
                }
            }
        }
    }

    /**
     * Uses the same fan-out as houses(): one lock() call per lock id, each appending under a lock
     * on the list. Ids that are null or fail are skipped, and a Success is always returned.
     */
    private suspend fun mapLocksToHouse(locks: List<Lock>) = withContext(Dispatchers.IO) {
        val mappedLocks: MutableList<Lock> = mutableListOf()
        locks.pmap { lockSummary ->
            lockSummary.id?.let { lockId ->
                val lockDetails = lock(lockId)
                if (lockDetails is AuResult.Success) {
                    synchronized(mappedLocks) {
                        mappedLocks.add(lockDetails.value)
                    }
                }
            }
        }

        AuResult.Success(mappedLocks)
    }

    /**
     * House users are keyed by id, then lock users overwrite entries with the same id, and users
     * with a null id are dropped. For example, house users A and B plus lock users B' and C give
     * A, B' and C, in HashMap order, which is unspecified. Null users and no locks give an empty
     * list.
     */
    private fun mapLockUsersToHouse(locks: List<Lock>, users: List<User>?): List<User> {
        Log.d(TAG, "Creating user map from house users.")
        val usersMap = HashMap<String, User>()

        users?.forEach { user ->
            user.id?.let { id -> usersMap[id] = user }
        }

        Log.d(TAG, "Replacing house users with lock users.")
        for (lock in locks) {
            lock.users?.forEach { user ->
                user.id?.let { id -> usersMap[id] = user }
            }
        }
        Log.d(TAG, "Successfully mapped lock users to house users.")

        return usersMap.values.toList()
    }

    override suspend fun locks(appendCredentials: Boolean?): AuResult<List<Lock>> {
        // A synchronized list is needed because several async jobs add to it at the same time.
        val locksList: MutableList<Lock> = Collections.synchronizedList(mutableListOf<Lock>())

        return withContext(Dispatchers.IO) {
            Log.d(TAG, "Retrieving locks from server for current user.")
            val userLocksResult = client.getLocks()

            // When getOrElse yields null for the lock list, no jobs start and an empty list is
            // still returned as a Success.
            userLocksResult.getOrElse()?.let { userLocks ->
                // Split into at most ten parallel jobs; fewer than ten locks get one job per lock
                val chunkSize = if (userLocks.size < 10) 1 else (userLocks.size + 9) / 10

                // With 7 locks the chunk size is 1, giving 7 jobs. With 25 locks it is (25+9)/10 =
                // 3, giving 9 chunks, the last holding one lock. With 100 locks it is 10, giving
                // 10 jobs.
                userLocks
                    .chunked(chunkSize)
                    .map { chunk ->
                        async(Dispatchers.Default) {
                            loadLocks(
                                chunk,
                                locksList,
                                appendCredentials,
                            )
                        }
                    }
                    .awaitAll()
            }

            // The list is in the order the jobs finished adding, not the order of the user's
            // locks.
            AuResult.Success(locksList)
        }
    }

    /**
     * Loads each lock in turn. When appendCredentials is exactly false it calls client.getLock
     * directly; when it is true or null it goes through lock(). A null lock id makes !! throw,
     * which cancels the sibling jobs and propagates out of locks(). A lock that does not load is
     * only logged.
     */
    internal suspend fun loadLocks(chunk: List<Lock>, locksList: MutableList<Lock>, appendCredentials: Boolean?) {
        for (lock in chunk) {
            val lockResult = if (appendCredentials == false) {
                client.getLock(lock.id!!).getOrElse()

            } else {
                lock(lock.id!!).getOrElse()
            }

            if (lockResult != null) {
                locksList.add(lockResult)
            } else {
                Log.w(TAG, "Unable to load lock '${lock.id}'")
            }
        }
    }

    /**
     * Used as the single detailed-lock fetch by house(), locks(), and the capability lookups. The
     * work is delegated to fetchLock with this repo on the IO dispatcher.
     */
    override suspend fun lock(id: String): AuResult<Lock> = withContext(Dispatchers.IO) {
        fetchLock(this@RemoteDataRepo, id)
    }

    override suspend fun updateLock(id: String, body: JsonObject) = withContext(
        Dispatchers
            .IO,
    ) {
        // The three-argument call resolves to a different updateLock that takes the repo, not back
        // to this override, so there is no recursion.
        updateLock(this@RemoteDataRepo, id, body)
    }

    /**
     * Returns at most one keypad, the lock's connected one. When there is no connected keypad or
     * the request fails, it returns an empty list rather than a Failure. It does not switch
     * dispatchers.
     */
    override suspend fun keypadsForLock(lock: Lock): List<Keypad> {
        val keypadId = lock.connectedKeypad?.id

        if (keypadId != null) {
            when (val keypad = client.getKeypad(keypadId)) {
                is AuResult.Success -> {
                    Log.i(TAG, "keypad found for lock '${lock.id}'")
                    return listOf(keypad.value)
                }

                is AuResult.Failure -> {
                    Log.w(TAG, "Failed to get keypad for lock '${lock.id}'", keypad.error)
                    return listOf()
                }
            }
        }

        Log.w(TAG, "No keypad available for lock '${lock.id}'")
        return listOf()
    }

    override suspend fun capabilities(keypad: Keypad): AuResult<KeypadCapabilities> =
        client.getKeypadCapabilities(keypad.id)

    override suspend fun updateCapabilitiesWithHostLockInfo(
        lock: Lock,
    ): AuResult<LockCapabilitiesResponse> {
        if (lock.id == null) {
            return AuResult.Failure(
                AugustInternalOperationException(
                    AugustInternalOperationException.InternalOperationErrorCode
                        .SETTING_VALUE_IS_NULL, "Lock Id is null",
                ),
            )
        }
        val lockId: String = lock.id!!
        // The lock is fetched again so hostLockInfo comes from the server rather than from the
        // passed object.
        val lockResult = lock(lockId)
        val hostLockInfo = when (lockResult) {
            is AuResult.Success -> lockResult.value.hostLockInfo
            is AuResult.Failure -> {
                return AuResult.Failure(
                    AugustInternalOperationException(
                        AugustInternalOperationException.InternalOperationErrorCode
                            .API_FAILURE,
                        "Unable to retrieve Lock due to ${lockResult.error}",
                        lockResult.error,
                    ),
                )
            }
        }

        hostLockInfo?.let { lockInfo ->
            val capabilityResponse = client.getDeviceCapabilitiesForUnity(
                "lock",
                lockId,
                productId = lockInfo.productId.toString(),
                productTypeId = lockInfo.productTypeId.toString(),
            )
            // Retrofit-style response: success requires an HTTP success, a non-null body, and a
            // non-null lock section inside it. Otherwise an API_FAILURE is returned.
            return if (capabilityResponse.isSuccessful && capabilityResponse.body() != null) {
                capabilityResponse.body()?.lock?.let {
                    AuResult.Success(it)
                } ?: AuResult.Failure(
                    AugustInternalOperationException(
                        AugustInternalOperationException.InternalOperationErrorCode
                            .API_FAILURE,
                        "lockCapabilitiesResponse is null for Lock ${lock.id}",
                        Throwable("LockCapabilitiesResponse is null for Lock ${lock.id}"),
                    ),
                )
            } else {
                // The message embeds the error body object's toString, not its parsed content.
                AuResult.Failure(
                    AugustInternalOperationException(
                        AugustInternalOperationException.InternalOperationErrorCode
                            .API_FAILURE,
                        "Unable to retrieve capabilities due to ${capabilityResponse.errorBody()}",
                    ),
                )
            }
        }
        // Reached only when the fetched lock has no hostLockInfo, because the let block above
        // always returns.
        return AuResult.Failure(
            AugustInternalOperationException(
                AugustInternalOperationException.InternalOperationErrorCode
                    .API_FAILURE,
                "Unable to retrieve capabilities lock hostLockInfo is false",
            ),
        )
    }

    override suspend fun logLockOperation(
        lock: Lock,
        lockAction: LockAction,
    ) = withContext(Dispatchers.IO) {
        client.logLockOperation(lock, lockAction)
    }

    /**
     * Blocks the calling thread until the server replies, then turns the hex packet string into
     * bytes. InterruptedException is declared so Java callers can catch it.
     */
    @Throws(InterruptedException::class)
    override fun beginSecureConnection(
        lockID: String,
        mRand1: Int,
        mRand2: Int,
        intent: String,
    ): ByteArray {
        return runBlocking(Dispatchers.IO) {
            Data.hexToBytes(client.beginSecureConnectionAndWait(lockID, mRand1, mRand2, intent).packet)
        }
    }

    /**
     * runBlocking has no dispatcher here, so the request runs on the calling thread. Callers read
     * the result by position: lRand1, lRand2, then slot.
     */
    @Throws(InterruptedException::class)
    override fun finalizeSecureConnectionAndWait(
        lockID: String,
        bluetoothResponse: ByteArray,
    ): IntArray = runBlocking {
        val response = client.finalizeSecureConnectionAndWait(lockID, bluetoothResponse)

        intArrayOf(
            response.lRand1.toInt(),
            response.lRand2.toInt(),
            response.slot.toInt(),
        )
    }

    suspend fun updateTimeZone(lockID: String, timeZoneID: String): AuResult<TimeZoneOffsets> =
        withContext(Dispatchers.IO) {
            val response = client.updateTimeZone(lockID, timeZoneID)

            // Any unsuccessful or empty response collapses into one generic Error, dropping the
            // HTTP status.
            if (response.isSuccessful && response.body() != null) {
                AuResult.Success(response.body()!!)
            } else {
                AuResult.Failure(Error("Unable to update timezone"))
            }
        }

    /**
     * The defaults are the literal string "null" passed to the client, not Kotlin null, so omitted
     * identifiers still reach the request as that text.
     */
    suspend fun getDeviceCapabilities(
        deviceType: String,
        deviceID: String = "null",
        serialNumber: String = "null",
        udID: String = "null",
    ): AuResult<DeviceCapabilitiesResponse> = withContext(Dispatchers.IO) {
        val response =
            client.getDeviceCapabilities(deviceType, deviceID, serialNumber, udID)

        if (response.isSuccessful && response.body() != null) {
            AuResult.Success(response.body()!!)
        } else {
            AuResult.Failure(Error("Unable to retrieve capabilities"))
        }
    }

    /**
     * Fetches the lock, looks up capabilities by its serial number, and pairs both in a
     * LockCapabilitiesModel. A failed fetch, a missing serial, or failed capabilities each give a
     * Failure.
     */
    suspend fun getLockCapabilitiesFromLockId(lockID: String): AuResult<LockCapabilitiesModel> {
        val lockResult = lock(lockID)
        val lock = when (lockResult) {
            is AuResult.Success -> lockResult.value
            is AuResult.Failure -> {
                return AuResult.Failure(
                    AugustInternalOperationException(
                        AugustInternalOperationException.InternalOperationErrorCode
                            .API_FAILURE,
                        lockResult.error.toString(),
                        lockResult.error,
                    ),
                )
            }
        }
        val lockSerialNumber = lock.serial
        if (lockSerialNumber != null) {
            val lockCapabilities = getLockCapabilitiesForSerialNumber(lockSerialNumber)
            return when (lockCapabilities) {
                is AuResult.Success -> AuResult.Success(LockCapabilitiesModel(lock, lockCapabilities.value))
                is AuResult.Failure -> {
                    AuResult.Failure(
                        AugustInternalOperationException(
                            AugustInternalOperationException.InternalOperationErrorCode
                                .API_FAILURE,
                            lockCapabilities.error.toString() +
                                "for Lock ${lock.id}",
                            lockCapabilities.error,
                        ),
                    )
                }
            }
        } else {
            return AuResult.Failure(
                AugustInternalOperationException(
                    AugustInternalOperationException.InternalOperationErrorCode
                        .SETTING_VALUE_IS_NULL,
                    "Lock Serial number is null" +
                        "for Lock ${lock.id}",
                ),
            )
        }
    }

    suspend fun getLockCapabilitiesForSerialNumber(
        lockSerialNumber: String,
    ): AuResult<LockCapabilitiesResponse> {
        // Only the serial number is given, so deviceID and udID go out as "null". A response with
        // no lock section becomes a Failure.
        return when (val deviceCapabilities = getDeviceCapabilities("lock", serialNumber = lockSerialNumber)) {
            is AuResult.Success -> {
                deviceCapabilities.value.lock?.let {
                    AuResult.Success(it)
                } ?: AuResult.Failure(Error("EmptyResponse for Device Capabilities"))
            }

            is AuResult.Failure -> {
                AuResult.Failure(deviceCapabilities.error)
            }
        }
    }

    /**
     * Like the other thin wrappers here, this only moves the client call onto IO and returns its
     * result unchanged.
     */
    internal suspend fun putDidUpdateOfflineKeyAndWait(lockID: String, action: String, key: OfflineKey): AuResult<Boolean> {
        return withContext(Dispatchers.IO) {
            client.putDidUpdateOfflineKeyAndWait(lockID, action, key)
        }
    }
    internal suspend fun postLockEventData(id: String, payload: JsonObject): AuResult<Boolean> {
        return withContext(Dispatchers.IO) {
            client.postLockEventData(id, payload)
        }
    }

    /**
     * Runs on the caller's dispatcher. It gives Success(true) only when the message equals
     * "success" exactly and case-sensitively, and Success(false) for any other message. The
     * client's failure cause is replaced by a generic Error.
     */
    internal suspend fun factoryResetLock(lockID: String, resetType: LockResetType): AuResult<Boolean> {
        val factoryResetResponse = client.factoryReset(lockID, resetType)

        return if (factoryResetResponse is AuResult.Success) {
            AuResult.Success(factoryResetResponse.value.message.equals("success"))
        } else {
            AuResult.Failure(Error("Error sending factory reset"))
        }
    }
    /**
     * This and the wrappers below pass the client's AuResult through as is, without switching
     * dispatchers.
     */
    internal suspend fun exchangeAccessToken(serialNumber: String, authKey: String): AuResult<AccessTokenResponse> {
        return client.exchangeAccessToken(AccessTokenParams(serialNumber, authKey))
    }
    internal suspend fun advertisingLockIdsMatch(
        serialNumber: String,
        lockIds: List<String>,
    ): AuResult<AdvertisingLockIdsMatchResponse> {
        return client.advertisingLockIdsMatch(serialNumber, lockIds)
    }
    internal suspend fun addLockToHouse(
        addLockToHouseParams: AddLockToHouseParams,
    ): AuResult<LockInfoResponse> {
        return client.addLockToHouse(addLockToHouseParams)
    }
    /**
     * Unlike keypadsForLock, a failed keypad lookup comes back as the client's Failure instead of
     * an empty list.
     */
    suspend fun getKeypad(keypadId: String): AuResult<Keypad> {
        return client.getKeypad(keypadId)
    }

    suspend fun getKeypadCapabilities(
        keypadId: String,
    ): AuResult<KeypadCapabilities> {
        return client.getKeypadCapabilities(keypadId)
    }
    suspend fun checkForFirmwareUpdates(
        lockID: String,
        chipsetAndVersion: Map<String, String>,
    ): AuResult<FirmwareUpdateInfoResponse> {
        return client.getFirmwareUpdates(lockID, chipsetAndVersion)
    }
    suspend fun getLockFirmwareBinary(
        lockId: String,
        chipset: String,
        updateVersion: String,
    ): AuResult<ResponseBody> {
        return client.getLockFirmwareBinary(lockId, chipset, updateVersion)
    }
    suspend fun createBridge(
        mfgBridgeId: String,
        lockID: String,
        bridgeModel: BridgeModel,
        requestingClient: String,
    ): AuResult<CreateBridgeResponse> {
        return client.createBridge(
            mfgBridgeId,
            lockID,
            bridgeModel,
            requestingClient,
        )
    }
    suspend fun getBridgeInfo(
        bridgeId: String,
    ): AuResult<Bridge> {
        return client.getBridgeInfo(bridgeId)
    }
    suspend fun disconnectBridge(bridgeId: String): AuResult<Unit> {
        return client.disconnectBridge(bridgeId)
    }
    suspend fun getCalibrationAssets(lockID: String): AuResult<DeviceCalibrationImageUrl> {
        return client.getCalibrationAssets(lockID)
    }
    /**
     * Starts one async per element in the caller's context and waits for all of them, returning
     * results in input order. Because this runs inside coroutineScope, any exception cancels the
     * remaining calls and is rethrown. Callers here ignore the returned list.
     */
    private suspend fun <A, B> Iterable<A>.pmap(f: suspend (A) -> B): List<B> = coroutineScope {
        map { async { f(it) } }.awaitAll()
    }
}
