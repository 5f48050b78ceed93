/*
 * Runs the manual-unlock calibration step. With DoorSense on, it first commits an unlocked, closed
 * magnetometer sample. It then reads the current angle as the unlock angle and has
 * CalibrationManager compute the calibration result. Then it either moves on to DoorWideOpen or,
 * without DoorSense, writes the auto-lock duration and finishes calibration. Every lock command
 * goes through getOrThrow, so any failure throws and the flow does not advance.
 */
package com.tallevo.ble.configurators.calibration

import com.tallevo.ble.configurators.calibration.CalibrationManager.CalibrationStep
import com.tallevo.ble.configurators.calibration.CalibrationManager.CalibrationStepResult
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.supporting.position.DoorPosition
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.getOrThrow
import com.google.gson.JsonObject

internal class CalibrationManualUnlockStep(
    private val calibrationManager: CalibrationManager,
    private val connection: LockConnection
) : suspend (CalibrationStep) -> CalibrationStepResult {
    override suspend fun invoke(currentStep: CalibrationStep): CalibrationStepResult {
        val nextStep: CalibrationStep
        val image: String?
        val instructionText: String?

        if (calibrationManager.doorSenseEnabled) {
            connection.send(
                Command.CalibrateMagnetometer(
                    lockPosition = LockPosition.Unlocked,
                    doorPosition = DoorPosition.Closed,
                    manual = true
                )
            ).getOrThrow()
        }

        // The reply is cast to JsonObject; a reply of any other type throws ClassCastException
        // here.
        val telemetryData = connection
            .send(Command.GetTelemetry(value = "CURRENT_ANGLE"))
            .getOrThrow() as JsonObject

        // extractValue pulls the angle out of the telemetry reply, and the result is kept on the
        // shared manager.
        calibrationManager.calibrationUnlockAngle = calibrationManager.extractValue(telemetryData)

        // A failed calculation throws before the next step is chosen, so neither branch below
        // runs.
        calibrationManager.calculateCalibrationResult(connection).getOrThrow()

        if(calibrationManager.doorSenseEnabled){
            nextStep = CalibrationStep.DoorWideOpen
            image = calibrationManager.calibrationAssets?.calibrationWideOpenUnlocked?.image
            instructionText = calibrationManager.calibrationAssets?.calibrationWideOpenUnlocked?.instructionText
        }

        else {
            // The auto-lock duration is written only on this path, because here the flow ends at
            // this step instead of going through the door-position steps.
            connection.send(Command.SetAutoLockDuration(calibrationManager.autoLockDuration)).getOrThrow()
            nextStep = CalibrationStep.CalibrationCompleted
            image = calibrationManager.calibrationAssets?.calibrationComplete?.image
            instructionText = calibrationManager.calibrationAssets?.calibrationComplete?.instructionText
        }
        return CalibrationStepResult(
            previousStep = currentStep,
            currentStep = nextStep,
            imageUrl = image,
            stepDescription = instructionText
        )
    }
}
