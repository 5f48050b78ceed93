package com.tallevo.model.data

/** The lock as added to a house. */
data class LockInfoResponse(
    val lockId: String?,
    val houseId: String?,
    val lockName: String?,
)
