package com.tallevo.ble.connection

/**
 * A time zone as the lock keeps it: the offset now (seconds from UTC), the offsets after the next
 * two transitions, and the times (epoch seconds) of those transitions. Computed by the cloud.
 */
data class TimeZoneOffsets(
    val timeZoneOffsetInitial: Int,
    val timeZoneOffsetTransition1: Int,
    val timeZoneOffsetTransition2: Int,
    val transitionTime1: Long,
    val transitionTime2: Long,
)
