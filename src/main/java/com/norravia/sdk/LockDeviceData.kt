package com.norravia.sdk

/**
 * Lock device data from web service.
 */
data class LockDeviceData(
    val hubLessLockId: String,
    val deviceName: String,
    val batteryPercentage: Float?
)
