/*
 * Builds and reads iCalendar text for a weekly access schedule. Subclasses supply the start, end
 * and weekday set, and getRFC5545String turns them into a one-event calendar with a weekly rule
 * and a default time zone. The companion helpers go the other way: one turns a parsed start or end
 * property into a Joda DateTime, and the other pulls the RRULE line out of serialized text.
 */
package com.tallevo.model.supporting.credentials.schedule

import biweekly.ICalVersion
import biweekly.ICalendar
import biweekly.component.VEvent
import biweekly.io.TimezoneAssignment
import biweekly.io.TimezoneInfo
import biweekly.io.text.ICalWriter
import biweekly.property.DateEnd
import biweekly.property.DateOrDateTimeProperty
import biweekly.property.DateStart
import biweekly.property.RecurrenceRule
import biweekly.util.DayOfWeek
import biweekly.util.Frequency
import biweekly.util.Recurrence

import java.io.StringWriter
import java.util.regex.Pattern

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

abstract class AbstractSchedule {
    abstract var startDateTime: DateTime?
    abstract var endDateTime: DateTime?
    abstract var recurrenceDays: Set<DayOfWeek>?

    internal fun getRFC5545String(dateTimeZone: DateTimeZone): String {
        val vEvent = VEvent()
        vEvent.dateStart =
            DateStart(startDateTime?.withZone(dateTimeZone)?.toDate())
        vEvent.dateEnd =
            DateEnd(endDateTime?.withZone(dateTimeZone)?.toDate())
        val freq = Frequency.WEEKLY
        val r = Recurrence.Builder(freq)
            .interval(1)
            .byDay(recurrenceDays)
            .build()
        vEvent.recurrenceRule = RecurrenceRule(r)
        val ical = ICalendar()
        ical.setProductId("//Example Vendor//Android//11.17.1")
        ical.addEvent(vEvent)
        val tzAssignment = TimezoneAssignment(dateTimeZone.toTimeZone(), dateTimeZone.id)
        ical.timezoneInfo.defaultTimezone = tzAssignment

        var str = ""

        try {
            StringWriter().use { out ->
                ICalWriter(out, ICalVersion.V2_0).use { writer ->
                    writer.write(ical)
                    str = out.toString()
                }
            }
        } catch (e: Exception) {
            // serialization failures yield an empty string
            str = ""
        }

        return str
    }

    companion object {
        protected val PATTERN_RRULE: Pattern = Pattern.compile("(RRULE:.*)")

        /**
         * The zone comes from the property's own zone first, then the calendar's default zone,
         * then UTC. The instant is kept as is; only the zone the DateTime carries changes.
         */
        fun getDateTime(
            startOrEnd: DateOrDateTimeProperty,
            timezoneInfo: TimezoneInfo
        ): DateTime {
            var tz = timezoneInfo.getTimezone(startOrEnd)
            val dtz = timezoneInfo.defaultTimezone

            if (tz == null && dtz == null) {
                return DateTime(
                    startOrEnd.value,
                    DateTimeZone.UTC
                )
            }
            if (tz == null) {
                // tz is non-null after this, because the branch above already returned when both
                // were null.
                tz = dtz
            }
            return DateTime(
                startOrEnd.value,
                DateTimeZone.forTimeZone(tz!!.timeZone)
            )
        }

        /**
         * The pattern's dot stops at a line terminator, so each match runs from RRULE: to the end
         * of its line.
         */
        fun extractRRuleFromRFC5545String(rfc5545String: String): String {
            var startedIdx = -1
            var endedIdx = -1

            val match = PATTERN_RRULE.matcher(rfc5545String)

            // the last RRULE match wins
            while (match.find()) {
                startedIdx = match.start()
                endedIdx = match.end()
            }

            // With no match, both indices stay -1 and their sum is -2; any match gives indices of
            // at least 0.
            if (startedIdx + endedIdx < 0) {
                throw RuntimeException("Error - no RRule in the ICal String!")
            }

            return rfc5545String.substring(startedIdx, endedIdx)
        }
    }
}
