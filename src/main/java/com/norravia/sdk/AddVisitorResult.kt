package com.norravia.sdk

/**
 * Result returned when adding a visitor.
 *
 * @property success true if the visitor was added successfully
 * @property message Success or error message
 */
data class AddVisitorResult(
    val success: Boolean,
    val message: String = ""
)
