package com.tallevo.ble2.callbacks

/** Told when a characteristic write has gone out. */
fun interface WriteCallback {
    fun onSent()
}
