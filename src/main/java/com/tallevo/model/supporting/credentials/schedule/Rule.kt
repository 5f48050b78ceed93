package com.tallevo.model.supporting.credentials.schedule

import biweekly.ICalVersion
import biweekly.io.ParseContext
import biweekly.io.scribe.property.RecurrenceRuleScribe
import biweekly.parameter.ICalParameters
import biweekly.property.RecurrenceRule
import com.tallevo.model.credentials.Credential
import com.tallevo.model.data.RuleScheduleData

/**
 * One access rule of a user: when access is given (accessType, accessTimes, recurrence) and, for
 * credential rules, the credential's state.
 */
data class Rule(
    val accessType: String?,
    val accessTimes: String?,
    val recurrence: String?,
    val state: Credential.State? = null,
) {
    companion object {
        /** Reads an RRULE text ("RRULE:FREQ=..." or "FREQ=..."); null for null or unreadable text. */
        fun parseRRuleFromString(rrule: String?): RecurrenceRule? {
            if (rrule.isNullOrBlank()) return null
            val value = rrule.trim().removePrefix("RRULE:")
            return try {
                RecurrenceRuleScribe().parseText(value, null, ICalParameters(), ParseContext().apply { version = ICalVersion.V2_0 })
                    .takeIf { it.value?.frequency != null }
            } catch (e: RuntimeException) {
                null
            }
        }

        fun fromOtherSchedule(schedule: RuleScheduleData.OtherSchedules): Rule =
            Rule(schedule.accessType, schedule.accessTimes, schedule.accessRecurrence)

        fun fromCredentialSchedules(schedule: RuleScheduleData.LockPinCredentialSchedules): Rule =
            Rule(schedule.accessType, schedule.accessTimes, schedule.accessRecurrence, schedule.state)

        fun fromAlarmSchedule(schedule: RuleScheduleData.AlarmSchedule): Rule =
            Rule(schedule.accessType, schedule.accessTimes, schedule.accessRecurrence)
    }
}
