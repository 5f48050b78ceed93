package com.tallevo.proto

import com.tallevo.ble2.exceptions.BluetoothMessagingException
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.StandardCharsets

/**
 * Reads the lock's replies on the firmware-update characteristics. A reply is the UTF-8 text of a
 * JSON object such as {"status":0} or, for GET_PROGRESS,
 * {"status","major","minor","patch","sent_bytes","part_crc"}.
 */
object JupiterOtaProtocol {

    @JvmStatic
    @Throws(BluetoothMessagingException::class)
    fun parseResponsePacket(command: String?, packet: ByteArray): JSONObject {
        val text = String(packet, StandardCharsets.UTF_8).trimEnd('\u0000')
        return try {
            JSONObject(text).apply { if (!has("command") && command != null) put("command", command) }
        } catch (e: JSONException) {
            throw BluetoothMessagingException("Malformed OTA reply to %s: %s", command, e.message)
        }
    }
}
