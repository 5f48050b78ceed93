/*
 * Builds the hub-access counterpart of UserAccessibleLock from a raw system record, with the same
 * rule wrapping and access-level translation but no credential fields.
 */
package com.tallevo.model.manageduser

import com.tallevo.model.data.manageduser.UserAccessibleWASystemData
import com.tallevo.network.model.HouseUserRules

data class UserAccessibleWASystem(
    val systemID: String,
    val hubName: String,
    val rules: HouseUserRules,
    val accessLevel: AccessLevel,
    val userIdOrInvitedUserId: String
) {
    /**
     * The data's systemId is stored as systemID, and the user id comes from the caller.
     */
    constructor(
        waSystemData: UserAccessibleWASystemData,
        userIdOrInvitedUserId: String
    ) : this(
        systemID = waSystemData.systemId,
        hubName = waSystemData.hubName,
        rules = HouseUserRules(waSystemData.rules),
        accessLevel = AccessLevel.translate(waSystemData.accessLevel),
        userIdOrInvitedUserId = userIdOrInvitedUserId
    )
}
