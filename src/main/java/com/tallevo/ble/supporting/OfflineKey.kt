package com.tallevo.ble.supporting

/**
 * An offline (handshake) key of a lock: the key as hex text and the lock slot it lives in.
 */
data class OfflineKey(
    val key: String?,
    val slot: Int,
)
