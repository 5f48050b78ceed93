/*
 * Checks firmware updates for the lock behind a connection, using the app-wide remote repository.
 * checkForUpdates sends the lock's id and current firmware versions. syncFwUpdates first fetches
 * the lock's capabilities by id, then hands them with the connection to
 * CheckFirmwareUpdateRequired. Both return null instead of an AuResult when a needed value is
 * missing.
 */
package com.tallevo.ble.connection.synchronizers

import com.tallevo.August
import com.tallevo.ble.connection.Connection
import com.tallevo.network.AuResult
import com.tallevo.network.getOrElse
import com.tallevo.provisioning.firmwareUpdates.CheckFWUpdateRequiredResult
import com.tallevo.provisioning.firmwareUpdates.CheckFirmwareUpdateRequired

class LockFirmwareVersion(
    private val mLockConnection: Connection,
) {
    suspend fun checkForUpdates(): AuResult<FirmwareUpdateInfoResponse>? {
        // A lock without an id returns null at once, so no remote request is sent.
        val lockId = mLockConnection.lock.id ?: return null
        return August.getRemoteRepo().checkForFirmwareUpdates(lockId, mLockConnection.lock.firmwareVersions)
    }

    suspend fun syncFwUpdates(): AuResult<CheckFWUpdateRequiredResult>? {
        val lock = mLockConnection.lock
        val remoteRepo = August.getRemoteRepo()
        // If the capabilities lookup gives null, or the model has no capabilities, this returns
        // null before any firmware check starts.
        val lockModel = remoteRepo.getLockCapabilitiesFromLockId(lock.id!!).getOrElse() ?: return null
        val lockCapabilities = lockModel.lockCapabilitiesResponse ?: return null
        val checkFWUpdateRequired =
            CheckFirmwareUpdateRequired(mLockConnection, lock.id!!, lockCapabilities)
        return checkFWUpdateRequired.checkForFwUpdates()
    }
}
