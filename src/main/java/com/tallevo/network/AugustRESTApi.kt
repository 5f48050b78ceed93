/*
 * Declares the cloud's REST endpoints as Retrofit suspend functions. Each one returns the raw
 * Response, so the caller decides how to treat the status and the body. Path segments come from
 * @Path arguments and query strings from @Query or @QueryMap. Most write calls send a Gson
 * JsonObject built by the caller. AugustRESTClient wraps these calls into AuResult values, though
 * a few of its methods pass the Response straight through.
 */
package com.tallevo.network

import com.google.gson.JsonObject
import com.tallevo.ble.connection.TimeZoneOffsets
import com.tallevo.ble.connection.synchronizers.FirmwareUpdateInfoResponse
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
import com.tallevo.wifiProvisioning.models.CreateBridgeResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming

/**
 * The lock cloud's REST API, relative to the configured apiRoot.
 */
interface AugustRESTApi {

    @GET("users/me")
    suspend fun getCurrentUser(): Response<User>

    @GET("users/{userId}")
    suspend fun getUser(@Path("userId") userId: String): Response<User>

    @GET("users/houses/mine")
    suspend fun getHouses(): Response<List<House>>

    @GET("houses/{houseId}")
    suspend fun getHouse(@Path("houseId") houseId: String): Response<House>

    @GET("users/locks/mine")
    suspend fun getLocks(): Response<List<Lock>>

    @GET("locks/{lockId}")
    suspend fun getLock(@Path("lockId") lockId: String): Response<Lock>

    /**
     * Sends the caller's JsonObject as the body and decodes the reply as a Lock.
     */
    @PUT("locks/{lockId}")
    suspend fun updateLock(@Path("lockId") lockId: String, @Body body: JsonObject): Response<Lock>

    @GET("keypads/{keypadId}")
    suspend fun getKeypad(@Path("keypadId") keypadId: String): Response<Keypad>

    @GET("keypads/{keypadId}/capabilities")
    suspend fun getKeypadCapabilities(@Path("keypadId") keypadId: String): Response<KeypadCapabilities>

    /**
     * Both capability lookups use the same path and differ only in their query names. This one
     * identifies the device by serial number and udID.
     */
    @GET("devices/{deviceType}/capabilities")
    suspend fun getDeviceCapabilities(
        @Path("deviceType") deviceType: String,
        @Query("deviceID") deviceId: String,
        @Query("serialNumber") serialNumber: String,
        @Query("udID") udId: String,
    ): Response<DeviceCapabilitiesResponse>

    /**
     * Same endpoint as getDeviceCapabilities, but keyed by product id and product type id instead
     * of serial number and udID.
     */
    @GET("devices/{deviceType}/capabilities")
    suspend fun getDeviceCapabilitiesForUnity(
        @Path("deviceType") deviceType: String,
        @Query("deviceID") deviceId: String,
        @Query("productID") productId: String,
        @Query("productTypeID") productTypeId: String,
    ): Response<DeviceCapabilitiesResponse>

    @POST("locks/{lockId}/operations")
    suspend fun logLockOperation(@Path("lockId") lockId: String, @Body body: JsonObject): Response<JsonObject>

    @POST("locks/{lockId}/events")
    suspend fun postLockEventData(@Path("lockId") lockId: String, @Body body: JsonObject): Response<JsonObject>

    /**
     * The action is inserted as a path segment, so it picks the URL. The client puts only the
     * key's slot in the body.
     */
    @PUT("locks/{lockId}/offlinekeys/{action}")
    suspend fun putDidUpdateOfflineKey(
        @Path("lockId") lockId: String,
        @Path("action") action: String,
        @Body body: JsonObject,
    ): Response<JsonObject>

    /**
     * First half of the online handshake. It sends the caller's random values and returns a packet
     * for the lock. finalizeSecureConnection then carries the lock's answer back.
     */
    @POST("locks/{lockId}/secureConnection/begin")
    suspend fun beginSecureConnection(@Path("lockId") lockId: String, @Body body: JsonObject): Response<JsonObject>

    /**
     * Second half of the handshake. The body holds the lock's reply as hex, and the response holds
     * lRand1, lRand2 and slot.
     */
    @POST("locks/{lockId}/secureConnection/finalize")
    suspend fun finalizeSecureConnection(@Path("lockId") lockId: String, @Body body: JsonObject): Response<JsonObject>

    @PUT("locks/{lockId}/timezone")
    suspend fun updateTimeZone(@Path("lockId") lockId: String, @Body body: JsonObject): Response<TimeZoneOffsets>

    @POST("locks/{lockId}/factoryReset")
    suspend fun factoryReset(@Path("lockId") lockId: String, @Body body: JsonObject): Response<JsonObject>

    /**
     * The body is serialized from AccessTokenParams by the Retrofit converter rather than built as
     * a JsonObject.
     */
    @POST("locks/provisioning/accessToken")
    suspend fun exchangeAccessToken(@Body params: AccessTokenParams): Response<AccessTokenResponse>

    @POST("locks/provisioning/advertisingLockIdsMatch")
    suspend fun advertisingLockIdsMatch(@Body body: JsonObject): Response<AdvertisingLockIdsMatchResponse>

    @POST("houses/locks")
    suspend fun addLockToHouse(@Body params: AddLockToHouseParams): Response<LockInfoResponse>

    @GET("locks/{lockId}/firmware/updates")
    suspend fun getFirmwareUpdates(
        @Path("lockId") lockId: String,
        @QueryMap versions: Map<String, String>,
    ): Response<FirmwareUpdateInfoResponse>

    @Streaming
    @GET("locks/{lockId}/firmware/{chip}/{version}")
    suspend fun getLockFirmwareBinary(
        @Path("lockId") lockId: String,
        @Path("chip") chip: String,
        @Path("version") version: String,
    ): Response<ResponseBody>

    /**
     * The client fills this body with mfgBridgeID, lockID, deviceModel and requestingClient.
     */
    @POST("bridges")
    suspend fun createBridge(@Body body: JsonObject): Response<CreateBridgeResponse>

    @GET("bridges/{bridgeId}")
    suspend fun getBridgeInfo(@Path("bridgeId") bridgeId: String): Response<Bridge>

    /**
     * Response<Unit> has no body to decode, and the client turns an empty reply into
     * Success(Unit).
     */
    @DELETE("bridges/{bridgeId}")
    suspend fun disconnectBridge(@Path("bridgeId") bridgeId: String): Response<Unit>

    @GET("locks/{lockId}/calibration/assets")
    suspend fun getCalibrationAssets(@Path("lockId") lockId: String): Response<DeviceCalibrationImageUrl>

    /**
     * When type is null, Retrofit leaves the query parameter out of the URL.
     */
    @GET("locks/{lockId}/credentials")
    suspend fun getCredentials(@Path("lockId") lockId: String, @Query("type") type: String?): Response<JsonObject>

    @POST("locks/{lockId}/credentials")
    suspend fun generateCredential(@Path("lockId") lockId: String, @Body body: JsonObject): Response<JsonObject>

    @POST("locks/{lockId}/credentials/unverified")
    suspend fun createUnverifiedUserCredential(@Path("lockId") lockId: String, @Body body: JsonObject): Response<JsonObject>

    /**
     * stateCommand becomes the last path segment, so each state change has its own URL under the
     * credential.
     */
    @PUT("locks/{lockId}/credentials/{credentialId}/{stateCommand}")
    suspend fun setCredentialState(
        @Path("lockId") lockId: String,
        @Path("credentialId") credentialId: String,
        @Path("stateCommand") stateCommand: String,
        @Body body: JsonObject,
    ): Response<JsonObject>
}
