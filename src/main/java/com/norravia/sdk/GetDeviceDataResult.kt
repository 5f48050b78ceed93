package com.norravia.sdk

/**
 * Result returned when fetching device data.
 *
 * @property success true if data was fetched successfully
 * @property lockData List of lock device data
 * @property errorMessage Error message if unsuccessful
 */
data class GetDeviceDataResult(
    val success: Boolean,
    val lockData: List<LockDeviceData> = emptyList(),
    val errorMessage: String = ""
)
