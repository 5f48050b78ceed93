/*
 * Builds the serializable set of a house user's schedule rules from HouseUserRulesData. The
 * private companion helpers turn each schedule kind into Rule objects through the matching Rule
 * factory. A null input counts as no rules: list fields fall back to one shared empty list, and
 * the single alarm rule falls back to null. Lock PIN credential schedules are the only kind
 * filtered before mapping, and the second constructor fills in just the alarm rule.
 */
package com.tallevo.network.model

import com.tallevo.model.credentials.Credential
import com.tallevo.model.data.HouseUserRulesData
import com.tallevo.model.data.RuleScheduleData
import com.tallevo.model.supporting.credentials.schedule.Rule
import com.google.gson.annotations.SerializedName

data class HouseUserRules(
    @SerializedName("lockPinCredentialsSchedule")
    val lockPinCredentialsSchedule: List<Rule>,

    @SerializedName("waSystemSchedules")
    val waSystemSchedules: List<Rule>,

    @SerializedName("alarmSchedule")
    val alarmSchedules: Rule?,

    @SerializedName("otherSchedules")
    val otherSchedules: List<Rule>
) {

    constructor(data: HouseUserRulesData): this(
        lockPinCredentialsSchedule = validateAndSiftCredential(data.lockPinCredentialsSchedule),
        waSystemSchedules = validateAndSiftWindowSystem(data.waSystemSchedules),
        alarmSchedules = validateAndSiftAlarmSystem(data.alarmSchedules),
        otherSchedules = validateAndSiftOther(data.otherSchedules)
    )

    /**
     * This is the alarm-only variant, so passing null yields an instance whose lists are all empty
     * and whose alarmSchedules is null.
     */
    constructor(alarmRulesData: RuleScheduleData.AlarmSchedule?): this(
        lockPinCredentialsSchedule = EMPTY_RULES_LIST,
        waSystemSchedules = EMPTY_RULES_LIST,
        alarmSchedules = validateAndSiftAlarmSystem(alarmRulesData),
        otherSchedules = EMPTY_RULES_LIST
    )

    private companion object {
        // One immutable list instance is shared by every field and object that has no rules.
        private val EMPTY_RULES_LIST = listOf<Rule>()
        private fun validateAndSiftOther(rules: List<RuleScheduleData.OtherSchedules>?): List<Rule> {
            return if (rules != null)
                rules.map { Rule.fromOtherSchedule(it) }
            else
                EMPTY_RULES_LIST
        }
        // Drops "always" credentials unless they are being deleted
        private fun validateAndSiftCredential(rules: List<RuleScheduleData.LockPinCredentialSchedules>?): List<Rule> {
            return if (rules != null)
                rules.filter {
                    // For example, an "always" schedule in state DELETING passes this filter while
                    // one in any other state is removed, and schedules with any other access type
                    // always pass.
                    !(it.accessType == "always" && it.state != Credential.State.DELETING)
                }.map { Rule.fromCredentialSchedules(it) }
            else
                EMPTY_RULES_LIST
        }
        private fun validateAndSiftWindowSystem(rules: List<RuleScheduleData.OtherSchedules>?): List<Rule> {
            return if (rules != null)
                rules.map { Rule.fromOtherSchedule(it) }
            else
                EMPTY_RULES_LIST
        }
        private fun validateAndSiftAlarmSystem(rules: RuleScheduleData.AlarmSchedule?): Rule? {
            return if (rules != null)
                Rule.fromAlarmSchedule(rules)
            else
                null
        }
    }
}
