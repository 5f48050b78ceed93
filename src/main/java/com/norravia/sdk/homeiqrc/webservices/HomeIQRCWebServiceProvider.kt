/*
 * Puts the SDK's web-service interface in front of the request classes. onInitialize loads the SDK
 * config into a WebServiceUtil. Each request method then creates a new LogBLEDeviceEventsWs,
 * HIQRegisterRCUserWs or HIQRequestWs and copies its outcome into an SDK result type, turning a
 * null message or payload into "". Every request method catches any Exception, logs it under TAG
 * and returns a fallback result instead of throwing. Most fallbacks report failure with the
 * exception message. checkBLESyncRequired instead reports that no sync is needed, and
 * checkUserHasUnitAccess reports that the user has access.
 */
package com.norravia.sdk.homeiqrc.webservices

import android.content.Context

import com.norravia.sdk.AddVisitorResult
import com.norravia.sdk.BLESyncCheckResult
import com.norravia.sdk.GetDeviceDataResult
import com.norravia.sdk.GetKeyholdersResult
import com.norravia.sdk.HomeIQSDKConfig
import com.norravia.sdk.NorraViaWebServiceProvider
import com.norravia.sdk.LockDeviceData
import com.norravia.sdk.ResendPinResult
import com.norravia.sdk.RevokeVisitorResult
import com.norravia.sdk.UserAccessCheckResult
import com.norravia.sdk.WebServiceResult
import com.norravia.sdk.homeiqrc.constants.BLEDeviceAction
import com.norravia.sdk.utils.Logger

/**
 * Web service provider for NorraVia.
 *
 * This implementation wraps the internal web service classes
 * to allow them to be used through the SDK interface system.
 */
class HomeIQRCWebServiceProvider : NorraViaWebServiceProvider {

    companion object {
        /**
         * Log tag for every message this provider writes through Logger.
         */
        private const val TAG = "NorraViaPortalWSProvider"
    }

    override fun onInitialize(config: HomeIQSDKConfig) {
        // Configure WebServiceUtil with all parameters from config
        configureWebServiceUtil(config)
    }

    /**
     * Configure WebServiceUtil with received parameters
     */
    private fun configureWebServiceUtil(config: HomeIQSDKConfig) {
        // clearAll runs before any setter, so this whole block sets its values on an instance that
        // has just been cleared.
        WebServiceUtil().apply {
            // The three environment flags are passed as the strings "true" or "false", and at most
            // one can be "true". For example, environment "UAT" gives "false", "true", "false",
            // while any value other than qa, uat or dev, in any case, gives all three as "false".
            // webServiceUrl is passed both here and to setAuthenticationParameters.
            clearAll()

            // Set authentication parameters
            setAuthenticationParameters(
                config.username,
                config.password,
                config.accessToken,
                config.phoneNumber,
                config.verificationCode,
                config.isUsingVerificationCode,
                config.whiteLabelCompany,
                config.whiteLabelProperty,
                config.whiteLabelPortfolio,
                config.appName,
                config.webServiceUrl,
                config.userId,
                config.versionName,
                config.deviceLanguage,
                config.loginMethodType,
                config.pmuserexresxrefid,
                config.isGuarantor,
                config.flexPersonHmy,
                config.flexPropId
            )

            // Set additional parameters using the full setup function
            setAdditionalParameters(
                config.country,
                config.notificationToken,
                if (config.environment.equals("qa", ignoreCase = true)) "true" else "false",
                if (config.environment.equals("uat", ignoreCase = true)) "true" else "false",
                if (config.environment.equals("dev", ignoreCase = true)) "true" else "false",
                null,
                config.theme,
                null,
                config.webServiceUrl
            )

            // Store extra/custom parameters that don't have dedicated fields
            if (config.extraParameters.isNotEmpty()) {
                // setExtraParameters is called only for a non-empty map, so an empty one leaves
                // the extra parameters as clearAll left them.
                setExtraParameters(config.extraParameters)
            }
        }

        // The count is logged even when it is zero.
        Logger.d(TAG, "WebServiceUtil configured with ${config.extraParameters.size} extra parameters")
    }

    override fun logBLEDeviceEvent(
        context: Context,
        deviceId: String,
        action: BLEDeviceAction,
        status: String,
        statusMessage: String
    ): WebServiceResult {
        return try {
            val ws = LogBLEDeviceEventsWs()
            ws.logBLEDeviceEvent(context, deviceId, action, status, statusMessage)
            // A success reported with a null message becomes an empty message, not "Unknown
            // error"; that text is only used when an exception has no message.
            WebServiceResult(ws.isSuccess(), ws.getMessageText() ?: "")
        } catch (e: Exception) {
            Logger.e(TAG, "Error logging BLE device event: ${e.message}")
            WebServiceResult(false, e.message ?: "Unknown error")
        }
    }

    override fun registerUser(
        context: Context,
        deviceKey: String,
        notificationToken: String
    ): WebServiceResult {
        return try {
            val ws = HIQRegisterRCUserWs()
            ws.registerRCUser(context, deviceKey, notificationToken)
            WebServiceResult(ws.isSuccess(), ws.getMessageText() ?: "")
        } catch (e: Exception) {
            Logger.e(TAG, "Error registering user: ${e.message}")
            WebServiceResult(false, e.message ?: "Unknown error")
        }
    }

    override fun checkBLESyncRequired(context: Context): BLESyncCheckResult {
        return try {
            val ws = HIQRequestWs()
            val result = ws.checkBLESyncRequired(context)
            BLESyncCheckResult(result.isSyncRequired, result.displayMessage ?: "")
        } catch (e: Exception) {
            Logger.e(TAG, "Error checking BLE sync required: ${e.message}")
            // On any exception the caller is told that no sync is required, with no message.
            BLESyncCheckResult(false, "")
        }
    }

    override fun checkUserHasUnitAccess(context: Context): UserAccessCheckResult {
        return try {
            val ws = HIQRequestWs()
            val result = ws.checkRCUserHasUnitAccess(context)
            UserAccessCheckResult(result.isUserActive, result.displayMessage ?: "")
        } catch (e: Exception) {
            // This fallback is the opposite of the other methods: a failed check reports the user
            // as active with unit access.
            Logger.e(TAG, "Error checking user access: ${e.message}")
            // Default to having access on error
            UserAccessCheckResult(true, "")
        }
    }

    override fun getKeyholders(context: Context): GetKeyholdersResult {
        return try {
            val ws = HIQRequestWs()
            val result = ws.getKeyholders(context)
            // The keyholder list is returned as the raw JSON string, without parsing. A null
            // payload becomes "", so callers must expect an empty string when the request fails.
            GetKeyholdersResult(result.success, result.keyholdersJson ?: "", result.errorMessage ?: "")
        } catch (e: Exception) {
            Logger.e(TAG, "Error getting keyholders: ${e.message}")
            GetKeyholdersResult(false, "", e.message ?: "Unknown error")
        }
    }

    override fun revokeVisitor(context: Context, unitUserId: String): RevokeVisitorResult {
        return try {
            val ws = HIQRequestWs()
            val result = ws.revokeVisitor(context, unitUserId)
            RevokeVisitorResult(result.success, result.message ?: "")
        } catch (e: Exception) {
            Logger.e(TAG, "Error revoking visitor: ${e.message}")
            RevokeVisitorResult(false, e.message ?: "Unknown error")
        }
    }

    override fun addVisitor(
        context: Context,
        name: String,
        email: String,
        phoneNumber: String,
        startDate: String,
        endDate: String,
        is24Hrs: Boolean,
        isCustomSchedule: Boolean,
        isLimitVisitorAccess: Boolean,
        recurrenceType: String,
        unitUserId: String?
    ): AddVisitorResult {
        return try {
            val ws = HIQRequestWs()
            // The arguments are forwarded in their declared order, and a null unitUserId is passed
            // on unchanged.
            val result = ws.addVisitor(
                context, name, email, phoneNumber, startDate, endDate,
                is24Hrs, isCustomSchedule, isLimitVisitorAccess, recurrenceType, unitUserId
            )
            AddVisitorResult(result.success, result.message ?: "")
        } catch (e: Exception) {
            Logger.e(TAG, "Error adding visitor: ${e.message}")
            AddVisitorResult(false, e.message ?: "Unknown error")
        }
    }

    override fun resendPin(context: Context, unitUserId: String): ResendPinResult {
        return try {
            val ws = HIQRequestWs()
            val result = ws.resendPin(context, unitUserId)
            ResendPinResult(result.success, result.message ?: "")
        } catch (e: Exception) {
            Logger.e(TAG, "Error resending PIN: ${e.message}")
            // Unlike the other methods, this fallback for an exception without a message names the
            // PIN resend.
            ResendPinResult(false, e.message ?: "Unknown error when requesting resend of pin.")
        }
    }

    override fun getDeviceData(context: Context): GetDeviceDataResult {
        return try {
            val ws = HIQRequestWs()
            val result = ws.getDeviceData(context)
            // Each lock entry becomes a LockDeviceData built from its lock id, device name and
            // battery percentage, in the order the request returned them. Failure, whether
            // reported or from an exception, goes with an error message, and the exception path
            // returns an empty list.
            GetDeviceDataResult(
                result.success,
                result.lockData.map { LockDeviceData(it.hubLessLockId, it.deviceName, it.batteryPercentage) },
                result.errorMessage ?: ""
            )
        } catch (e: Exception) {
            Logger.e(TAG, "Error getting device data: ${e.message}")
            GetDeviceDataResult(
                false,
                emptyList(),
                e.message ?: "Unknown error"
            )
        }
    }
}
