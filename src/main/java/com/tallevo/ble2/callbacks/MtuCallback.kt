package com.tallevo.ble2.callbacks

/** Receives the MTU the device agreed to. */
fun interface MtuCallback {
    fun onMtu(mtu: Int)
}
