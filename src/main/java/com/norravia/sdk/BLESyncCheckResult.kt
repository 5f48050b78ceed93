package com.norravia.sdk

/**
 * Result returned when checking BLE sync requirements.
 *
 * @property isSyncRequired true if the lock needs a BLE sync
 * @property displayMessage User-friendly message suitable for display in UI
 */
data class BLESyncCheckResult(
    val isSyncRequired: Boolean,
    val displayMessage: String = ""
)
