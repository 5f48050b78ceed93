package com.tallevo.model.data

/** A user's rules in a house, as the cloud sends them. */
data class HouseUserRulesData(
    val lockPinCredentialsSchedule: List<RuleScheduleData.LockPinCredentialSchedules>?,
    val waSystemSchedules: List<RuleScheduleData.OtherSchedules>?,
    val alarmSchedules: RuleScheduleData.AlarmSchedule?,
    val otherSchedules: List<RuleScheduleData.OtherSchedules>?,
)
