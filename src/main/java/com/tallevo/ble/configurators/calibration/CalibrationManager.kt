/*
 * Runs a lock calibration as a series of steps. initializeCalibrationSteps connects to the lock,
 * loads the calibration assets and fills map with one handler per step; after that, the caller
 * passes steps to executeCalibration and acts on the CalibrationStepResult it gets back. Each
 * handler is built with a reference to this manager, so the door-sense flag, the auto-lock
 * duration and the recorded angles are shared state on the manager. calculateCalibrationResult
 * turns the lock and unlock angles into an orientation and stall and target positions, and writes
 * them to the lock. An exception inside an operation becomes an UnsupportedCalibrationStep result.
 */
package com.tallevo.ble.configurators.calibration

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.configurators.ConfiguratorV1
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.model.data.capabilities.LockPositionDetectionResponse
import com.tallevo.model.data.lock.DeviceCalibrationImageUrl
import com.tallevo.network.AuResult
import com.tallevo.network.getOrThrow
import com.tallevo.util.LockUtil
import com.google.gson.JsonObject
import kotlin.math.abs

class CalibrationManager(
    val lockConnection: LockConnection?,
    val lockId: String,
) {
    /**
     * Stays null until init has fetched it. Error results built before that therefore carry no
     * image URL.
     */
    internal var calibrationAssets: DeviceCalibrationImageUrl? = null
    internal var autoLockDuration: Int = 0
    internal var doorSenseEnabled = false
    /**
     * Both angles start at the same value. Unless a step changes one of them,
     * calculateCalibrationResult fails for every lock type, either in checkForInvalidAngles or at
     * the equal-angle branch of calculateTargetAndStallAngles.
     */
    internal var calibrationLockAngle = MINIMUM_DEGREES
    internal var calibrationUnlockAngle = MINIMUM_DEGREES
    /**
     * Empty until init runs, so executeCalibration answers every step with
     * UnsupportedCalibrationStep before initialization. A later init overwrites the entries. Each
     * handler receives the step it was looked up under.
     */
    val map: MutableMap<CalibrationStep, suspend (CalibrationStep) -> CalibrationStepResult> = mutableMapOf()

    companion object {
        // Used twice: as the starting value of both angles, and as the smallest lock-to-unlock gap
        // allowed for standalone locks that have no mechanical encoder.
        private const val MINIMUM_DEGREES = 5000
        private const val TAG = "CalibrationManager"
        // The key names that extractValue reads from an angle response.
        private const val PAYLOAD_IDENTIFIER = "payload"
        private const val ANGLE_VALUE_IDENTIFIER = "value"
    }


    // State of the calibration makes the expected input for our calibration steps more flexible.
    sealed class CalibrationStep {
        /**
         * init registers no handler for CalibrationCompleted or UnsupportedCalibrationStep.
         * Passing either of them to executeCalibration therefore returns the "not defined" result.
         */
        object PrepareCalibration : CalibrationStep()
        object PromptDoorSense : CalibrationStep()
        object ManualLock : CalibrationStep()
        object ManualUnlock : CalibrationStep()
        object DoorWideOpen : CalibrationStep()
        object DoorAjar : CalibrationStep()
        object DoorClosed : CalibrationStep()
        object AutoCalibration : CalibrationStep()
        object CalibrationCompleted : CalibrationStep()
        object UnsupportedCalibrationStep : CalibrationStep()
    }

    /**
     * Wraps the CalibrationStep with related additional data / properties needed by the caller.
     *
     * This approach completely removes the need for caller to maintain state of the CalibrationStep
     * to perform appropriate action based on it. Everything is grouped within CalibrationStepResult.
     */
    data class CalibrationStepResult(
        val previousStep: CalibrationStep? = null,
        val currentStep: CalibrationStep,
        val imageUrl: String? = null,
        val stepDescription: String? = null,
        val errorMessage: String? = null
    )


    // Required by the caller prior executing calibration steps.
    fun setDoorSense(value: Boolean) {
        doorSenseEnabled = value
    }

    /**
     * Each getOrThrow throws on failure. The exception is caught by the
     * calibrationStepResultProvider wrapper in initializeCalibrationSteps. Both calls that can
     * fail run before any map entry is written, so a failed connection or asset fetch leaves map
     * as it was.
     */
    private suspend fun init(lockCapabilities: LockCapabilitiesResponse) {
        val lock =
            LockUtil
                .connectToLock(lockId, lockConnection)
                .getOrThrow()

        // The configurator is handed only to the PrepareCalibration handler.
        val configurator = ConfiguratorV1.create(lock.lock, lock)
        calibrationAssets = August.remoteRepo.getCalibrationAssets(lockId).getOrThrow()

        // Step 1 of Calibration is to prepare the lock
        map[CalibrationStep.PrepareCalibration] = prepareCalibrationStep(
            configurator,
            lockCapabilities,
            this,
            lock
        )

        // Step 2 of Calibration is the Door Sense prompt.
        map[CalibrationStep.PromptDoorSense] = promptDoorSenseStep(this)

        // Step 3 of Calibration is to Manually Lock the Lock
        map[CalibrationStep.ManualLock] = manualLockStep(lock, this)

        // Step 4 of Calibration is to Manually Unlock the Lock
        map[CalibrationStep.ManualUnlock] = manualUnlockStep(this,lock)

        // Step 5.1 of Calibration is to keep the Door open. (Part 1)
        map[CalibrationStep.DoorWideOpen] = doorWideOpenStep(lock,this)

        // Step 5.2 of Calibration is to keep the Door ajar. (Part 2)
        map[CalibrationStep.DoorAjar] = doorAjarStep(lock,this)

        // Step 5.3 of Calibration is to keep the Door Closed. (Part 3)
        map[CalibrationStep.DoorClosed] = doorClosedStep(lock,this)

        // Step 6 of Calibration is Auto Calibration Prompt
        map[CalibrationStep.AutoCalibration] = autoCalibrationStep(lock,this)

    }

    /**
     * Capabilities are fetched again here instead of reusing the ones passed to init. A null
     * response and rejected angles both return a Failure without sending anything to the lock.
     */
    internal suspend fun calculateCalibrationResult(lock: LockConnection): AuResult<Boolean> {
        val capabilities = LockUtil.getLockCapabilities(lockId).lockCapabilitiesResponse
        Log.d(TAG, "CALCULATE_CALIBRATION")
        return if (capabilities != null) {
            if (checkForInvalidAngles(capabilities)) {
                AuResult.Failure(Error("Report Stall Angles :: Invalid Angles "))
            } else {
                calculateTargetAndStallAngles(lock, capabilities)
            }
        } else {
            AuResult.Failure(Error("Lock Capabilities is null"))
        }
    }

    /**
     * For a mechanical encoder, only equal angles are rejected. For a standalone lock without one,
     * the gap must be at least MINIMUM_DEGREES: lock 12000 and unlock 9000 differ by 3000, so they
     * are rejected. When standalone is false or null, nothing is rejected here.
     */
    private fun checkForInvalidAngles(lockCapabilitiesResponse: LockCapabilitiesResponse): Boolean {
        return if (lockCapabilitiesResponse.lockPositionDetection == LockPositionDetectionResponse.MECHANICAL_ENCODER) {
            calibrationUnlockAngle == calibrationLockAngle
        } else {
            lockCapabilitiesResponse.standalone == true &&
                abs(calibrationLockAngle - calibrationUnlockAngle) < MINIMUM_DEGREES
        }
    }

    /**
     * This function is the central part the caller must know. It requires the case {ref} CalibrationStep
     * on which it wants to perform the action based on principally it requires {ref} CalibrationStepResult.
     *
     * This helps simplfy things a lot, rather than caller maintaining state we maintain it, while all
     * the caller has to maintain is redirection of the app according to given data.
     */
    suspend fun executeCalibration(step: CalibrationStep): CalibrationStepResult {
        // An unknown step returns the requested step as previousStep. A registered operation runs
        // inside the provider, so a throw becomes an error result with that same step as
        // previousStep.
        return map[step]?.let { operation ->
            calibrationStepResultProvider(step) { operation(step) }
        } ?: CalibrationStepResult(
            previousStep = step,
            currentStep = CalibrationStep.UnsupportedCalibrationStep,
            errorMessage = "Calibration logic for this step is not defined."
        )
    }

    /**
     * Orientation is 2 when the lock angle is larger and 1 when it is smaller. Example without a
     * mechanical encoder: lock 12000 and unlock 9000 give orientation 2. The clockwise reference
     * is 12000, so stallCW is 12800 and targetCW is 11800. The counterclockwise reference is 9000,
     * so stallCCW is 8200 and targetCCW is 9200. With a mechanical encoder both buffers are 0, so
     * all four values equal their reference.
     */
    private suspend fun calculateTargetAndStallAngles(
        lockConnection: LockConnection,
        lockCapabilities: LockCapabilitiesResponse,
    ): AuResult<Boolean> {
        val orientation =
            if (calibrationLockAngle > calibrationUnlockAngle) {
                Log.d(
                    TAG,
                    "calibrationLockAngle({${calibrationLockAngle}}) > calibrationUnlockAngle(${calibrationUnlockAngle}) => CLOCKWISE",
                )
                2
            } else if (calibrationLockAngle < calibrationUnlockAngle) {
                Log.d(
                    TAG,
                    "calibrationLockAngle({${calibrationLockAngle}}) < calibrationUnlockAngle(${calibrationUnlockAngle}) => COUNTERCLOCKWISE",
                )
                1
            } else {
                Log.d(TAG, "calibrationLockAngle == calibrationUnlockAngle. Error.")
                return AuResult.Failure(IllegalArgumentException("angles must not be equal"))
            }

        val clockwiseReferenceAngle =
            when (orientation) {
                2 -> calibrationLockAngle
                1 -> calibrationUnlockAngle
                else -> return AuResult.Failure(IllegalArgumentException("angles must not be equal"))
            }

        Log.d(TAG, "Clockwise reference angle = $clockwiseReferenceAngle")

        // The stall position lies beyond the reference angle, and the target stops short of it,
        // inside the range between the two angles.
        val stallCW = clockwiseReferenceAngle + getStallBuffer(lockCapabilities)
        val targetCW = clockwiseReferenceAngle - getTargetBuffer(lockCapabilities)
        Log.d(TAG, "Setting stall CW to $stallCW and target CW to $targetCW")

        val counterClockwiseReferenceAngle =
            if (orientation == 2) calibrationUnlockAngle else calibrationLockAngle

        Log.d(TAG, "CounterClockwise reference angle = $counterClockwiseReferenceAngle")

        val stallCCW = counterClockwiseReferenceAngle - getStallBuffer(lockCapabilities)
        val targetCCW = counterClockwiseReferenceAngle + getTargetBuffer(lockCapabilities)
        Log.d(TAG, "Setting stall CCW to $stallCCW and target CCW to $targetCCW")

        // ORIENTATION is sent first, then the four positions in list order. Once a send returns a
        // Failure, the fold skips the remaining commands and carries that Failure forward.
        // getOrThrow then turns it into an exception, which the catch converts back into a
        // Failure. An exception thrown by send ends up in the same place.
        return try {
            // Start with the first command
            val orientationCommand = lockConnection.send(Command.SendSetParam("ORIENTATION", orientation))

            // Chain the rest of the commands sequentially
            listOf(
                Command.SendSetParam("STALL_POSITION_CW", stallCW),
                Command.SendSetParam("TARGET_POSITION_CW", targetCW),
                Command.SendSetParam("STALL_POSITION_CCW", stallCCW),
                Command.SendSetParam("TARGET_POSITION_CCW", targetCCW),
            ).fold(orientationCommand) { acc, command ->
                if (acc is AuResult.Success) {
                    acc.value
                    lockConnection.send(command)
                } else {
                    acc // Stop chaining if previous result is Failure
                }
            }.getOrThrow()

            AuResult.Success(true)
        } catch (e: Exception) {
            AuResult.Failure(e)
        }
    }

    /**
     * With null capabilities, init never runs, so map stays unfilled. On success, the result
     * reports PrepareCalibration as the current step, together with the start image and the
     * instruction text from the freshly loaded assets. A throw during init yields an error result
     * whose previousStep is PrepareCalibration.
     */
    suspend fun initializeCalibrationSteps() =
        calibrationStepResultProvider(CalibrationStep.PrepareCalibration) {
            val capabilities = LockUtil.getLockCapabilities(lockId).lockCapabilitiesResponse
            if (capabilities == null) {
                Log.d(
                    TAG,
                    "Lock Calibration Could not be started Because Lock capablities is null for the lock $lockId",
                )
                // This result has no previousStep. Its image comes from whatever assets an earlier
                // init left behind, if any.
                return@calibrationStepResultProvider returnCalibrationError()
            } else {
                init(capabilities)
            }

            val initialCalibrationImageUrl =
                calibrationAssets?.calibrationStart?.image
            val calibrationInstructionText = calibrationAssets?.calibrationStart?.instructionText

            CalibrationStepResult(
                currentStep = CalibrationStep.PrepareCalibration,
                imageUrl = initialCalibrationImageUrl,
                stepDescription = calibrationInstructionText,
            )
        }

    /**
     * Has the same fields as the provider's catch result, except that previousStep is left empty.
     */
    private fun returnCalibrationError() =
        CalibrationStepResult(
            currentStep = CalibrationStep.UnsupportedCalibrationStep,
            imageUrl = calibrationAssets?.calibrationStart?.image,
                stepDescription = "Error: We were Unable to Calibrate your Lock"
        )

    /**
     * Returns 0 for a mechanical encoder and 800 otherwise. The stall positions are pushed that
     * far past the reference angles.
     */
    private fun getStallBuffer(lockCapabilitiesResponse: LockCapabilitiesResponse): Int {
        return if (lockCapabilitiesResponse.lockPositionDetection == LockPositionDetectionResponse.MECHANICAL_ENCODER) {
            0
        } else {
            800
        }
    }

    /**
     * Returns 0 for a mechanical encoder and 200 otherwise. The target positions are pulled that
     * far back from the reference angles.
     */
    private fun getTargetBuffer(lockCapabilitiesResponse: LockCapabilitiesResponse): Int {
        return if (lockCapabilitiesResponse.lockPositionDetection == LockPositionDetectionResponse.MECHANICAL_ENCODER) {
            0
        } else {
            200
        }
    }

    /**
     * Expects an object of the form {"payload":{"value":n}} and returns n. If either key is
     * missing it returns -1, so {"payload":{}} gives -1. A "payload" that is not a JSON object
     * makes asJsonObject throw.
     */
    internal fun extractValue(angleResult: JsonObject): Int {
        return if (angleResult.has(PAYLOAD_IDENTIFIER)) {
            val payload =
                angleResult[PAYLOAD_IDENTIFIER].asJsonObject
            if (payload.has(ANGLE_VALUE_IDENTIFIER)) {
                return payload[ANGLE_VALUE_IDENTIFIER].asInt
            }
            return -1
        } else {
            -1
        }
    }


    /**
     * The shared error wrapper. Any Throwable from the operation is logged, and the caller
     * receives an UnsupportedCalibrationStep result with the given previousStep and the start
     * image, if assets are loaded.
     */
    private suspend fun calibrationStepResultProvider(
        previousStep: CalibrationStep,
        operation: suspend () -> CalibrationStepResult,
    ): CalibrationStepResult {
        return try {
            operation()
        } catch (e: Throwable) {
            Log.e("CalibrationSafeExecution", "Calibration operation failed", e)

            // On exceptions returning relevant instead of application crashing.
            CalibrationStepResult(
                previousStep = previousStep,
                currentStep = CalibrationStep.UnsupportedCalibrationStep,
                imageUrl = calibrationAssets?.calibrationStart?.image,
                stepDescription = "Error: We were Unable to Calibrate your Lock"
            )
        }
    }
}
