package com.norravia.sdk.homeiqrc.classes

import java.io.Serializable

/**
 * Data class for keyholder access schedule
 */
data class AccessScheduleData(
    val dayName: String = "",
    val startTime: String = "",
    val endTime: String = ""
) : Serializable {

    /**
     * Get formatted time range (e.g "12:00 AM - 12:00 PM")
     */
    fun getFormattedTimeRange(): String {
        return "${formatTime(startTime)} - ${formatTime(endTime)}"
    }

    /**
     * Format time string to remove date portion
     * Input: "1/1/2026 12:00:00 AM" -> Output: "12:00 AM"
     */
    private fun formatTime(dateTimeStr: String): String {
        return try {
            if (dateTimeStr.isEmpty()) return ""
            val parts = dateTimeStr.split(" ")
            if (parts.size >= 3) {
                val timePart = parts[1] // "12:00:00"
                val timeParts = timePart.split(":")
                if (timeParts.size >= 2) {
                    "${timeParts[0]}:${timeParts[1]} ${parts[2]}" // "12:00 AM"
                } else {
                    "${parts[1]} ${parts[2]}"
                }
            } else {
                dateTimeStr
            }
        } catch (e: Exception) {
            dateTimeStr
        }
    }

    /**
     * Check if this is an all-day schedule (12:00 AM - 11:59 PM)
     */
    fun isAllDay(): Boolean {
        return try {
            val startPart = startTime.contains("12:00:00 AM", ignoreCase = true)
            val endPart = endTime.contains("11:59", ignoreCase = true) && endTime.contains("PM", ignoreCase = true)
            startPart && endPart
        } catch (e: Exception) {
            false
        }
    }
}
