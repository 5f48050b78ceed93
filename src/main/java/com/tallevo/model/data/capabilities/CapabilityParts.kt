/*
 * Holds the cloud's shapes for parts of a lock's capabilities. Every field is nullable, so callers
 * must handle values that are absent.
 */
package com.tallevo.model.data.capabilities

/** Parts of a lock's capabilities as the cloud sends them. */
data class AutoLockCapabilityResponse(val type: String?, val durations: List<Int>?)

data class ChipsetResponse(val name: String?, val index: String?)

data class HardwareProfileResponse(val name: String?, val id: Int?)

data class WifiFrequencyResponse(val frequency: String?)

data class BatteryResponse(val type: String?, val count: Int?)

data class InstallInstructions(val url: String?, val text: String?)

data class InstallInstructionsResponse(val instructions: List<InstallInstructions>?)

/**
 * Serves only as a namespace for three name/value pairs and has no fields of its own.
 */
class UnitySettingsResponse {
    data class UnityLanguage(val name: String?, val value: Int?)

    data class UnityVolume(val name: String?, val value: Int?)

    data class UnityOperatingMode(val name: String?, val value: Int?)
}
