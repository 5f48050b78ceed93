package com.tallevo.network.model

/** Body of the access token exchange for a lock being set up. */
data class AccessTokenParams(
    val serialNumber: String,
    val authKey: String,
)
