/*
 * Holds one bridge record, with its connected locks, status, firmware and timestamps, and builds
 * it from a Gson JSON object through the companion factory.
 */
package com.tallevo.model

import com.tallevo.model.data.bridge.BridgeLockConnection
import com.tallevo.model.data.bridge.BridgeStatus
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.joda.time.DateTime

data class Bridge(
    val id: String,
    val mfgBridgeId: String?,
    val deviceModel: String?,
    val isOperative: Boolean?,
    val firmwareVersion: String?,
    val supportsHyperBridge: Boolean?,
    val locks: List<BridgeLockConnection>?,
    val status: BridgeStatus?,
    val appId: String?,
    val wifiMacAddress: String?,
    val bridgeAuthenticationToken: String?,
    val createdAt: DateTime?,
    val updatedAt: DateTime?
) {
    companion object {
        /**
         * Makes a new Gson on each call and fills properties whose names match the JSON member
         * names; reference-typed properties with no matching member stay null.
         */
        fun fromJson(bridgeJSONObject: JsonObject): Bridge =
            Gson().fromJson(bridgeJSONObject, Bridge::class.java)
    }
}
