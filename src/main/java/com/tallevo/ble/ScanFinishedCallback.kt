/*
 * Delivers the locks a scan found, each with its RSSI, or the scan's failure.
 */
package com.tallevo.ble

import com.tallevo.network.AuResult

interface ScanFinishedCallback {
    fun onScanFinished(result: AuResult<Set<AugustScanResult>>)
}
