/*
 * Moves calibration from the given step to ManualLock, filling the result's image and instruction
 * text from the closed-locked assets.
 */
package com.tallevo.ble.configurators.calibration

import com.tallevo.ble.configurators.calibration.CalibrationManager.CalibrationStep
import com.tallevo.ble.configurators.calibration.CalibrationManager.CalibrationStepResult

internal class CalibrationInitManualLockStep(private val manager: CalibrationManager) {
    suspend fun execute(step: CalibrationStep): CalibrationStepResult {
        // If calibrationAssets is null, both fields are passed as null.
        val uxCapabilities = manager.calibrationAssets?.calibrationClosedLocked
        return CalibrationStepResult(
            previousStep = step,
            currentStep = CalibrationStep.ManualLock,
            uxCapabilities?.image,
            uxCapabilities?.instructionText
        )
    }
}
