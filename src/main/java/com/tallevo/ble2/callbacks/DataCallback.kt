package com.tallevo.ble2.callbacks

import com.tallevo.ble2.ServiceUUID

/**
 * Receives the bytes a lock sends on its notifying characteristics.
 */
interface DataCallback {
    fun onReadDate(servicePair: ServiceUUID.ServicePair, data: ByteArray?)
    fun onSecurityReadDate(servicePair: ServiceUUID.ServicePair, data: ByteArray?)
    fun onOtaComm(servicePair: ServiceUUID.ServicePair, data: ByteArray?)
    fun onOtaData(servicePair: ServiceUUID.ServicePair, data: ByteArray?)
}
