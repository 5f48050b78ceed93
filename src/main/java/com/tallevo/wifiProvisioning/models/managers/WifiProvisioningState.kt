/*
 * Possible outcomes of Wi-Fi provisioning and disconnect attempts; the error variants carry a
 * message string, and one variant stands for an unknown state.
 */
package com.tallevo.wifiProvisioning.models.managers

sealed interface WifiProvisioningState {
    object DisconnectWifiSuccess : WifiProvisioningState
    data class DisconnectWifiError(val error: String) : WifiProvisioningState

    object WifiProvisioningSuccess : WifiProvisioningState
    data class WifiProvisioningError(val error: String) : WifiProvisioningState

    object WifiProvisioningStateUnknown : WifiProvisioningState
}
