package com.tallevo.wifiProvisioning.models.managers

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.ble.connection.synchronizers.InfrastructureConnectionSynchronizer
import com.tallevo.model.Bridge
import com.tallevo.model.Lock
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.network.AuResult
import com.tallevo.network.getOrThrow
import com.tallevo.util.orDefault
import com.tallevo.wifiProvisioning.models.BridgeModel
import com.tallevo.wifiProvisioning.models.CreateBridgeResponse
import com.tallevo.wifiProvisioning.models.ExternalModuleInfo
import com.tallevo.wifiProvisioning.models.SupportedModuleType
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException

internal class ModuleWifiProvisioningManager(val lockId: String, val lockCapabilitiesResponse: LockCapabilitiesResponse) :
    IWifiProvisionManager {

    /**
     * Read by handleBridgeFailure to decide whether a created bridge must be disconnected. It is
     * reset at the start of each setupWifiWithCredentials call.
     */
    private var state = 0   //0 for default state, 1 before bridge creation, 2 after bridge creation

    companion object {

        const val TAG = "ModuleWifiProvisioningManager"
        const val AWAIT_BRIDGE_ONLINE_CHECK_ATTEMPTS = 10  // Number of times to check if bridge is online
        val AWAIT_BRIDGE_ONLINE__RETRY_DELAY = 20_000L   // Time to wait in between attempts
        val AWAIT_BRIDGE_ONLINE__TIMEOUt_DELAY = 300_000L // Overall time limit for the bridge to come online
        const val BRIDGE_ONLINE_KEY = "online"
    }


    override suspend fun setupWifiWithCredentials(
        wifiSsid: String,
        password: String,

        ): AuResult<Bridge> = try {
        state = 0
        val lock = August.remoteRepo.lock(lockId).getOrThrow()
        // Returned without going through handleBridgeFailure, so nothing is disconnected.
        if (lock.bridge != null) {
            return AuResult.Failure(Throwable("Error: The Lock already has an Associated Bridge ${lock.bridge!!.id} for Lock ${lockId}"))
        }
        val connectedLock = WifiProvisioningUtil.connectToLock(lock).getOrThrow()
        val moduleInfo = connectedLock.wifiProvisioningCommands(Command.GetModuleInfo)
            .getOrThrow() as ExternalModuleInfo
        return handleProvisioing(wifiSsid, password, connectedLock, moduleInfo)

    } catch (ex: Exception) {
        return handleBridgeFailure(ex)

    }


    private suspend fun handleProvisioing(
        wifiSsid: String,
        password: String,
        lockConnection: LockConnection,
        externalModuleInfo: ExternalModuleInfo
    ): AuResult<Bridge> {

        //Checking for moduleType, only Wifi modules can be provisioned
        when (externalModuleInfo.moduleType) {
            // Only this type continues to serial lookup and bridge creation.
            SupportedModuleType.MODULE_TYPE_WIFI -> {
            }

            SupportedModuleType.MODULE_TYPE_ZWAVE -> {
                return AuResult.Failure(IllegalArgumentException(" External Module inserted does not support Wifi Setup"))
            }

            SupportedModuleType.MODULE_TYPE_NONE -> {
                return AuResult.Failure(IllegalArgumentException(" External Module Not Detected, Kindly insert appropriate WifiModule"))
            }

            else -> return AuResult.Failure(IllegalArgumentException("Unknown Module Type Inserted, Kindly Insert Appropriate WifiModule"))
        }

        //Getting Serial Number

        val serialNumber =
            lockConnection.wifiProvisioningCommands(Command.GetExternalModuleSerialNumber)
                .getOrThrow() as String


        // From here a failure is logged and returned unchanged, with no disconnect, because no
        // bridge exists yet.
        state = 1
        // Created Bridge with module type add API
        val createBridgeResponse =
            WifiProvisioningUtil.createBridge(serialNumber, lockId, "luna", BridgeModel.LOCK).getOrThrow()

        // From here a failure also disconnects the bridge from this lock.
        state = 2
        //getBridge after successfull creation of Bridge
        val bridgeInfo =
            WifiProvisioningUtil.bridgeInfo(createBridgeResponse.bridgeID).getOrThrow()

        //Starting the Provisioning Flow
        var commandMessage =
            InfrastructureConnectionSynchronizer(lockConnection, lockCapabilitiesResponse).pushWifiCredentials(
                wifiSsid,
                password
            )
        // Passed to handleBridgeFailure so that its disconnect is run for this failure. It is not
        // thrown: the lock's refusal is an Error, which the catch in setupWifiWithCredentials
        // does not take.
        if (commandMessage is AuResult.Failure)
            return handleBridgeFailure(commandMessage.error)

        //validating the online status of the Provisioned Bridge
        delay(5_000)

        val updateOnlineBridgeInfo = awaitBridgeOnline(bridgeInfo.id)
        // Returns the polled bridge, whose status reflects coming online.
        return if (updateOnlineBridgeInfo.status?.currentState == BRIDGE_ONLINE_KEY) {
            AuResult.Success(updateOnlineBridgeInfo)
        } else {
            AuResult.Failure(Error("Bridge has Not come online, Kindly wait for a few more minutes or Disconnect and try to connect Again"))
        }


    }

    //In case of Failure API call scenarios or ApiResponse Exceptions
    private suspend fun handleBridgeFailure(ex: Throwable): AuResult<Bridge> {
        // Covers every failure before state is set to 1, including lock lookup, connection and
        // module checks. The original exception is returned.
        if (state == 0) {
            Log.e(
                ModuleWifiProvisioningManager.TAG,
                "Invalid Bridge State for Lock ${lockId}, Kindly Retry Bridge Provisioining Again"
            )
            return AuResult.Failure(ex)
        } else if (state == 2 || state == 3) {
            try {
                // Runs only once a bridge has been created. If the disconnect fails, its error is
                // returned instead of the original one.
                disconnectWifiBridge(lockId).getOrThrow()
            } catch (errorex: Exception) {
                Log.e(
                    ModuleWifiProvisioningManager.TAG,
                    "Disconnecting Lock Due to Improper BridgeState Failed due to ${errorex}, Kindly Disconnect the Bridge later"
                )
                return AuResult.Failure(errorex)

            }
        }

        Log.e(ModuleWifiProvisioningManager.TAG, "Error Updating Wifi Credentials due to ${ex}")
        return AuResult.Failure(ex)


    }
        // awaits the Bridge to come online and then returns the Bridge info afterwards
    private suspend fun awaitBridgeOnline(bridgeId: String): Bridge {
        val maxAttempts = ModuleWifiProvisioningManager.AWAIT_BRIDGE_ONLINE_CHECK_ATTEMPTS
        val retryDelayMs = ModuleWifiProvisioningManager.AWAIT_BRIDGE_ONLINE__RETRY_DELAY
        // Ten attempts with 20 s gaps add up to at most 180 s of waiting plus request time, inside
        // the 300 s limit. The timeout throws a cancellation exception, which
        // setupWifiWithCredentials catches and passes to handleBridgeFailure with state 2.
        return withTimeout(AWAIT_BRIDGE_ONLINE__TIMEOUt_DELAY) {
            // With no attempts configured, the bridge is fetched once without polling or retry.
            if (maxAttempts < 1) {
                return@withTimeout WifiProvisioningUtil.bridgeInfo(bridgeId).getOrThrow()
            }
            var attempt = 0
            var lastResult: Bridge? = null
            var lastError: Throwable? = null
            // Poll the bridge until it reports online or the attempts run out; the last fetched bridge is returned either way
            while (attempt < maxAttempts) {
                try {
                    val bridge = WifiProvisioningUtil.bridgeInfo(bridgeId).getOrThrow()
                    lastResult = bridge
                    if (bridge.status?.currentState == BRIDGE_ONLINE_KEY) {
                        return@withTimeout bridge
                    }
                    // Cleared so that only the error from the final attempt can be thrown.
                    lastError = null
                    attempt++
                    if (attempt < maxAttempts && retryDelayMs > 0L) {
                        delay(retryDelayMs)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: InterruptedException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("SDK-Utils", "Cancellation Exception due to $e")
                    lastError = e
                    attempt++
                    if (attempt < maxAttempts && retryDelayMs > 0L) {
                        delay(retryDelayMs)
                    }
                }
            }
            // A bridge that was fetched but never came online is still returned. The last error is
            // thrown only when no fetch succeeded.
            lastResult ?: throw lastError.orDefault("Execution failed after $maxAttempts attempts")
        }
    }


}
