/*
 * Gson response body for a bridge lookup, mapping the JSON keys to Kotlin property names, such as
 * "_id" to id and "hyperBridge" to supportsHyperBridge.
 */
package com.tallevo.network.model.bridge

import com.google.gson.annotations.SerializedName

/**
 * Only id is declared non-nullable, and every other property is nullable, so callers must check
 * each one before use.
 */
data class GetBridgeResponseBody(
    @SerializedName("_id")
    val id: String,

    @SerializedName("mfgBridgeID")
    val manufacturerId: String?,

    @SerializedName("deviceModel")
    val deviceModel: String?,

    @SerializedName("operative")
    val operative: Boolean?,

    @SerializedName("firmwareVersion")
    val firmwareVersion: String?,

    @SerializedName("hyperBridge")
    val supportsHyperBridge: Boolean?,

    @SerializedName("locks")
    val locks: List<BasicLockConnectionInformation>?,

    @SerializedName("status")
    val status: BridgeStatus?,

    @SerializedName("appID")
    val appId: String?,

    @SerializedName("wifiMacAddress")
    val wifiMacAddress: String?,

    @SerializedName("bridgeAuthToken")
    val bridgeAuthenticationToken: String?,

    @SerializedName("createdAt")
    val createdAt: String?,

    @SerializedName("updatedAt")
    val updatedAt: String?
)
