package com.tallevo.ble2

/**
 * The lock's answer to a [LockAction]: [result] is "FAILED" when it did not happen.
 */
data class LockActionResult(
    val result: String,
    val errorString: String,
)
