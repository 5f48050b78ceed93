package com.tallevo.ble2

import com.tallevo.ble.ScanFinishedCallback

/**
 * What a scan looks for, and who hears its result.
 */
sealed class ScanOptions(val callback: ScanFinishedCallback) {
    class AllLocks(callback: ScanFinishedCallback) : ScanOptions(callback)
}
