package com.tallevo.ble

/**
 * A lock seen while scanning, with the signal strength it was seen at.
 */
data class AugustScanResult(val lockId: String, val rssi: Int)
