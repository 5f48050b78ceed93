package com.tallevo.provisioning

import com.tallevo.data.RemoteDataRepo
import com.tallevo.model.data.AddLockToHouseParams
import com.tallevo.network.AuResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Finds nearby locks that can be set up and adds them to a house.
 */
class ProvisioningManager(
    private val scanner: LockProvisioningScanner,
    private val remoteDataRepo: RemoteDataRepo,
    private val dispatcher: CoroutineDispatcher
) {

    /**
     * Nearby lock ids with their signal strength.
     */
    suspend fun scanForNearbyLocks(): ProvisioningManagerResult = withContext(dispatcher) {
        when (val result = scanner.scanForDeviceRssiMap()) {
            is ProvisioningScannerWithRssiResult.Success -> ProvisioningManagerResult.SuccessWithRssiMap(result.lockRssiMap)
            is ProvisioningScannerWithRssiResult.Failure -> ProvisioningManagerResult.Failure(result.errorCode)
        }
    }

    /**
     * Adds the lock to a house once a scan has found it nearby; with a serial number, the server
     * must also confirm that it is one of the nearby locks and not provisioned yet.
     */
    suspend fun addLockToHouse(serialNumber: String?, params: AddLockToHouseParams): ProvisioningManagerResult =
        withContext(dispatcher) {
            when (val scan = scanner.scanForDevice(serialNumber)) {
                is ProvisioningScannerResult.Failure -> ProvisioningManagerResult.Failure(scan.errorCode)
                is ProvisioningScannerResult.Success -> when (val added = remoteDataRepo.addLockToHouse(params)) {
                    is AuResult.Success -> ProvisioningManagerResult.Success(added.value)
                    is AuResult.Failure -> ProvisioningManagerResult.Failure(ProvisionScannerErrorCode.SERVER_ERROR)
                }
            }
        }
}
