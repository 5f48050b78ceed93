/*
 * Returns device data fetched through the SDK's web service provider for this activity.
 */
package com.norravia.sdk

class SmartHomeBLELocksActivityFetchDeviceData(
    private val activity: SmartHomeBLELocksActivity,
) {
    fun run(): GetDeviceDataResult =
        HomeIQSDK.getWebServiceProvider().getDeviceData(activity)
}
