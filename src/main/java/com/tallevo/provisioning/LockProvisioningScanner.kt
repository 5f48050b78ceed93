/*
 * Finds nearby locks over Bluetooth for provisioning and turns the scan into a result the setup
 * flow can act on. Every path starts with scanAllNearbyDevices, which wraps the callback-based
 * Bluetooth scan in a suspending call. The plain path returns the scanned lock ids. The
 * serial-number path also asks the remote repository whether that serial matches one of the
 * advertised ids, then maps the server's matched, registered and owner flags to success or a
 * specific error code.
 */
package com.tallevo.provisioning

import android.util.Log

import com.tallevo.August
import com.tallevo.ble.AugustScanResult
import com.tallevo.ble.ScanFinishedCallback
import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.ble2.ScanOptions
import com.tallevo.network.AuResult
import com.tallevo.network.model.provisoning.AdvertisingLockIdsMatchResponse

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class LockProvisioningScanner {
    private val TAG = this::class.java.simpleName

    /**
     * A non-null serial number goes through the server-matching path; a null one goes straight to
     * a plain nearby scan.
     */
    internal suspend fun scanForDevice(serialNumber: String? = null): ProvisioningScannerResult =
        serialNumber?.let {
            scanForDeviceBySerialNum(serialNumber)
                ?: scanForNearbyAvailableDevice()
        } ?: scanForNearbyAvailableDevice()

    internal suspend fun scanForDeviceRssiMap(): ProvisioningScannerWithRssiResult =
        scanAllNearbyDevices().let { scanResults ->
            when(scanResults) {
                is AuResult.Success -> {
                    val result = mutableMapOf<String, Int>()
                    // A lock id seen more than once keeps the rssi of the last entry in the set's
                    // iteration order.
                    scanResults.value.forEach { result[it.lockId] = it.rssi }
                    ProvisioningScannerWithRssiResult.Success(result)
                }
                is AuResult.Failure -> {
                    Log.e(TAG, "Error Scanning For NearbyDevices Due to ${scanResults.error}")
                    ProvisioningScannerWithRssiResult.Failure(ProvisionScannerErrorCode.NO_DEVICES_FOUND)
                }
            }
        }


    /*
     * Scan For Nearby Devices, if empty return error.
     * if there are locks return it
     */
    private suspend fun scanForNearbyAvailableDevice(): ProvisioningScannerResult =
        scanAllNearbyDevices().let { scannedDevices ->
            when(scannedDevices) {
                is AuResult.Success -> {
                    Log.i(TAG, "scan all nearby devices successfully, found ${scannedDevices.value.size} locks")
                    val nearbyLockIds = scannedDevices.value.map { it.lockId }
                    // A successful scan with no locks gets the same NO_DEVICES_FOUND code as a
                    // failed scan, so callers cannot tell the two apart.
                    if(nearbyLockIds.isEmpty()) ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.NO_DEVICES_FOUND)
                    else ProvisioningScannerResult.Success(nearbyLockIds)
                }
                is AuResult.Failure -> ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.NO_DEVICES_FOUND)
            }
        }

    /**
     * The server is asked only when the scan found at least one lock. Otherwise, the result is
     * NO_DEVICES_FOUND and no request is made.
     */
    private suspend fun scanForDeviceBySerialNum(serialNumber: String): ProvisioningScannerResult? =
        scanForNearbyAvailableDevice().let { scanResult ->
            when(scanResult) {
                is ProvisioningScannerResult.Success -> ProvisioningScannerResult.Success(scanResult.availableLockIds)
                is ProvisioningScannerResult.Failure -> ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.NO_DEVICES_FOUND)
            }.takeIf { it is ProvisioningScannerResult.Success }?.let { successScanResult ->
                (successScanResult as ProvisioningScannerResult.Success).let { success ->
                    August.remoteRepo.advertisingLockIdsMatch(
                        serialNumber,
                        success.availableLockIds
                    ).let {
                        // A request failure becomes SERVER_ERROR. On success, the response flags
                        // decide the result, and a match returns all scanned ids, not just the
                        // matching one.
                        when(it) {
                            is AuResult.Success -> serialNumberMatchRelationship(success.availableLockIds, it.value)
                            is AuResult.Failure -> ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.SERVER_ERROR)
                        }
                    }
                }
            } ?: ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.NO_DEVICES_FOUND)
        }

    /**
     * Scans for all nearby locks
     * State	| Value	| Meaning
     * Success	| Set<AugustScanResult>	| 0 locks or 1 or more locks found
     * Failure	| error	| scan could not be completed
     */
    suspend fun scanAllNearbyDevices(): AuResult<Set<AugustScanResult>> {
        return suspendCancellableCoroutine { cont ->
            AugustBluetoothManager.getInstance().cancelScan() // cancel any scans
            AugustBluetoothManager.getInstance()
                .scanForDevices(ScanOptions.AllLocks(object : ScanFinishedCallback {
                    override fun onScanFinished(result: AuResult<Set<AugustScanResult>>) {
                        // The isActive check skips a callback that arrives after the coroutine was
                        // cancelled or already resumed. Resuming a continuation twice throws
                        // IllegalStateException.
                        if (cont.isActive) cont.resume(result)
                    }
                }))
        }
    }

    /**
     * Matched and unregistered gives Success with the scanned ids. Matched and registered defers
     * to the owner check. An unmatched serial gives NO_DEVICES_FOUND.
     */
    private fun serialNumberMatchRelationship(
        scanResultLockIds: List<String>,
        advertisingLockIdsMatchResponse: AdvertisingLockIdsMatchResponse
    ): ProvisioningScannerResult =
        advertisingLockIdsMatchResponse.let { reportingResponse ->
            if (reportingResponse.matched) {
                if (reportingResponse.registered) isLockOwned(reportingResponse.isOwner)
                else ProvisioningScannerResult.Success(scanResultLockIds)
            }
            else ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.NO_DEVICES_FOUND)
        }

    /**
     * A registered lock owned by the current user gives DEVICE_PROVISIONED_TO_USER. One registered
     * to someone else gives DEVICE_ALREADY_PROVISIONED.
     */
    private fun isLockOwned(isOwner: Boolean): ProvisioningScannerResult =
        if(isOwner) ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.DEVICE_PROVISIONED_TO_USER)
        else ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.DEVICE_ALREADY_PROVISIONED)
}
