/*
 * Uploads the lock's stored event log to the server. uploadLockEvents asks the lock over the
 * connection how many events it holds, then checks that the device can send outbound traffic. It
 * then sends GetLockEvent that many times and posts each reply's "payload" object to the remote
 * repository under the lock's id. A failed count, no outbound network or a count under 1 ends the
 * call before any event is fetched.
 */
package com.tallevo.ble.connection.synchronizers

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.network.AuResult
import com.tallevo.util.network.AugustNetworkManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONObject

class LockLogSynchronizer(private val lockConnection: Connection) {
    private val mGson = Gson()
    suspend fun uploadLockEvents() {
        // Make sure there are events to upload
        val eventCountResponse = lockConnection.send(Command.GetNumLockEvents)
        if (eventCountResponse !is AuResult.Success) return
        val numLockEvents = eventCountResponse.value as Int
        Log.d("LockConnection", "uploadLockEvents:numLockEvents:$numLockEvents")
        // The network check comes after the count is read, so the lock is still queried even when
        // nothing can be uploaded.
        if (!AugustNetworkManager(August.applicationContext!!).activeNetworkDetails.canAcceptOutboundTraffic) {
            Log.w(TAG, "Cannot reach the server, cannot upload logs")
            return
        }
        val num = numLockEvents
        if (num < 1) return
        // Get and upload all the events 1 at a time
        for (i in 1..num) {
            Log.d("uploadLockEvents", "uploadLockEvents:sending:$i")
            val lockEventResponse = lockConnection.send(Command.GetLockEvent)
            // A failed event reply is skipped without logging, and the loop moves on to the next
            // send.
            if (lockEventResponse is AuResult.Success) {
                val response = lockEventResponse.value as JSONObject
                Log.d("uploadLockEvents", "uploadLockEvents:payload:$response")
                val lockEvent = response.getJSONObject("payload")
                // The org.json payload is turned into a Gson JsonObject through its string form,
                // because that is the type postLockEventData takes.
                August.remoteRepo
                    .postLockEventData(
                        lockConnection.lock.id,
                        mGson.fromJson(lockEvent.toString(), JsonObject::class.java)
                    )
            }
        }
    }

    companion object {
        private const val TAG = "LockLogSynchronizer"
    }
}
