/*
 * Groups the cloud's schedule shapes for a user's rules. All three share accessType, accessTimes
 * and accessRecurrence, and only the credential schedule adds a State.
 */
package com.tallevo.model.data

import com.tallevo.model.credentials.Credential

/** Access schedules as the cloud sends them in a user's rules. */
class RuleScheduleData {

    data class AlarmSchedule(
        val accessType: String?,
        val accessTimes: String?,
        val accessRecurrence: String?,
    )

    data class OtherSchedules(
        val accessType: String?,
        val accessTimes: String?,
        val accessRecurrence: String?,
    )

    /**
     * The state is already a Credential.State here, not raw text.
     */
    data class LockPinCredentialSchedules(
        val accessType: String?,
        val accessTimes: String?,
        val accessRecurrence: String?,
        val state: Credential.State?,
    )
}
