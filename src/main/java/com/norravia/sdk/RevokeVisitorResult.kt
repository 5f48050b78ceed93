/*
 * Immutable result value holding a success flag and an optional message.
 */
package com.norravia.sdk

data class RevokeVisitorResult(
    val success: Boolean,
    val message: String = "",
)
