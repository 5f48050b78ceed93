package com.tallevo.ble.connection

/**
 * The handshake selector the library uses: offline keys first.
 */
internal val HandshakeSelector = PreferOfflineHandshakeSelector()
