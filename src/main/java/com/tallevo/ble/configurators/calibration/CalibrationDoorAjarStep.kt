/*
 * Records the door-ajar position for manual magnetometer calibration, then advances the flow to
 * DoorClosed. The command is sent first. Only after getOrThrow returns is a result built, using
 * the closed-door image and text that tell the user what to do next.
 */
package com.tallevo.ble.configurators.calibration

import com.tallevo.ble.configurators.calibration.CalibrationManager.CalibrationStep
import com.tallevo.ble.configurators.calibration.CalibrationManager.CalibrationStepResult
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.supporting.position.DoorPosition
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.getOrThrow

internal class CalibrationDoorAjarStep(
    private val connection: LockConnection,
    private val calibrationManager:CalibrationManager
) : suspend (CalibrationStep) -> CalibrationStepResult {
    /**
     * previousStep echoes the step passed in, so the caller sees both where it was and that
     * DoorClosed follows.
     */
    override suspend fun invoke(currentStep: CalibrationStep): CalibrationStepResult {
        connection.send(
            Command.CalibrateMagnetometer(
                lockPosition = LockPosition.Unlocked,
                doorPosition = DoorPosition.Ajar,
                manual = true
            )
        )
            .getOrThrow()

        val nextStep = CalibrationStep.DoorClosed

        // The safe calls make image and text null when the manager has no assets or no closed-door
        // entry. The result is still returned in that case.
        val image = calibrationManager.calibrationAssets?.calibrationClosed?.image
        val instructionText = calibrationManager.calibrationAssets?.calibrationClosed?.instructionText
        return CalibrationStepResult(
            previousStep = currentStep,
            currentStep = nextStep,
            imageUrl = image,
            stepDescription = instructionText
        )
    }
}
