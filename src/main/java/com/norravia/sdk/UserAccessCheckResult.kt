package com.norravia.sdk

/**
 * User status check result
 */
data class UserAccessCheckResult(
    val isUserActive: Boolean,
    val displayMessage: String = ""
)
