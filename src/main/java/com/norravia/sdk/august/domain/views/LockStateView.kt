package com.norravia.sdk.august.domain.views

/**
 * Lock state as reported for the lock
 */
data class LockStateView(val lockState: String)
