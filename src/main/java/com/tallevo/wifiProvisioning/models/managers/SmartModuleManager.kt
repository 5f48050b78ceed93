package com.tallevo.wifiProvisioning.models.managers

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.network.AuResult
import com.tallevo.network.getOrThrow
import com.tallevo.network.model.Module
import com.tallevo.wifiProvisioning.models.ExternalModuleInfo
import com.tallevo.wifiProvisioning.models.SupportedModuleType

/**
 *  Abstract base class to manage smart modules.
 *  Supported smart modules:
 *  1. Z-Wave
 *  2. Wifi
 */

sealed class SmartModuleManager(val lockId: String, externalModuleInfo: ExternalModuleInfo) {
    /**
     * The setter is protected, so only the managers update this cached info. getModuleInfo and the
     * Z-Wave enrollment calls refresh it.
     */
    var externalModuleInfo: ExternalModuleInfo = externalModuleInfo
        protected set

    companion object {
        val TAG = SmartModuleManager::class.java.name

        /**
         * Creates and returns the appropriate [SmartModuleManager] based on the lock capabilities and the [ExternalModuleInfo.moduleType]
         *
         * @param lockId The lock id of the lock to create smart module manager for
         *
         * @return An instance of [WifiProvisioningManager], [ZWaveSmartModuleManager], [UndetectedModule], or [UnsupportedModule] if the smart module type is not supported
         */
        suspend fun create(lockId: String): AuResult<SmartModuleManager> {
            var connection: LockConnection? = null
            try {
                // Any error from the capabilities lookup or the connection below is thrown into
                // the catch and returned as a Failure.
                val lockCapabilitiesModel = August.remoteRepo.getLockCapabilitiesFromLockId(lockId).getOrThrow()

                val lock = WifiProvisioningUtil.lock(lockId)
                connection = WifiProvisioningUtil.connectToLock(lock).getOrThrow()
                val lockCapabilitiesResponse = lockCapabilitiesModel.lockCapabilitiesResponse
                if (lockCapabilitiesResponse == null) {
                    Log.e(TAG, "Unsupported Module type Lock Capabilities is Null for Lock $lockId")
                    connection.close()
                    return AuResult.Failure(Error("SmartModuleManager:Lock Capabilities is null for LockId $lockId"))
                }

                // The flag is nullable, and only an explicit true selects integrated Wi-Fi. With
                // false or null, the lock is asked which module it has.
                if (lockCapabilitiesResponse.hasIntegratedWiFi == true) {
                    // For integrated Wi-Fi no GetModuleInfo command is sent. The module info is
                    // built locally with enrolledStatus false.
                    return AuResult.Success(
                            WifiProvisioningManager(
                                    IntegratedWifiProvisioningManager(lockId),
                                    lockId,
                                    ExternalModuleInfo(SupportedModuleType.MODULE_TYPE_INTEGRATED_WIFI, lockId, null, false))
                    )
                } else {
                    // If the command returns something other than ExternalModuleInfo, the cast
                    // throws. The catch then turns that into a Failure.
                    val moduleInfo = (connection.wifiProvisioningCommands(Command.GetModuleInfo)
                        .getOrThrow()) as ExternalModuleInfo

                    return AuResult.Success(
                            when (moduleInfo.moduleType) {
                                SupportedModuleType.MODULE_TYPE_WIFI -> WifiProvisioningManager(ModuleWifiProvisioningManager(lockId, lockCapabilitiesResponse),
                                                                             lockId,
                                                                             moduleInfo)
                                SupportedModuleType.MODULE_TYPE_ZWAVE -> ZWaveSmartModuleManager(lockId, moduleInfo)
                                SupportedModuleType.MODULE_TYPE_NONE -> UndetectedModule(lockId, moduleInfo)
                                else -> UnsupportedModule(lockId, moduleInfo)
                            }
                    )
                }
            } catch (exception: Exception) {
                Log.e(TAG, "Error determining the SmartModuleManager due to $exception")
                // The connection is null here when the failure happened before connecting.
                connection?.close()
                return AuResult.Failure(exception)
            }
        }
    }

    /**
     * Retrieves the most up-to-date [ExternalModuleInfo] from the smart module
     *
     * @return The current [ExternalModuleInfo] of the smart module
     */
    suspend fun getModuleInfo(): AuResult<ExternalModuleInfo> {
        return try {
            val lock = WifiProvisioningUtil.lock(lockId)
            val connection = WifiProvisioningUtil.connectToLock(lock).getOrThrow()
            val moduleInfo = (connection.wifiProvisioningCommands(Command.GetModuleInfo)
                    .getOrThrow()) as ExternalModuleInfo
            // The cached info is replaced only when the command succeeds. A failure leaves the
            // previous value.
            externalModuleInfo = moduleInfo
            AuResult.Success(moduleInfo)
        } catch (exception: Exception) {
            AuResult.Failure(exception)
        }
    }

    /**
     * All IWifiProvisionManager calls are forwarded to managerImpl, which is the integrated or
     * module-based implementation chosen in create.
     */
    class WifiProvisioningManager(
            private val managerImpl: IWifiProvisionManager,
            lockId: String,
            externalModuleInfo: ExternalModuleInfo
    ): SmartModuleManager(lockId, externalModuleInfo), IWifiProvisionManager by managerImpl

    /**
     * Responsible for handling Z-Wave enrollment for lock and its corresponding Z-Wave module
     *
     * @param lockId The August lock ID to manage the smart module for
     * @param externalModuleInfo The current [ExternalModuleInfo] of the smart module that matches the lock
     */
    class ZWaveSmartModuleManager(lockId: String, externalModuleInfo: ExternalModuleInfo):
            SmartModuleManager(lockId, externalModuleInfo), IZWaveModuleManager {
        override suspend fun isEnrolled(): AuResult<Boolean> {
            return try {
                val lock = WifiProvisioningUtil.lock(lockId)
                val connection = WifiProvisioningUtil.connectToLock(lock).getOrThrow()

                val enrolledStatus =
                        (connection.wifiProvisioningCommands(Command.GetModuleInfo)
                                .getOrThrow() as ExternalModuleInfo)
                                .let {
                                    externalModuleInfo = it
                                    // A null enrolledStatus counts as not enrolled.
                                    it.enrolledStatus == true
                                }
                AuResult.Success(enrolledStatus)
            } catch (exception: Exception) {
                AuResult.Failure(exception)
            }
        }

        override suspend fun include(timeoutSeconds: Int): AuResult<Unit> {
            return try {
                val lock = WifiProvisioningUtil.lock(lockId)
                val connection = WifiProvisioningUtil.connectToLock(lock).getOrThrow()
                val result = with(SmartModuleUtil) { connection.setModuleEnrollment(true, timeoutSeconds) }
                if (result is AuResult.Success) {
                    // The local state is updated before the server. If the server call fails,
                    // getOrThrow stops here and a Failure is returned.
                    externalModuleInfo = externalModuleInfo.copy(enrolledStatus = true)
                    SmartModuleUtil.updateLockWithModuleStatus(August.remoteRepo, lockId, Module(Module.Status.ENROLLED)).getOrThrow()
                }
                result
            } catch (exception: Exception) {
                AuResult.Failure(exception)
            }
        }

        override suspend fun exclude(timeoutSeconds: Int): AuResult<Unit> {
            return try {
                val lock = WifiProvisioningUtil.lock(lockId)
                val connection = WifiProvisioningUtil.connectToLock(lock).getOrThrow()
                // The server is marked PENDING before the module is told to leave. If that update
                // fails, getOrThrow stops here and exclusion is never attempted.
                SmartModuleUtil.updateLockWithModuleStatus(
                        August.remoteRepo,
                        lockId, Module(Module.Status.PENDING)).getOrThrow()
                val result = with(SmartModuleUtil) { connection.setModuleEnrollment(false, timeoutSeconds) }
                // The status is set to UNENROLLED only after the module confirms. If exclusion
                // fails, nothing here changes the PENDING status.
                if (result is AuResult.Success) {
                    externalModuleInfo = externalModuleInfo.copy(enrolledStatus = false)
                    SmartModuleUtil.updateLockWithModuleStatus(August.remoteRepo, lockId, Module(Module.Status.UNENROLLED))
                }
                result
            } catch (exception: Exception) {
                AuResult.Failure(exception)
            }
        }

    }

    /**
     * Class representing a module type that the SDK doesn't support
     */
    class UnsupportedModule(lockId: String, externalModuleInfo: ExternalModuleInfo): SmartModuleManager(lockId, externalModuleInfo)

    /**
     * Class representing a lock where no smart module was detected
     */
    class UndetectedModule(lockId: String, externalModuleInfo: ExternalModuleInfo): SmartModuleManager(lockId, externalModuleInfo)
}
