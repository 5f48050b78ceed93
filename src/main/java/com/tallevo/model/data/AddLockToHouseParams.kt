package com.tallevo.model.data

/** What the cloud needs to add a lock to a house. */
data class AddLockToHouseParams(
    val lockId: String,
    val houseId: String,
    val lockName: String? = null,
    val serialNumber: String? = null,
)
