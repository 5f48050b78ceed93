/*
 * Holds one keypad's identity, the lock and app it belongs to, its cypher and firmware, and its
 * battery reading as a raw integer plus optional interpreted text.
 */
package com.tallevo.model

import com.tallevo.model.data.keypad.Cypher
import org.joda.time.DateTime

data class Keypad(
    val id: String,
    val serialNumber: String,
    val lockId: String,
    val appBrand: String,
    val appId: String,
    val created: DateTime?,
    val updated: DateTime?,
    val cypher: Cypher?,
    val firmwareVersion: String,
    val interpretedBatteryLevel: String?,
    val rawBatteryLevel: Int
)
