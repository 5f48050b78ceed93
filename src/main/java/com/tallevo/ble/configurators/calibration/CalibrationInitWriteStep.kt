/*
 * Prepares the lock for calibration and picks the next step. The BLE calibration timeout is set to
 * 120, orientation is cleared, and the current auto-lock duration is saved in the manager and then
 * set to 0, each only after the previous one succeeded. The capabilities then decide between a
 * door-sense prompt and manual lock.
 */
package com.tallevo.ble.configurators.calibration

import com.tallevo.ble.configurators.ConfiguratorV1
import com.tallevo.ble.configurators.Parameter
import com.tallevo.ble.configurators.calibration.CalibrationManager.CalibrationStep
import com.tallevo.ble.configurators.calibration.CalibrationManager.CalibrationStepResult
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.network.AuResult
import com.tallevo.network.getOrThrow
import com.google.gson.JsonObject

/**
 * Configures timeouts/orientation and decides if Doorsense calibration is needed.
 */
internal class CalibrationInitWriteStep(
    private val configurator: ConfiguratorV1,
    private val lockCapabilitiesResponse: LockCapabilitiesResponse,
    private val manager: CalibrationManager,
    private val connection: LockConnection,
) {
    suspend fun execute(step: CalibrationStep): CalibrationStepResult {
        // Each operation only runs while the previous one succeeded
        var result: AuResult<*> = configurator.write(Parameter.CalibrationBLETimeout(120L))
        if (result is AuResult.Success) {
            result = configurator.write(Parameter.ClearOrientation())
        }
        if (result is AuResult.Success) {
            // This reply is unwrapped at once, so a failure here throws instead of reaching the
            // final check.
            val duration = connection.send(Command.GetAutoLockDuration).getOrThrow()
            manager.autoLockDuration = manager.extractValue(duration as JsonObject)
            // Replaces the unwrapped reply with a Success placeholder so the chain continues.
            result = AuResult.Success(Unit)
        }
        if (result is AuResult.Success) {
            result = connection.send(Command.SetAutoLockDuration(0))
        }
        // Applied to whatever result the chain stopped on, so the first failed operation is the
        // one checked.
        result.getOrThrow()

        // Example: a sensor flag of null or false with doorSense null or true gives
        // PromptDoorSense, while a sensor flag of true or doorSense false gives ManualLock.
        val needsDoorSensePrompt =
            lockCapabilitiesResponse.uxCapabilities?.hasDoorPositionSensor != true &&
                lockCapabilitiesResponse.doorSense != false
        return if (!needsDoorSensePrompt) {
            val uxCapabilities = manager.calibrationAssets?.calibrationClosedLocked
            CalibrationStepResult(
                previousStep = step,
                currentStep = CalibrationStep.ManualLock,
                uxCapabilities?.image,
                uxCapabilities?.instructionText
            )
        } else {
            val uxCapabilities = manager.calibrationAssets?.calibrationDoorsenseStart
            CalibrationStepResult(
                previousStep = step,
                currentStep = CalibrationStep.PromptDoorSense,
                uxCapabilities?.image,
                uxCapabilities?.instructionText
            )
        }
    }
}
