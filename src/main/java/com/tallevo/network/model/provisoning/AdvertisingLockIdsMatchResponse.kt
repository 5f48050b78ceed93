package com.tallevo.network.model.provisoning

/**
 * Whether one of the advertised lock ids belongs to the serial number, whether that lock is
 * already registered, and whether the current user owns it.
 */
data class AdvertisingLockIdsMatchResponse(
    val matched: Boolean,
    val registered: Boolean,
    val isOwner: Boolean
)
