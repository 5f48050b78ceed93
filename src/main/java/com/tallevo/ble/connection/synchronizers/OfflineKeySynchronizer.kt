/*
 * Brings the handshake keys stored on a lock in line with the server's offline key lists.
 * updateOfflineKeys loads the lock record from the remote repository and reads its created and
 * deleted keys. It deletes each deleted key's slot on the lock over the connection and reports
 * each success to the server. It then writes the created keys only if no deletion is left pending.
 * Each key is handled inside its own try block, so one failure does not stop the rest of the keys.
 */
package com.tallevo.ble.connection.synchronizers

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.ble.supporting.OfflineKey
import com.tallevo.model.Lock
import com.tallevo.network.AuResult
import com.tallevo.network.getOrThrow
import com.tallevo.util.Data

class OfflineKeySynchronizer(private val lockConnection: Connection) {
    /**
     * Deletes the pending deleted keys from the lock, then writes the created
     * keys only once every pending deletion has been synced.
     */
    suspend fun updateOfflineKeys() {
        Log.d("LockConnection", "updateOfflineKeys")
        // A lock with no id returns before any network or lock traffic.
        val lockId = lockConnection.lock.id ?: return
        val lockResource: AuResult<Lock> = August.remoteRepo.lock(lockId)
        // Any non-Success result ends the sync, but only Failure is logged.
        if (lockResource !is AuResult.Success) {
            if (lockResource is AuResult.Failure) {
                Log.e("OfflineKeySynchronizer", "Failed to retrieve lock")
            }
            return
        }
        val lock = lockResource.value

        val offlineKeys = lock.offlineKeys
        val createdKeys = offlineKeys?.created ?: emptyList()

        // The list is copied into a mutable list so that synced deletions can be removed from it.
        // A missing list counts as empty, which lets the writes go ahead.
        val deletedKeyPendingDeleteList = offlineKeys?.deleted?.toMutableList() ?: mutableListOf()

        // Synchronize with lock
        Log.d("LockConnection", "deleted:${deletedKeyPendingDeleteList.size} created:${createdKeys.size}")

        // Delete the handshake keys
        val iterator = deletedKeyPendingDeleteList.iterator()
        while (iterator.hasNext()) {
            val deletedKey = iterator.next()
            // A failed deletion leaves the key pending, which blocks writing the created keys below.
            try {
                // getOrThrow turns a failed send into an exception. The server is told "deleted"
                // only after the lock confirms, and a failing report also leaves the key pending.
                lockConnection.send(Command.DeleteHandshakeKey(deletedKey.slot)).getOrThrow()
                August.remoteRepo.putDidUpdateOfflineKeyAndWait(lockId, "deleted", deletedKey)
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                iterator.remove()
            } catch (ex: Exception) {
                Log.d("LockConnection", "Skipping handshake sync delete for slot ${deletedKey.slot}: ${ex.message}")
            }
        }
        // For example, with two pending deletions where one fails, one key remains, so none of the
        // created keys are written.
        if (deletedKeyPendingDeleteList.isEmpty()) {
            writeCreatedKeysToLock(createdKeys, lockId)
        } else {
            Log.d("LockConnection", "Skipping handshake sync write: pending delete keys have not yet been synced.")
        }
    }

    /**
     * Writes each key's hex-decoded bytes to its slot and then reports "loaded" to the server. A
     * failure is logged and the next key is still tried.
     */
    private suspend fun writeCreatedKeysToLock(offlineKeyPendingWriteList: List<OfflineKey>, lockId: String) {
        for (offlineKey in offlineKeyPendingWriteList) {
            val keyData = Data.hexToBytes(offlineKey.key)
            try {
                // Write the new keys
                lockConnection.send(Command.WriteHandshakeKey(keyData, offlineKey.slot)).getOrThrow()
                August.remoteRepo.putDidUpdateOfflineKeyAndWait(lockId, "loaded", offlineKey)
            } catch (ex: Exception) {
                Log.d("LockConnection", "Skipping handshake sync write: ${ex.message}")
            }
        }
    }
}
