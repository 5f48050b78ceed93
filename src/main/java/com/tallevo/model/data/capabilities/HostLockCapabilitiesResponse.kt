/*
 * Holds a lock's reported feature flags and setting options. Each flag is a nullable Boolean, so
 * an absent flag stays null, not false.
 */
package com.tallevo.model.data.capabilities

/**
 * Language, volume and operating-mode options reuse nested types from UnitySettingsResponse.
 */
data class HostLockCapabilitiesResponse(
        val insideLED: Boolean?,
        val wrongCode: Boolean?,
        val shutdownTime: Boolean?,
        val oneTouch: Boolean?,
        val hasModelNumber: Boolean?,
        val hasSerialNumber: Boolean?,
        val integratedKeypad: Boolean?,
        val integratedDoorbolt: Boolean?,
        val entryCodeSlots: Boolean?,
        val languages: List<UnitySettingsResponse.UnityLanguage>,
        val volume: List<UnitySettingsResponse.UnityVolume>,
        val operatingModes: List<UnitySettingsResponse.UnityOperatingMode>,
        val installInstructions: InstallInstructions?
)
