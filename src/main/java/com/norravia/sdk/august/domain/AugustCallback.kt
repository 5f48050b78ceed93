package com.norravia.sdk.august.domain

/**
 * Implementations may receive any number of onOperationUpdate calls; onOperationComplete reports
 * the final outcome.
 */
interface AugustCallback {
    /**
     * Called multiple times as the state of the operation changes.
     *
     * @param message A user friendly message about the state of the operation
     */
    fun onOperationUpdate(message: String)

    /**
     * Called when the operation completes, successfully or otherwise.
     *
     * @param success true if the call was successful or not
     * @param data json object that can be empty or null if type isn't
     * contained
     */
    fun onOperationComplete(success: Boolean, data: String? = null, message: String)
}
