package com.tallevo.provisioning.firmwareUpdates.firmwareUpdateTask

/**
 * Throw an error if battery is low
 * */
internal suspend fun checkBatteryLow(progress: EuropaFirmwareUpdateTask.ProgressResponse) {
    // Throws kotlin.Error, not an Exception, so catch (e: Exception) handlers do not stop it.
    if (progress.state == EuropaFirmwareUpdateTask.ProgressState.BATTERY_LOW) {
        throw Error("Battery Level is Low for Lock, Cannot proceed with OTA")
    }
}
