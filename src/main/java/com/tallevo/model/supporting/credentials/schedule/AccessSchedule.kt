/*
 * Holds one credential's access schedule, which is always-on, temporary (a fixed start and end
 * instant) or recurring (weekdays plus a daily time window). The secondary constructor fills the
 * fields from stored strings, either iCalendar text or older access-time and recurrence strings.
 * addToJsonObject writes the fields back, and the companion turns a schedule into the integers
 * sent in Bluetooth commands. Both kinds share the start and end fields, which are read as
 * instants for temporary schedules and as times of day for recurring ones.
 */
package com.tallevo.model.supporting.credentials.schedule

import android.text.TextUtils
import androidx.core.util.Pair
import biweekly.Biweekly
import biweekly.property.RecurrenceRule
import biweekly.util.DayOfWeek
import biweekly.util.Recurrence

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

import java.time.ZoneId
import java.util.EnumSet
import java.util.concurrent.TimeUnit

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

class AccessSchedule() : AbstractSchedule() {
    var type: ScheduleType = ScheduleType.Always
    override var startDateTime: DateTime? = null
    override var endDateTime: DateTime? = null
    override var recurrenceDays: Set<DayOfWeek>? = null
    var recurrenceRule: RecurrenceRule? = null

    /**
     * accessType must match a ScheduleType constant name, since enum valueOf throws otherwise. For
     * a recurring schedule, the iCalendar text in schedule takes precedence, and accessTime and
     * recurrence are read only when it is null. Only the first calendar's first event is used.
     */
    constructor(accessType: String, accessTime: String?, recurrence: String?, schedule: String?) : this() {
        type = ScheduleType.valueOf(accessType)
        when (type) {
            ScheduleType.Always, ScheduleType.Unknown -> return
            ScheduleType.Recurring        -> {
                // If we have an iCalendar, parse that into our object. Otherwise, use back-compat properties.
                if (schedule != null) {
                    val vicals = Biweekly.parse(schedule)
                    val vical = vicals.first()
                    if (vical.events.isNotEmpty()) {
                        val vevent = vical.events[0]
                        val tzInfo = vical.timezoneInfo

                        startDateTime = getDateTime(vevent.dateStart, tzInfo)
                        endDateTime = getDateTime(vevent.dateEnd, tzInfo)
                        recurrenceRule = vevent.recurrenceRule
                        recurrenceDays = getRecurrenceDays(recurrenceRule)
                    }
                } else {
                    parseAccessTimeString(accessTime)
                    recurrenceRule = Rule.parseRRuleFromString(recurrence)
                    recurrenceDays = getRecurrenceDays(recurrenceRule)
                }
            }
            ScheduleType.Temporary        -> parseAccessTimeString(accessTime)
        }
    }

    /**
     * Produces DTSTART=<ISO>;DTEND=<ISO> with millisecond precision and each time's own offset,
     * the same shape that the temporary branch of parseAccessTimeString reads back.
     */
    private fun createAccessTimeString(dateStart: DateTime, dateEnd: DateTime): String {
        val formatter = ISODateTimeFormat.dateTime()
        return String.format(FORMAT_ACCESS_TIME,
            TEMPORARY_START, formatter.print(dateStart),
            TEMPORARY_END, formatter.print(dateEnd))
    }

    // Recurring schedules are written as an iCalendar string in the default time zone,
    // temporary ones as an access time string.
    fun addToJsonObject(jsonObject: JsonObject) {
        jsonObject.add(ACCESS_TYPE, JsonPrimitive(type.value))
        when (type) {
            ScheduleType.Recurring -> {
                val zone = DateTimeZone.getDefault()
                jsonObject.add(SCHEDULE, JsonPrimitive(getRFC5545String(zone)))
            }
            // A temporary schedule missing either time writes only the access type.
            ScheduleType.Temporary -> if (startDateTime != null && endDateTime != null)
                jsonObject.add(ACCESS_TIMES, JsonPrimitive(createAccessTimeString(startDateTime!!, endDateTime!!)))
            else -> return
        }
    }

    /**
     * Returns null unless both times are set, so callers must handle a schedule without times.
     */
    internal fun getAccessTimeString(): String? {
        return if (startDateTime != null && endDateTime != null) {
            createAccessTimeString(startDateTime!!, endDateTime!!)
        } else null

    }

    // Collects the BYDAY days of the rule; empty when there are none.
    private fun getRecurrenceDays(rrule: RecurrenceRule?) : Set<DayOfWeek> {
        rrule ?: return emptySet()
        // Only the weekday of each BYDAY entry is kept, so any numeric prefix on an entry is
        // dropped and repeated days collapse into one set member.
        val weeklyRecurRules = (rrule.value as Recurrence).byDay
        weeklyRecurRules?.let {
            if (it.isEmpty()) {
                return EnumSet.noneOf(DayOfWeek::class.java)
            }
            val days = EnumSet.noneOf(DayOfWeek::class.java) !!
            for (byDay in it)
                days.add(byDay.day)
            return days
        }
        return EnumSet.noneOf(DayOfWeek::class.java)
    }

    /**
     * Recurring: "STARTSEC=<seconds>;ENDSEC=<seconds>" relative to today's start.
     * Otherwise: "DTSTART=<ISO 8601>;DTEND=<ISO 8601>", parsed as UTC.
     */
    private fun parseAccessTimeString(accessTime: String?) {
        if (TextUtils.isEmpty(accessTime))
            return
        if (type == ScheduleType.Recurring) {
            // Assumes STARTSEC= comes first and ENDSEC= directly follows the first semicolon. For
            // STARTSEC=3600;ENDSEC=7200, startIdx is 0 and endIdx is 13, so the start text spans
            // indices 9 to 13 and reads 3600. The end text starts at 13+1+7 = 21 and reads 7200.
            val startIdx = accessTime!!.indexOf(RECURRING_START)
            val endIdx = accessTime.indexOf(';')
            if (startIdx > -1) {
                var temp = accessTime.substring(startIdx + RECURRING_START.length, endIdx)
                val startSec = Integer.parseInt(temp)
                // The seconds are added to today's midnight in the default time zone, so 3600
                // becomes 01:00 local time today.
                startDateTime = DateTime.now().withTimeAtStartOfDay().plusSeconds(startSec)

                temp = accessTime.substring(endIdx + 1 + RECURRING_END.length, accessTime.length)
                val endSec = Integer.parseInt(temp)
                endDateTime = DateTime.now().withTimeAtStartOfDay().plusSeconds(endSec)
            }
        } else {
            val startIdx = accessTime!!.indexOf(TEMPORARY_START)
            val endIdx = accessTime.indexOf(';')
            // Parsed instants are converted to UTC, whatever offset the text carries.
            val parser: DateTimeFormatter = ISODateTimeFormat.dateTimeParser().withZoneUTC()
            if (startIdx > -1) {
                var temp = accessTime.substring(startIdx + TEMPORARY_START.length, endIdx)
                startDateTime = parser.parseDateTime(temp)
                temp = accessTime.substring(endIdx + 1 + TEMPORARY_END.length, accessTime.length)
                endDateTime = parser.parseDateTime(temp)
            }
        }
    }

    override fun toString() = "Schedule{type=$type, startDateTime=$startDateTime, endDateTime=$endDateTime, recurrenceDays=$recurrenceDays, rrule=$recurrenceRule}"

    companion object {
        const val TAG = "AccessSchedule"

        const val ACCESS_TYPE = "accessType"
        const val ACCESS_TIMES = "accessTimes"       // for temporary; only 1 pair
        const val SCHEDULE = "schedule"              // iCal format of recurring

        const val TEMPORARY_START = "DTSTART="
        const val TEMPORARY_END = "DTEND="
        const val FORMAT_ACCESS_TIME = "%s%s;%s%s"

        const val RECURRING_START = "STARTSEC="
        const val RECURRING_END = "ENDSEC="

        val ALWAYS = AccessSchedule()

        // Bitmap access types used by the Bluetooth access schedules.
        internal fun computeEntryCodeAccessType(schedule: AccessSchedule): Int {
            return when (schedule.type) {
                ScheduleType.Always    -> 128  // unrestricted
                ScheduleType.Temporary -> 129  // one-shot
                ScheduleType.Recurring -> {
                    schedule.recurrenceDays?.map { 1 shl it.ordinal }?.let { if (it.isEmpty()) 0
                    else it.reduce { acc, bitVal -> acc or bitVal }} ?: 0
                }
                else                   -> 0
            }
        }

        /**
         * @param lockTimezone ZoneId for lock for Recurring schedules. Temporary
         * schedules are computed using UTC.
         *
         * @return (start, end) times for use with Bluetooth commands: seconds since
         * Unix Epoch for Temporary schedules, seconds of day for Recurring ones.
         */
        internal fun computeCredentialTimes(
            schedule: AccessSchedule,
            lockTimezone: ZoneId? = ZoneId.of(DateTimeZone.getDefault().id)): Pair<Int, Int> {
            return when (schedule.type) {
                ScheduleType.Always -> {
                    Pair(0, 0)
                }
                // Converting to UTC leaves the millis unchanged, so these are plain epoch seconds
                // truncated to Int; both times must be set.
                ScheduleType.Temporary -> {
                    Pair(
                        TimeUnit.MILLISECONDS.toSeconds(schedule.startDateTime!!.withZone(DateTimeZone.UTC).millis).toInt(),
                        TimeUnit.MILLISECONDS.toSeconds( schedule.endDateTime!!.withZone(DateTimeZone.UTC).millis).toInt()
                    )
                }
                // Each time is moved into the lock's zone and reduced to seconds since that zone's
                // midnight, so 09:30 there gives 34200 and the date part is dropped.
                ScheduleType.Recurring -> {
                    val recurTimezone = DateTimeZone.forID(lockTimezone?.id)
                    Pair(
                        schedule.startDateTime!!.withZone(recurTimezone).secondOfDay,
                        schedule.endDateTime!!.withZone(recurTimezone).secondOfDay
                    )
                }
                else -> {
                    Pair(0, 0)
                }
            }
        }
    }
}
