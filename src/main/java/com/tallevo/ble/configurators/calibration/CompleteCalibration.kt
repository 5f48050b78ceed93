/*
 * Runs the final calibration step on a connected lock. It locks and sends a magnetometer
 * calibration for locked with the door closed, then unlocks and sends one for unlocked, commits it
 * and sets the auto-lock duration from the manager. Any failed command is thrown by getOrThrow.
 */
package com.tallevo.ble.configurators.calibration

import com.tallevo.ble.configurators.calibration.CalibrationManager.CalibrationStep
import com.tallevo.ble.configurators.calibration.CalibrationManager.CalibrationStepResult
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.supporting.position.DoorPosition
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import com.tallevo.network.getOrThrow

internal suspend fun CalibrationManager.completeCalibration(
    step: CalibrationStep,
    connection: LockConnection
): CalibrationStepResult {
    // Order matters: each calibration names the position the preceding lock or unlock command puts
    // the lock in, and the commit follows both.
    val commands = listOf(
        Command.Lock,
        Command.CalibrateMagnetometer(LockPosition.Locked, DoorPosition.Closed, false),
        Command.Unlock,
        Command.CalibrateMagnetometer(LockPosition.Unlocked, DoorPosition.Closed, false),
        Command.CommitMagnetometerCalibration,
        Command.SetAutoLockDuration(autoLockDuration)
    )

    // Sends the commands in order and stops at the first result that is not a success
    commands
        .fold(AuResult.Success(Unit) as AuResult<*>) { prevResult, nextCommand ->
            when (prevResult) {
                is AuResult.Success -> {
                    // The fold's Success(Unit) seed means the first command is always sent.
                    connection.send(nextCommand)
                }
                else -> prevResult
            }
        }
        .getOrThrow()

    // Image and text are null when no calibration assets are set.
    return CalibrationStepResult(
        step,
        CalibrationStep.CalibrationCompleted,
        calibrationAssets?.calibrationComplete?.image,
        calibrationAssets?.calibrationComplete?.instructionText
    )
}
