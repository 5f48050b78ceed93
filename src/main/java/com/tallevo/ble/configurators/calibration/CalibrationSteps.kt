/*
 * Each factory returns a suspend function from the current step to its result. The first three
 * adapt the execute method of an init-step object. The door and manual-unlock steps return the
 * step objects themselves, since they already are that function type. Auto-calibration delegates
 * to CalibrationManager.completeCalibration.
 */
package com.tallevo.ble.configurators.calibration

import com.tallevo.ble.configurators.ConfiguratorV1
import com.tallevo.ble.configurators.calibration.CalibrationManager.CalibrationStep
import com.tallevo.ble.configurators.calibration.CalibrationManager.CalibrationStepResult
import com.tallevo.ble.connection.LockConnection
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse

/**
 * The operations that CalibrationManager registers for each calibration step.
 */
internal fun prepareCalibrationStep(
    configurator: ConfiguratorV1,
    lockCapabilitiesResponse: LockCapabilitiesResponse,
    manager: CalibrationManager,
    connection: LockConnection
): suspend (CalibrationStep) -> CalibrationStepResult =
    CalibrationInitWriteStep(configurator, lockCapabilitiesResponse, manager, connection)::execute

/**
 * Built from the manager alone; no connection is passed.
 */
internal fun promptDoorSenseStep(manager: CalibrationManager): suspend (CalibrationStep) -> CalibrationStepResult =
    CalibrationInitManualLockStep(manager)::execute

/**
 * Wraps CalibrationInitUnlockStep, which takes the connection first.
 */
internal fun manualLockStep(connection: LockConnection, manager: CalibrationManager): suspend (CalibrationStep) -> CalibrationStepResult =
    CalibrationInitUnlockStep(connection, manager)::execute

/**
 * The manager comes before the connection here, matching CalibrationManualUnlockStep's
 * constructor, unlike the door-step factories.
 */
internal fun manualUnlockStep(manager: CalibrationManager, connection: LockConnection): suspend (CalibrationStep) -> CalibrationStepResult =
    CalibrationManualUnlockStep(manager, connection)

internal fun doorWideOpenStep(connection: LockConnection, manager: CalibrationManager): suspend (CalibrationStep) -> CalibrationStepResult =
    CalibrationDoorWideOpenStep(connection, manager)

internal fun doorAjarStep(connection: LockConnection, manager: CalibrationManager): suspend (CalibrationStep) -> CalibrationStepResult =
    CalibrationDoorAjarStep(connection, manager)

internal fun doorClosedStep(connection: LockConnection, manager: CalibrationManager): suspend (CalibrationStep) -> CalibrationStepResult =
    CalibrationDoorClosedStep(connection, manager)

/**
 * Each call of the returned lambda passes the incoming step and the captured connection to the
 * manager.
 */
internal fun autoCalibrationStep(connection: LockConnection, manager: CalibrationManager): suspend (CalibrationStep) -> CalibrationStepResult =
    { step -> manager.completeCalibration(step, connection) }
