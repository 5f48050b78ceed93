/*
 * Wraps AugustRESTApi calls so that HTTP errors, empty replies and I/O failures come back as
 * AuResult values instead of exceptions. Each wrapped method goes through the private call
 * function, which sorts the Response with ApiResponse.create. The private map function then
 * rewrites a Success value and passes a Failure through. Methods that need no body pass an empty
 * value to call, so a bodiless reply still counts as success. getDeviceCapabilities,
 * getDeviceCapabilitiesForUnity and updateTimeZone return the raw Response instead. The
 * secure-connection methods unwrap with getOrThrow and throw on failure.
 */
package com.tallevo.network

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.tallevo.ble.connection.TimeZoneOffsets
import com.tallevo.ble.connection.synchronizers.FirmwareUpdateInfoResponse
import com.tallevo.ble.connection.synchronizers.LockResetType
import com.tallevo.ble.supporting.OfflineKey
import com.tallevo.ble2.LockAction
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
import com.tallevo.model.data.lock.DeviceCalibrationImageUrl
import com.tallevo.network.model.AccessTokenParams
import com.tallevo.network.model.provisoning.AdvertisingLockIdsMatchResponse
import com.tallevo.util.Data
import com.tallevo.wifiProvisioning.models.BridgeModel
import com.tallevo.wifiProvisioning.models.CreateBridgeResponse
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Calls the lock cloud through [AugustRESTApi] and turns each reply into an [AuResult].
 */
class AugustRESTClient(private val api: AugustRESTApi) {

    /** The lock's packet that starts an online handshake, as hex text. */
    data class SecureConnectionPacket(val packet: String)

    /** The cloud's reading of the lock's handshake answer. */
    data class SecureConnectionResult(val lRand1: Long, val lRand2: Long, val slot: Long)

    /**
     * message is null when the reply lacks it or holds JSON null; see factoryReset.
     */
    data class FactoryResetResponse(val message: String?)

    /**
     * These getters call with no emptyValue, so a reply without a body is a Failure rather than a
     * Success.
     */
    suspend fun getCurrentUser(): AuResult<User> = call { api.getCurrentUser() }

    suspend fun getUser(id: String): AuResult<User> = call { api.getUser(id) }

    suspend fun getHouses(): AuResult<List<House>> = call { api.getHouses() }

    suspend fun getHouse(id: String): AuResult<House> = call { api.getHouse(id) }

    suspend fun getLocks(): AuResult<List<Lock>> = call { api.getLocks() }

    suspend fun getLock(id: String): AuResult<Lock> = call { api.getLock(id) }

    suspend fun updateLock(id: String, body: JsonObject): AuResult<Lock> = call { api.updateLock(id, body) }

    suspend fun getKeypad(id: String): AuResult<Keypad> = call { api.getKeypad(id) }

    suspend fun getKeypadCapabilities(id: String): AuResult<KeypadCapabilities> = call { api.getKeypadCapabilities(id) }

    /**
     * Returns the raw Response, so HTTP errors are not converted here. An I/O failure is thrown to
     * the caller instead of becoming a Failure.
     */
    suspend fun getDeviceCapabilities(
        deviceType: String,
        deviceID: String,
        serialNumber: String,
        udID: String,
    ): Response<DeviceCapabilitiesResponse> = api.getDeviceCapabilities(deviceType, deviceID, serialNumber, udID)

    suspend fun getDeviceCapabilitiesForUnity(
        deviceType: String,
        deviceID: String,
        productId: String,
        productTypeId: String,
    ): Response<DeviceCapabilitiesResponse> = api.getDeviceCapabilitiesForUnity(deviceType, deviceID, productId, productTypeId)

    suspend fun logLockOperation(lock: Lock, lockAction: LockAction): AuResult<Boolean> {
        // A lock without an id fails at once, and no network call is made.
        val lockId = lock.id ?: return AuResult.Failure(IllegalArgumentException("Lock id is null"))
        // The LockAction constant's name is sent as the action text.
        val body = JsonObject().apply { addProperty("action", lockAction.name) }
        // JsonObject() as emptyValue makes a bodiless success count as success. map then drops the
        // reply and yields true, so the result is Success(true) or a Failure, never
        // Success(false).
        return call(JsonObject()) { api.logLockOperation(lockId, body) }.map { true }
    }

    suspend fun postLockEventData(lockId: String, payload: JsonObject): AuResult<Boolean> =
        call(JsonObject()) { api.postLockEventData(lockId, payload) }.map { true }

    /**
     * Only the key's slot goes in the body, and action becomes part of the URL.
     */
    suspend fun putDidUpdateOfflineKeyAndWait(lockId: String, action: String, key: OfflineKey): AuResult<Boolean> {
        val body = JsonObject().apply { addProperty("slot", key.slot) }
        return call(JsonObject()) { api.putDidUpdateOfflineKey(lockId, action, body) }.map { true }
    }

    /** Asks the cloud for the packet that opens an online handshake; throws when it fails. */
    suspend fun beginSecureConnectionAndWait(lockId: String, rand1: Int, rand2: Int, intent: String): SecureConnectionPacket {
        val body = JsonObject().apply {
            addProperty("mRand1", rand1)
            addProperty("mRand2", rand2)
            addProperty("intent", intent)
        }
        // No emptyValue is given, so an empty reply becomes a Failure too. getOrThrow raises that
        // Failure as an exception.
        val reply = call { api.beginSecureConnection(lockId, body) }.getOrThrow()
        // A reply without a packet member throws on this line, because get returns null for a
        // missing member.
        return SecureConnectionPacket(reply.get("packet").asString)
    }

    /** Hands the lock's handshake answer to the cloud; throws when it fails. */
    suspend fun finalizeSecureConnectionAndWait(lockId: String, lockResponse: ByteArray): SecureConnectionResult {
        // The lock's raw bytes are sent as hex text under packet.
        val body = JsonObject().apply { addProperty("packet", Data.bytesToHex(lockResponse)) }
        val reply = call { api.finalizeSecureConnection(lockId, body) }.getOrThrow()
        // All three members must be present and numeric in the reply; otherwise this line throws.
        return SecureConnectionResult(reply.get("lRand1").asLong, reply.get("lRand2").asLong, reply.get("slot").asLong)
    }

    /**
     * Returns the raw Response, so callers must check isSuccessful and the body themselves.
     */
    suspend fun updateTimeZone(lockId: String, timeZoneId: String): Response<TimeZoneOffsets> =
        api.updateTimeZone(lockId, JsonObject().apply { addProperty("timezone", timeZoneId) })

    /**
     * No emptyValue is given, so an empty reply is a Failure. The reset type goes out as its value
     * text.
     */
    suspend fun factoryReset(lockId: String, resetType: LockResetType): AuResult<FactoryResetResponse> =
        call { api.factoryReset(lockId, JsonObject().apply { addProperty("type", resetType.value) }) }
            .map { FactoryResetResponse(it.get("message")?.takeIf { m -> !m.isJsonNull }?.asString) }

    suspend fun exchangeAccessToken(params: AccessTokenParams): AuResult<AccessTokenResponse> =
        call { api.exchangeAccessToken(params) }

    suspend fun advertisingLockIdsMatch(serialNumber: String, lockIds: List<String>): AuResult<AdvertisingLockIdsMatchResponse> {
        val body = JsonObject().apply {
            addProperty("serialNumber", serialNumber)
            // The ids go out as a JSON array in list order, and an empty list sends [].
            add("lockIds", JsonArray().apply { lockIds.forEach { add(it) } })
        }
        return call { api.advertisingLockIdsMatch(body) }
    }

    suspend fun addLockToHouse(params: AddLockToHouseParams): AuResult<LockInfoResponse> = call { api.addLockToHouse(params) }

    suspend fun getFirmwareUpdates(lockId: String, chipsetAndVersion: Map<String, String>): AuResult<FirmwareUpdateInfoResponse> =
        call { api.getFirmwareUpdates(lockId, chipsetAndVersion) }

    suspend fun getLockFirmwareBinary(lockId: String, chip: String, version: String): AuResult<ResponseBody> =
        call { api.getLockFirmwareBinary(lockId, chip, version) }

    suspend fun createBridge(
        mfgBridgeId: String,
        lockId: String,
        bridgeModel: BridgeModel,
        requestingClient: String,
    ): AuResult<CreateBridgeResponse> {
        val body = JsonObject().apply {
            addProperty("mfgBridgeID", mfgBridgeId)
            addProperty("lockID", lockId)
            // deviceModel is the BridgeModel constant's name.
            addProperty("deviceModel", bridgeModel.name)
            addProperty("requestingClient", requestingClient)
        }
        return call { api.createBridge(body) }
    }

    suspend fun getBridgeInfo(bridgeId: String): AuResult<Bridge> = call { api.getBridgeInfo(bridgeId) }

    /**
     * Unit as emptyValue makes a bodiless reply Success(Unit) rather than a Failure.
     */
    suspend fun disconnectBridge(bridgeId: String): AuResult<Unit> = call(Unit) { api.disconnectBridge(bridgeId) }

    suspend fun getCalibrationAssets(lockId: String): AuResult<DeviceCalibrationImageUrl> = call { api.getCalibrationAssets(lockId) }

    /**
     * A null type leaves the query parameter out of the URL.
     */
    internal suspend fun getCredentials(lockId: String, type: String?): AuResult<JsonObject> = call { api.getCredentials(lockId, type) }

    internal suspend fun generateCredential(lockId: String, body: JsonObject): AuResult<JsonObject> =
        call { api.generateCredential(lockId, body) }

    internal suspend fun createUnverifiedUserCredential(lockId: String, body: JsonObject): AuResult<JsonObject> =
        call { api.createUnverifiedUserCredential(lockId, body) }

    /**
     * JsonObject() as emptyValue lets a bodiless reply succeed with an empty object.
     */
    internal suspend fun setCredentialState(lockId: String, credentialId: String, stateCommand: String, body: JsonObject): AuResult<JsonObject> =
        call(JsonObject()) { api.setCredentialState(lockId, credentialId, stateCommand, body) }

    /**
     * Runs the request: a body is Success, an empty reply is Success([emptyValue]) when one is
     * given and Failure otherwise, and an HTTP error or I/O failure is Failure.
     */
    private suspend fun <T> call(emptyValue: T? = null, request: suspend () -> Response<T>): AuResult<T> {
        val response = try {
            // request() runs inside the try, so a network error it throws becomes a Failure
            // instead of escaping to the caller.
            ApiResponse.create(request())
        } catch (e: IOException) {
            ApiResponse.create<T>(e, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: RuntimeException) {
            // Any other runtime error thrown by the request also becomes a Failure.
            ApiResponse.create<T>(e, null)
        }
        return when (response) {
            is ApiSuccessResponse -> AuResult.Success(response.body)
            is ApiEmptyResponse -> if (emptyValue != null) AuResult.Success(emptyValue) else
                AuResult.Failure(IllegalStateException("Empty reply (HTTP ${response.code})"))
            is ApiErrorResponse -> AuResult.Failure(response.error)
        }
    }

    /**
     * Applies transform only to a Success. A Failure is rebuilt with the same error under the new
     * type, which works because Failure holds no value.
     */
    private inline fun <T, R> AuResult<T>.map(transform: (T) -> R): AuResult<R> = when (this) {
        is AuResult.Success -> AuResult.Success(transform(value))
        is AuResult.Failure -> AuResult.Failure(error)
    }
}
