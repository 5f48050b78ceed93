package com.tallevo.ble2.callbacks

/** Receives the text read from a characteristic. */
fun interface ReadCallback {
    fun onData(data: String?)
}
