package com.tallevo.ble2

import android.bluetooth.BluetoothManager
import com.tallevo.August

/**
 * Reports whether the device's Bluetooth is switched on.
 */
class AugustBleManagerV2 private constructor() {

    /** True when Bluetooth is on, false when off, null when the device has no Bluetooth or the SDK has no context. */
    val on: Boolean?
        get() {
            val context = August.applicationContext ?: return null
            val manager = context.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as? BluetoothManager
            return manager?.adapter?.isEnabled
        }

    companion object {
        private val instance = AugustBleManagerV2()

        @JvmStatic
        fun getInstance(): AugustBleManagerV2 = instance
    }
}
