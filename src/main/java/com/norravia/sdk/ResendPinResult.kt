package com.norravia.sdk

/**
 * Result of resend PIN web service call.
 */
data class ResendPinResult(
    val success: Boolean,
    val message: String = ""
)
