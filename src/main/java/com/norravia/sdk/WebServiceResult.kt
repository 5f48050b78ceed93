/*
 * Holds a success flag and a message that defaults to empty.
 */
package com.norravia.sdk

data class WebServiceResult(
    val success: Boolean,
    val message: String = ""
)
