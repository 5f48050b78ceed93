package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * Represents a complete access schedule for a BLE lock.
 */

public class SmartHomeBLELockSchedule implements Serializable {

    private String mDayName;
    private String mStartTime;
    private String mEndTime;

    /**
     * Empty strings let getFormattedTimeRange return " - " on a fresh instance.
     */
    public SmartHomeBLELockSchedule() {
        mDayName = "";
        mStartTime = "";
        mEndTime = "";
    }

    /**
     * Null arguments are stored as given. formatTime renders null as an empty string, and isAllDay
     * then returns false.
     */
    public SmartHomeBLELockSchedule(String dayName, String startTime, String endTime) {
        mDayName = dayName;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public void setDayName(String dayName) { this.mDayName = dayName; }
    public String getDayName() { return mDayName; }

    public void setStartTime(String startTime) { this.mStartTime = startTime; }
    public String getStartTime() { return mStartTime; }

    public void setEndTime(String endTime) { this.mEndTime = endTime; }
    public String getEndTime() { return mEndTime; }

    /**
     * Return formatted time range, e.g. "8:00 AM - 5:00 PM".
     */
    public String getFormattedTimeRange() {
        return formatTime(mStartTime) + " - " + formatTime(mEndTime);
    }

    /**
     * Format the time part of an ISO date-time (after the 'T') as 12-hour time.
     * Strings without a 'T' are returned unchanged.
     */
    private String formatTime(String timeString) {
        try {
            if (timeString == null || timeString.isEmpty()) {
                return "";
            }

            // Extract time portion of ISO format
            int tIndex = timeString.indexOf('T');
            if (tIndex < 0) {
                return timeString;
            }
            // Everything after the first 'T' is used, so "T13:05:00" gives "13:05:00".
            String timePart = timeString.substring(tIndex + 1);

            // Parse time (expecting HH:MM:SS or HH:MM)
            String[] parts = timePart.split(":");
            // A time part without a colon falls through and is returned as-is.
            if (parts.length >= 2) {
                int hour = Integer.parseInt(parts[0]);
                int minute = Integer.parseInt(parts[1]);

                // Convert to 12-hour format
                String amPm = hour >= 12 ? "PM" : "AM";
                // Hour 12 stays "12 PM" and hour 0 becomes "12 AM". For example, 13:05 gives "1:05
                // PM" and 00:30 gives "12:30 AM".
                if (hour > 12) {
                    hour -= 12;
                } else if (hour == 0) {
                    hour = 12;
                }

                return String.format("%d:%02d %s", hour, minute, amPm);
            }

            return timePart;
        } catch (Exception e) {
            // Reached when the hour or minute is not an integer, e.g. "T1a:05".
            return timeString;  // Return original string on any error
        }
    }

    /**
     * Check if this schedule is for 24-hour access.
     */
    public boolean isAllDay() {
        try {
            // Extract time portions
            String startPart = mStartTime;
            String endPart = mEndTime;

            // A string without a 'T' is compared whole, so a plain "00:00" start also qualifies.
            if (mStartTime.contains("T")) {
                startPart = mStartTime.substring(mStartTime.indexOf('T') + 1);
            }
            if (mEndTime.contains("T")) {
                endPart = mEndTime.substring(mEndTime.indexOf('T') + 1);
            }

            // Check if start is 00:00 or 00:00:00
            boolean startIs00 = startPart.startsWith("00:00");

            // Check if end is 23:59 or 23:59:59 (or 24:00)
            boolean endIs24 = endPart.startsWith("23:59") || endPart.startsWith("24:00");

            // For example, a "T00:00:00" start with a "T23:59:59" or "T24:00" end gives true.
            // Seconds are ignored, so 23:59:30 also counts.
            return startIs00 && endIs24;
        } catch (Exception e) {
            // A null start or end time throws above and yields false here.
            return false;
        }
    }
}
