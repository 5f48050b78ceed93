/*
 * Records the door-closed position for manual magnetometer calibration and moves the flow to
 * AutoCalibration. Once the send passes getOrThrow, the step reuses the closed-door image with
 * fixed instruction text, because the next step is a test rather than another door position.
 */
package com.tallevo.ble.configurators.calibration

import com.tallevo.ble.configurators.calibration.CalibrationManager.CalibrationStep
import com.tallevo.ble.configurators.calibration.CalibrationManager.CalibrationStepResult
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.supporting.position.DoorPosition
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.getOrThrow

internal class CalibrationDoorClosedStep(
    private val connection: LockConnection,
    private val calibrationManager:CalibrationManager
) : suspend (CalibrationStep) -> CalibrationStepResult {
    override suspend fun invoke(currentStep: CalibrationStep): CalibrationStepResult {
        // This is the same command as the other door steps with only doorPosition changed. The
        // lock stays Unlocked for each sample.
        connection.send(
            Command.CalibrateMagnetometer(
                lockPosition = LockPosition.Unlocked,
                doorPosition = DoorPosition.Closed,
                manual = true
            )
        )
        .getOrThrow()

        val nextStep = CalibrationStep.AutoCalibration

        val image = calibrationManager.calibrationAssets?.calibrationClosed?.image
        // The text is fixed rather than read from calibrationAssets, so it appears even when the
        // assets are null.
        val instructionText = "We are going to Test your Calibration, Kindly click continue"
        return CalibrationStepResult(
            previousStep = currentStep,
            currentStep = nextStep,
            imageUrl = image,
            stepDescription = instructionText
        )
    }
}
