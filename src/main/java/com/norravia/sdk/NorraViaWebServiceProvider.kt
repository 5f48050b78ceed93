package com.norravia.sdk

import android.content.Context
import com.norravia.sdk.homeiqrc.constants.BLEDeviceAction

/**
 * Interface that host apps implement to provide web service functionality.
 *
 * Each method receives the calling context.
 */
interface NorraViaWebServiceProvider {

    /**
     * Called once during [HomeIQSDK.initialize].
     */
    fun onInitialize(config: HomeIQSDKConfig) {}

    /**
     * Get device data for BLE lock sync.
     *
     * @param context The calling activity's context
     * @return [GetDeviceDataResult]
     */
    fun getDeviceData(context: Context): GetDeviceDataResult

    /**
     * Register user device key with host web service.
     *
     * @param context The calling activity's context
     * @param deviceKey The device key to register
     * @param notificationToken The notification token used for push notifications
     * @return [WebServiceResult]
     */
    fun registerUser(
        context: Context,
        deviceKey: String,
        notificationToken: String
    ): WebServiceResult

    /**
     * Log a BLE device event via host web service.
     *
     * @param context The calling activity's context
     * @param deviceId The device ID
     * @param action The action performed
     * @param status The status of the operation
     * @param statusMessage The status message
     * @return [WebServiceResult]
     */
    fun logBLEDeviceEvent(
        context: Context,
        deviceId: String,
        action: BLEDeviceAction,
        status: String,
        statusMessage: String
    ): WebServiceResult

    /**
     * Get keyholders list.
     *
     * @param context The calling activity's context
     * @return [GetKeyholdersResult]
     */
    fun getKeyholders(context: Context): GetKeyholdersResult

    /**
     * Check if user has access to the configured unit.
     *
     * @param context The calling activity's context
     * @return [UserAccessCheckResult]
     */
    fun checkUserHasUnitAccess(context: Context): UserAccessCheckResult

    /**
     * Check if BLE lock sync is required.
     *
     * @param context The calling activity's context
     * @return [BLESyncCheckResult]
     */
    fun checkBLESyncRequired(context: Context): BLESyncCheckResult

    /**
     * Resend PIN to a visitor.
     *
     * @param context The calling activity's context
     * @param unitUserId The unitUserId of the visitor to send PIN to
     * @return [ResendPinResult] with success status and optional message
     */
    fun resendPin(
        context: Context,
        unitUserId: String
    ): ResendPinResult

    /**
     * Add a visitor with access schedule via host web service.
     *
     * @param context The calling activity's context
     * @param name Name of the visitor
     * @param email Email address of the visitor
     * @param phoneNumber Phone number of the visitor
     * @param startDate Start of the access schedule
     * @param endDate End of the access schedule
     * @param is24Hrs If true, access is available 24 hours
     * @param isCustomSchedule If true, a custom schedule is used
     * @param isLimitVisitorAccess If true, visitor access is limited
     * @param recurrenceType Recurrence type of the schedule
     * @param unitUserId Optional unit user ID
     * @return [AddVisitorResult]
     */
    fun addVisitor(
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
        unitUserId: String? = null
    ): AddVisitorResult

    /**
     * Revoke visitor access via host web service.
     *
     * @param context The calling activity's context
     * @param unitUserId The unitUserId to revoke
     * @return [RevokeVisitorResult] with success status and optional message
     */
    fun revokeVisitor(
        context: Context,
        unitUserId: String
    ): RevokeVisitorResult
}
