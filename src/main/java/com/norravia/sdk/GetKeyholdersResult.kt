package com.norravia.sdk

/**
 * Result returned when fetching keyholders.
 *
 * @property success true if keyholders were fetched successfully
 * @property keyholdersJson JSON containing the keyholders
 * @property errorMessage Error message if unsuccessful
 */
data class GetKeyholdersResult(
    val success: Boolean,
    val keyholdersJson: String = "",
    val errorMessage: String = ""
)
