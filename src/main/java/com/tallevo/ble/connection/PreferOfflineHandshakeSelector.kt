/*
 * Chooses the PreferOffline handshake type for every lock, whatever lockId is given.
 */
package com.tallevo.ble.connection

import com.tallevo.ble2.AugustEncryption

class PreferOfflineHandshakeSelector : AugustEncryption.HandshakeSelector {
    override fun getHandshakeStrategy(lockId: String) = AugustEncryption.HandshakeType.PreferOffline
}
