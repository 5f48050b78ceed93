/*
 * Reports one BLE device action to the web service. The success flag becomes "Success" or
 * "Failed", and the activity builds a status JSON from the device id, action name, status and
 * message. The provider then logs that JSON together with the action and status.
 */
package com.norravia.sdk

import com.norravia.sdk.homeiqrc.constants.BLEDeviceAction
import com.norravia.sdk.utils.Logger

private const val TAG = "SmartHomeBLELocksActivity"

class SmartHomeBLELocksActivityLogBLEEvent(
    private val success: Boolean,
    private val activity: SmartHomeBLELocksActivity,
    private val deviceId: String,
    private val action: BLEDeviceAction,
    private val message: String,
) {
    fun run() {
        try {
            val webServiceProvider = HomeIQSDK.getWebServiceProvider()
            val status = if (success) "Success" else "Failed"

            // Build status_message JSON with key-value pairs
            val statusMessageJson = activity.buildStatusMessageJson(
                deviceId,
                action.name,
                status,
                message,
            )

            // Pass the built JSON string directly as status_message
            webServiceProvider.logBLEDeviceEvent(
                activity,
                deviceId,
                action,
                status,
                statusMessageJson,
            )

            Logger.d(TAG, "BLE event logged: $action, success=$success, message=$message")
        } catch (e: Exception) {
            // Any exception from building or sending is caught here, so a failed report never
            // reaches the caller.
            Logger.e(TAG, "Failed to log BLE event: ${e.message}")
        }
    }
}
