/*
 * Forwards the two server steps of the online key handshake to the shared remote repository,
 * looking it up again on every call. The constructor is private, so getInstance hands out the only
 * instance. InterruptedException from the repository passes straight through.
 */
package com.tallevo.connection

import com.tallevo.August
import com.tallevo.ble2.AugustEncryption

/**
 * The cloud's part of the online key handshake, through [com.tallevo.data.RemoteDataRepo].
 */
class OnlineHandshakeCallbacks private constructor() : AugustEncryption.HttpInterface {

    @Throws(InterruptedException::class)
    override fun beginSecureConnection(lockId: String, rand1: Int, rand2: Int, intent: String): ByteArray =
        August.getRemoteRepo().beginSecureConnection(lockId, rand1, rand2, intent)

    @Throws(InterruptedException::class)
    override fun finalizeSecureConnectionAndWait(lockId: String, lockResponse: ByteArray): IntArray =
        August.getRemoteRepo().finalizeSecureConnectionAndWait(lockId, lockResponse)

    companion object {
        private val instance = OnlineHandshakeCallbacks()

        @JvmStatic
        fun getInstance(): OnlineHandshakeCallbacks = instance
    }
}
