package com.norravia.sdk.august.domain.views

/**
 * Remaining battery life of the lock as a percentage.
 */
data class BatteryPercentageView(val batteryPercentage: Double)
