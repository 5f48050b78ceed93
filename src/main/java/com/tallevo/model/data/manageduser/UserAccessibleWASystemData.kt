package com.tallevo.model.data.manageduser

import com.tallevo.model.data.HouseUserRulesData

/** An alarm system a managed user can reach, as the cloud sends it. */
data class UserAccessibleWASystemData(
    val systemId: String,
    val hubName: String,
    val rules: HouseUserRulesData,
    val accessLevel: String?,
)
