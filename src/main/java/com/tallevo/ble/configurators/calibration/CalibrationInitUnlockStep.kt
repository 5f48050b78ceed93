/*
 * Prepares the unlock stage of calibration by resetting the magnetometer, optionally calibrating
 * it for a locked, closed door, and storing the current angle in the manager. It then returns a
 * ManualUnlock step with the closed-unlocked assets.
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

internal class CalibrationInitUnlockStep(
    private val connection: LockConnection,
    private val manager: CalibrationManager
) {
    suspend fun execute(step: CalibrationStep): CalibrationStepResult{
        connection.send(Command.ResetMagnetometer).getOrThrow()
        // The Locked/Closed magnetometer calibration is sent only when the manager has
        // doorSenseEnabled; otherwise only the reset runs.
        if (manager.doorSenseEnabled) {
            connection.send(Command.CalibrateMagnetometer(LockPosition.Locked, DoorPosition.Closed, true)).getOrThrow()
        }
        // The CURRENT_ANGLE telemetry is stored as calibrationLockAngle, and the cast throws if
        // the reply is not a JsonObject.
        val calibrationLockAngle = connection.send(Command.GetTelemetry("CURRENT_ANGLE")).getOrThrow()
        manager.calibrationLockAngle = manager.extractValue(calibrationLockAngle as JsonObject)
        val uxCapabilities = manager.calibrationAssets?.calibrationClosedUnlocked
        return CalibrationStepResult(
            previousStep = step,
            currentStep = CalibrationStep.ManualUnlock,
            uxCapabilities?.image,
            uxCapabilities?.instructionText
        )
    }
}
