/*
 * Turns the connection callback from AugustBluetoothManager into a single AuResult for a suspended
 * coroutine. An error fails with the error's name and first queues the matching offline key on the
 * LockConnection. A connection is stored on the LockConnection as its bleAgent and then returned.
 */
package com.tallevo.ble.connection

import com.tallevo.Log
import com.tallevo.ble2.AugustBluetoothAgent
import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.ble2.LockInfo
import com.tallevo.network.AuResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class AgentConnectionCallback(
    private val lockInfo: LockInfo,
    private val lockConnection: LockConnection,
    private val cont: CancellableContinuation<AuResult<AugustBluetoothAgent>>,
) : AugustBluetoothManager.GetConnectionCallback {

    override fun onGetConnectionFinished(
        connection: AugustBluetoothManager.GenericBluetoothConnection?,
        e: AugustBluetoothManager.GetConnectionError?,
    ) {
        if (e != null) {
            Log.e("LockConnection", "Failed to get ble connection")
            Log.e("LockConnection", e.name)
            val handshakeKey = lockInfo.handshakeKeyIndex
            // The offline key used for the failed handshake is queued for deletion
            val offlineKey = lockConnection.lock.offlineKeys?.loaded?.find {
                // Slot 0 is never queued. With handshakeKeyIndex 3 and loaded slots 0 and 3, only
                // the slot 3 key is added, and an index of 0 adds nothing. If offlineKeys or
                // loaded is null, offlineKey stays null.
                it.slot == handshakeKey && it.slot != 0
            }
            when {
                offlineKey != null -> {
                    lockConnection.invalidKeysList.add(offlineKey)
                    Log.d("LockConnection", "Marking the bad key at slot ${offlineKey.slot} for deletion")
                }
            }
            cont.resume(AuResult.Failure(Exception(e.name)))
        } else {
            Log.d("LockConnection", "Successfully got ble connection")
            // A call with no error must carry an AugustBluetoothAgent, because the cast throws for
            // a null or any other connection type.
            val bleAgent = connection as AugustBluetoothAgent
            // This is set before resuming, so the resumed coroutine already finds the agent on the
            // LockConnection.
            lockConnection.bleAgent = bleAgent
            cont.resume(AuResult.Success(bleAgent))
        }
    }
}
