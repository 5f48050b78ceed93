package com.tallevo.wifiProvisioning.models.managers

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.synchronizers.InfrastructureConnectionSynchronizer
import com.tallevo.model.Bridge
import com.tallevo.network.AuResult
import com.tallevo.network.getOrThrow
import com.tallevo.wifiProvisioning.models.BridgeModel

/**
 * State is an instance field and is reset at the start of each call.
 */
class IntegratedWifiProvisioningManager (val lockId : String) : IWifiProvisionManager {

    //Internal State to track the progress of the Wifi Provisioning for a Lock: 0 is the initial state, 2 is bridge created, 3 is bridge fetched, 4 is credentials pushed
    private var state: Int = 0

    override suspend fun setupWifiWithCredentials(
        wifiSsid: String,
        password: String
    ): AuResult<Bridge> {
        try {
            state = 0
            // Check if the lock already has a bridge
            val lock = August.remoteRepo.lock(lockId).getOrThrow()
            // These early checks return directly rather than throwing, so they never reach
            // handleBridgeFailure.
            if (lock.bridge != null) {
                return AuResult.Failure(
                    Throwable("Error: The Lock already has an Associated Bridge ${lock.bridge?.id} for Lock $lockId")
                )
            }

            // Ensure the lock has Integrated Wifi Capability
            val lockCapabilities = WifiProvisioningUtil.getLockCapabilities(lockId)
            val capabilities = lockCapabilities?.lockCapabilitiesResponse ?: return AuResult.Failure(
                Error("Lock Capabilities is null for lock $lockId")
            )
            // If the lock reports False, then it does not support Integrated Wifi
            if (capabilities.hasIntegratedWiFi == false) {
                return AuResult.Failure(
                    Error("Error : This Particular Lock for LockId $lockId does not support Integrated Wifi Setup ")
                )
            }

            // Create a bridge with the retrieved lock serial
            val createBridgeResponse = WifiProvisioningUtil.createBridge(
                serialNumber = lockCapabilities.lock.serial!!,
                lockId = lockId,
                requestingClient = "luna",
                model = BridgeModel.LOCK
            ).getOrThrow()

            //Updating the State of the Provisioning until the bridge creation
            state = 2

            // Establish LE connection with the lock
            val lockConnection = WifiProvisioningUtil.connectToLock(lock).getOrThrow()

            // Fetch bridge resource, then push Wi-Fi credentials via lock connection
            val bridgeResult = WifiProvisioningUtil.bridgeInfo(createBridgeResponse.bridgeID)
            val provisionResult = if (bridgeResult is AuResult.Success) {
                val fetchedBridge = bridgeResult.value

                //Update State to bridge fetched
                state = 3

                // A failed credential push is handled as a provisioning failure
                val infrastructureConnectionSynchronizer = InfrastructureConnectionSynchronizer(lockConnection, capabilities)
                // A failure of the credential push reaches the handler with state 3, so the
                // created bridge is disconnected. It is passed, not thrown: the lock's refusal is
                // an Error, which the catch below does not take.
                val pushResult = infrastructureConnectionSynchronizer.pushWifiCredentials(wifiSsid, password)
                if (pushResult is AuResult.Failure) return handleBridgeFailure(pushResult.error)
                AuResult.Success(fetchedBridge)
            } else {
                bridgeResult
            }

            // A failed bridge fetch is rethrown here, so it reaches the handler with state still 2
            // and triggers the disconnect.
            val bridge = provisionResult.getOrThrow() as Bridge
            state = 4
            return AuResult.Success(bridge)
        } catch (e: Exception) {
            // Handle failure specifically for the Bridge's state
            return handleBridgeFailure(e)
        }
    }

    /**
     * Handles a provisioning failure depending on the current state: an initial
     * state is reported as invalid, while a created or fetched bridge is
     * disconnected before the original error is returned.
     */
    private suspend fun handleBridgeFailure(
        e: Throwable
    ): AuResult<Bridge> {

        // State 0 means the failure came before bridge creation, such as a failed lock fetch, and
        // the original exception is returned.
        if (state == 0) {
            Log.e(
                "ModuleWifiProvisioningManager", "Invalid Bridge State for Lock $lockId, " +
                        "Kindly Retry Bridge Provisioining Again"
            )
            return AuResult.Failure(e)
        } else if (state == 3 || state == 2)
            try {//Disconnect the Bridge to reset its bridge state
                 disconnectWifiBridge(lockId).getOrThrow()
            } catch (e1: Exception) {
                //Handling the Failure of Bridge DisConnection
                Log.e(
                    "ModuleWifiProvisioningManager", "Disconnecting Lock Due to Improper" +
                            " BridgeState Failed due to $e1, Kindly Disconnect the Bridge later"
                )
                // The disconnect error is returned in place of the provisioning error, which is
                // never logged on this path.
                return AuResult.Failure(e1)
            }

        Log.e(
            "ModuleWifiProvisioningManager", "Error Updating Wifi Credentials due to" +
                    " $e"
        )

        return AuResult.Failure(e)
    }
}
