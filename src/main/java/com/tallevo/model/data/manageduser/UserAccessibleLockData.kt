package com.tallevo.model.data.manageduser

import com.tallevo.model.data.HouseUserRulesData

/** A lock a managed user can reach, as the cloud sends it. */
data class UserAccessibleLockData(
    val lockId: String,
    val lockName: String,
    val rules: HouseUserRulesData,
    val accessLevel: String?,
    val entryCode: String?,
    val rfidAccess: String?,
    val fingerprintAccess: String?,
    val face: String?,
    val associatedPinToFinger: String?,
    val uiWarning: String?,
)
