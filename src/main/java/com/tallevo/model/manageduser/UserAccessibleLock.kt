/*
 * Builds a lock-access model from a raw lock record: the secondary constructor copies the id, name
 * and warning unchanged, wraps the rules in HouseUserRules, and maps the access level and all five
 * credential fields through their translate calls.
 */
package com.tallevo.model.manageduser

import com.tallevo.model.data.manageduser.UserAccessibleLockData
import com.tallevo.network.model.HouseUserRules

data class UserAccessibleLock(
    val lockId: String,
    val lockName: String,
    val rules: HouseUserRules,
    val accessLevel: AccessLevel,
    val entryCode: ConfiguredValue,
    val rfidAccess: ConfiguredValue,
    val fingerprintAccess: ConfiguredValue,
    val face: ConfiguredValue,
    val associatedPinToFinger: ConfiguredValue,
    val uiWarning: String?,
    val userIdOrInvitedUserId: String
) {
    /**
     * The user or invited-user id is not read from the lock data, so the caller supplies it
     * alongside the record.
     */
    constructor(lockData: UserAccessibleLockData, userIdOrInvitedUserId: String) : this(
        lockId = lockData.lockId,
        lockName = lockData.lockName,
        rules = HouseUserRules(lockData.rules),
        accessLevel = AccessLevel.translate(lockData.accessLevel),
        entryCode = ConfiguredValue.translate(lockData.entryCode),
        rfidAccess = ConfiguredValue.translate(lockData.rfidAccess),
        fingerprintAccess = ConfiguredValue.translate(lockData.fingerprintAccess),
        face = ConfiguredValue.translate(lockData.face),
        associatedPinToFinger = ConfiguredValue.translate(lockData.associatedPinToFinger),
        uiWarning = lockData.uiWarning,
        userIdOrInvitedUserId = userIdOrInvitedUserId
    )
}
