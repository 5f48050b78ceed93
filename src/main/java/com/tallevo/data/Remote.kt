/*
 * Declares the cloud operations the SDK uses. The suspend members cover users, houses, locks,
 * keypads and capabilities, and most of them return AuResult, so failures come back as values. The
 * two handshake steps are plain calls instead.
 */
package com.tallevo.data

import com.google.gson.JsonObject
import com.tallevo.ble2.LockAction
import com.tallevo.model.House
import com.tallevo.model.Keypad
import com.tallevo.model.Lock
import com.tallevo.model.User
import com.tallevo.model.data.capabilities.KeypadCapabilities
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.network.AuResult

/**
 * The cloud data the SDK reads and changes.
 */
interface Remote {
    suspend fun currentUser(): AuResult<User>
    suspend fun user(id: String): AuResult<User>
    suspend fun houses(): AuResult<List<House>>
    suspend fun house(id: String): AuResult<House>
    suspend fun locks(appendCredentials: Boolean?): AuResult<List<Lock>>
    suspend fun lock(id: String): AuResult<Lock>
    suspend fun updateLock(id: String, body: JsonObject): AuResult<Lock>
    suspend fun keypadsForLock(lock: Lock): List<Keypad>
    suspend fun capabilities(keypad: Keypad): AuResult<KeypadCapabilities>
    suspend fun updateCapabilitiesWithHostLockInfo(lock: Lock): AuResult<LockCapabilitiesResponse>
    suspend fun logLockOperation(lock: Lock, lockAction: LockAction): AuResult<Boolean>

    /**
     * Unlike the suspend members, the two handshake steps block the calling thread and declare
     * InterruptedException. The second step takes the lock's Bluetooth reply as bytes and returns
     * ints.
     */
    @Throws(InterruptedException::class)
    fun beginSecureConnection(lockID: String, mRand1: Int, mRand2: Int, intent: String): ByteArray

    @Throws(InterruptedException::class)
    fun finalizeSecureConnectionAndWait(lockID: String, bluetoothResponse: ByteArray): IntArray
}
