package com.tallevo.model.data

/** Token for a lock being set up, exchanged for its serial number and auth key. */
data class AccessTokenResponse(val accessToken: String?)
