/*
 * Holds one lock's identity, access PIN, access window and schedule as read-only fields, plus
 * mutable status flags and battery data, and answers state and capability questions by
 * case-insensitive string checks on those fields.
 */
package com.norravia.sdk.homeiqrc.classes

import java.io.Serializable

data class BLELockData @JvmOverloads constructor(
    val deviceType: String = "",
    val deviceId: String = "",
    val hubLessLockId: String = "",
    val deviceName: String = "",
    val providerName: String = "",
    val accessPin: String = "",
    val credentialType: String = "",
    val supportedOperations: String = "",      // Operation names; matched case-insensitively by supportsOperation
    val integrationType: String = "",
    val accessFromDate: String = "",
    val accessEndDate: String = "",
    val accessScheduleData: ArrayList<AccessScheduleData> = ArrayList(),
    val is24hrsSet: Int = 0,                   // 1 = 24-hour access
    val recurrenceType: String = "",
    var isFavorite: Boolean = false,
    var lockState: String = STATE_UNKNOWN,     // One of the STATE_* values
    var isLoading: Boolean = false,
    var isSyncing: Boolean = false,
    var isShowingPin: Boolean = false,
    var batteryPercentage: Float? = null,
    var isBatteryLoaded: Boolean = false
) : Serializable {
    
    companion object {
        const val STATE_LOCKED = "LOCKED"
        const val STATE_UNLOCKED = "UNLOCKED"
        const val STATE_UNKNOWN = "UNKNOWN"
        const val STATE_NOT_FOUND = "NOT_FOUND"
    }
    
    /**
     * Comparisons ignore case, so "locked" also counts; a lockState outside the STATE_* values
     * makes all three properties false.
     */
    val isLocked: Boolean get() = lockState.equals(STATE_LOCKED, ignoreCase = true)
    val isUnlocked: Boolean get() = lockState.equals(STATE_UNLOCKED, ignoreCase = true)
    val isNotFound: Boolean get() = lockState.equals(STATE_NOT_FOUND, ignoreCase = true)
    
    fun supportsOperation(operation: String): Boolean {
        // A plain substring test on upper-cased text: "LOCK" matches "UNLOCK", and an empty
        // operation always returns true.
        return supportedOperations.uppercase().contains(operation.uppercase())
    }
    
    fun isAugustLock(): Boolean = providerName.equals("AUGUST", ignoreCase = true)
    
    /**
     * Only exactly 1 counts; 2 or -1 give false.
     */
    fun is24HoursAccess(): Boolean = is24hrsSet == 1
    
    /**
     * Any credential type containing "ble" in any case matches.
     */
    fun hasBLECredential(): Boolean = credentialType.uppercase().contains("BLE")
}
