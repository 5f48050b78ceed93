package com.tallevo.wifiProvisioning.models.managers

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.model.Bridge
import com.tallevo.network.AuResult
import com.tallevo.network.getOrThrow

interface IWifiProvisionManager {

  /**
   * Sets up Wifi with a given SSID and password
   *
   * @param wifiSsid the SSID of the wifi network
   * @param password the password of the wifi network
   */
  suspend fun setupWifiWithCredentials(
    wifiSsid: String,
    password: String
  ): AuResult<Bridge>

  /**
   * Disconnects a WIFI bridge
   *
   * @param lockId the lock where you are disconnecting the bridge on
   *
   */
  suspend fun disconnectWifiBridge(
    lockId: String
  ): AuResult<WifiProvisioningState> {
    // Any exception from fetching the lock or disconnecting is caught, logged and returned as
    // Failure.
    return try {
      // A lock with no bridge fails here, before any disconnect request is sent.
      val bridge = August.remoteRepo.lock(lockId).getOrThrow().bridge
        ?: return AuResult.Failure(Throwable("Error Disconnecting Bridge: Lock.bridge is null"))
      // Success is returned only if this call returns without throwing.
      August.remoteRepo.disconnectBridge(bridge.id).getOrThrow()
      AuResult.Success(WifiProvisioningState.DisconnectWifiSuccess)
    } catch (e: Exception) {
      Log.e("ModuleWifiProvisioningManager", "Error Disconnecting wifi Bridge Due to $e")
      AuResult.Failure(e)
    }
  }

  /**
   * Reconnects a new set of WIFI credentials to the Bridge
   *
   * @param newWifiSsid the SSID of the new wifi network
   * @param newPassword the password of the new wifi network
   */
  suspend fun switchWifiNetwork(
    newWifiSsid: String,
    newPassword: String
  ): AuResult<Bridge> = setupWifiWithCredentials(newWifiSsid, newPassword)
}
