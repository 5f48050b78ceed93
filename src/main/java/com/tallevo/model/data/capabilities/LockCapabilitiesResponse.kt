/*
 * Holds a lock's capability flags, counts and nested descriptions as read from a JSON payload,
 * with Gson's SerializedName mapping the key autolock onto autoLock. Every property is nullable,
 * so an absent key can leave any value null and readers must handle that case.
 */
package com.tallevo.model.data.capabilities

import com.google.gson.annotations.SerializedName

/**
 * Only the last five parameters have defaults, which a Kotlin caller gets by omitting them; every
 * other parameter must be passed, even if only as null.
 */
data class LockCapabilitiesResponse(
    val type: Int?,
    val bluetooth: Boolean?,
    val concurrentBLE: Int?,
    val supportsFastBridge: Boolean?,
    val doorSense: Boolean?,
    val zwave: Boolean?,
    val homekit: Boolean?,
    val hasSpeaker: Boolean?,
    val rtc: Boolean?,
    val scheduledSmartAlerts: Boolean?,
    val led: Boolean?,
    val standalone: Boolean?,
    val integratedDeadbolt: Boolean?,
    val hasIntegratedWiFi: Boolean?,
    val hasQRCode: Boolean?,
    @SerializedName("autolock")
    val autoLock: List<AutoLockCapabilityResponse>?,
    val chipset: List<ChipsetResponse>?,
    val chipSets: Map<String, String>?,
    val hardwareProfiles: List<HardwareProfileResponse>?,
    val validAccessories: List<HardwareProfileResponse>?,
    val wifiFrequencies: List<WifiFrequencyResponse>?,
    val batteryType: BatteryResponse?,
    val lockPositionDetection: LockPositionDetectionResponse?,
    val calibrationType: CalibrationResponse?,
    val installInstructions: InstallInstructionsResponse?,
    val hostLock: HostLockCapabilitiesResponse?,
    val supportedProtocols: List<String>?,
    val hostLockRequiresAuthorization: Boolean?,

    val masterPinSlot: Int? = null,
    val supportedModules: List<String>? = emptyList(),
    val supportsAtomicPins: Boolean? = false,
    val entryCodeSlots: Boolean? = false,
    val uxCapabilities: UxCapabilitiesModel? = UxCapabilitiesModel(false, false),
)
