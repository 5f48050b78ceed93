/*
 * Sets and reads a lock's master PIN over Bluetooth, using remote data to find the lock and its
 * master PIN slot. Creating and editing a code both go through setMasterCode. It fetches lock
 * capabilities, then the lock, then a connection, and sends set, schedule and commit commands in
 * that order, stopping at the first failure. Reading goes through getMasterCode, which gathers the
 * same three inputs and sends one get command for the slot. Each flow compares a connection's
 * identity with the constructor's connection to decide whether to close it, except that a
 * successful commit closes the connection in use either way.
 */
package com.tallevo.data.masterCodeSetup

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.data.RemoteDataRepo
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.model.Lock
import com.tallevo.model.credentials.Credential
import com.tallevo.model.credentials.MasterCodeCredential
import com.tallevo.model.data.lock.LockCapabilitiesModel
import com.tallevo.network.AuResult
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.security.SecureRandom
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.asKotlinRandom

/**
 * Bound to one lock ID for its life. lockConnection may be null or disconnected, in which case
 * each operation opens its own connection. All public reads and writes run on coroutineDispatcher.
 */
class MasterCodeManager(
    private val lockID: String,
    private val lockConnection: LockConnection?,
    private val coroutineDispatcher: CoroutineDispatcher,
) {

    /**
     * Read once from the August global when the instance is built, so every call uses that same
     * repository.
     */
    private val mRemoteDataRepo: RemoteDataRepo = August.getRemoteRepo()

    /**
     * A null pinLength falls back to MAX_PIN_LENGTH, so null gives an 8-digit code. A length of 0
     * or less yields an empty string, which is still passed on to setMasterCode.
     */
    suspend fun createNewMasterCode(pinLength: Int?): AuResult<MasterCodeCredential> {


        val masterCode =
            pinLength?.let { generateRandomMasterCode(pinLength) } ?: generateRandomMasterCode(
                MAX_PIN_LENGTH
            )

        return setMasterCode(masterCode)

    }

    /**
     * The supplied string is sent as is; no length or digit check happens here.
     */
    suspend fun editMasterCode(masterCode: String): AuResult<MasterCodeCredential> {

        return setMasterCode(masterCode)
    }

    /**
     * Returns the PIN stored in the lock's master slot. Each step returns its Failure straight
     * away, so a capabilities or lock failure ends the call before any connection is opened.
     */
    suspend fun getMasterCode(): AuResult<String> {

        return withContext(coroutineDispatcher) {

            val lockCapabilitiesResult = getLockCapabilities(lockID)
            if (lockCapabilitiesResult is AuResult.Failure) {
                return@withContext lockCapabilitiesResult
            }
            val lockCapabilities =
                (lockCapabilitiesResult as AuResult.Success).value.lockCapabilitiesResponse

            val lockResult = getLock()
            if (lockResult is AuResult.Failure) {
                return@withContext lockResult
            }
            val lock = (lockResult as AuResult.Success).value

            val lockConnectionResult = handleLockConnection(lock)
            if (lockConnectionResult is AuResult.Failure) {
                return@withContext lockConnectionResult
            }
            val lockConnection = (lockConnectionResult as AuResult.Success).value

            // Capabilities are checked only after the connection is obtained. With a null response
            // or slot, a connection may still be opened and then closed below without any command
            // sent.
            val result: AuResult<String> = if (lockCapabilities == null || lockCapabilities.masterPinSlot == null) {
                AuResult.Failure(
                    AugustInternalOperationException(
                        AugustInternalOperationException.InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                        "lockCapabilitiesResponse is null for  Lock ${lockID}"
                    )
                )
            } else {
                getMasterCodeCommand(lockConnection, lockCapabilities.masterPinSlot!!)

            }
            // Identity, not equality, decides ownership here. Only a connection opened inside this
            // call is closed, while the constructor's connection stays open for its owner. The
            // close runs for both success and failure results.
            if (lockConnection !== this@MasterCodeManager.lockConnection) {
                lockConnection.close()
            }
            result

        }

    }

    /**
     * Re-wraps a success and passes any other result through unchanged, logging only when it is a
     * Failure.
     */
    private suspend fun getLock(): AuResult<Lock> {
        val result: AuResult<Lock>

        val lockResult = mRemoteDataRepo.lock(lockID)
        if (lockResult is AuResult.Success) {
            val lock: Lock = lockResult.value
            result = AuResult.Success(lock)
        } else {
            if (lockResult is AuResult.Failure) {
                Log.e(TAG, "Error fetching Lock ", lockResult.error)
            }
            result = lockResult
        }
        return result

    }


    /**
     * The reply must be a JsonObject holding payload.keyCode and payload.error; a missing field or
     * another reply type throws instead of returning a Failure. keyCode is read before error is
     * checked, but it is returned only when error equals COMM_SUCCESS. Any other error string
     * becomes LOCK_UNKNOWN_ERROR, with that string in the message.
     */
    private suspend fun getMasterCodeCommand(
        lockConnection: LockConnection,
        masterCodeSlot: Int
    ): AuResult<String> {
        val result: AuResult<String>
        // No connect attempt happens here; a disconnected connection yields BLUETOOTH_STATE_CLOSED
        // at once.
        if (lockConnection.isConnected) {

            val getMasterCodeCommand = Command.GetMasterCode(masterCodeSlot)
            val sendResult = lockConnection.send(getMasterCodeCommand)

            if (sendResult is AuResult.Success) {

                val jsonObject = sendResult.value as JsonObject
                val payload: JsonObject = jsonObject.get("payload").asJsonObject
                val masterCode: String = payload.get("keyCode").asString
                val bleErrorResponse: String = payload.get("error").asString

                if (bleErrorResponse == "COMM_SUCCESS") {
                    result = AuResult.Success(masterCode)

                } else {
                    result = AuResult.Failure(
                        AugustInternalOperationException(
                            AugustInternalOperationException.InternalOperationErrorCode.LOCK_UNKNOWN_ERROR,
                            "Bluetooth Command Exception due to $bleErrorResponse"
                        )
                    )
                }
            } else {
                // Handle failure case
                result = sendResult as AuResult.Failure
            }

        } else {
            result = AuResult.Failure(
                AugustInternalOperationException(
                    AugustInternalOperationException.InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED,
                    "Bluetooth Not Connected"
                )
            )
        }
        return result
    }

    /**
     * Same pattern as getLock: a success is logged and re-wrapped, and a Failure is logged and
     * returned as is. The model may still carry a null lockCapabilitiesResponse, which callers
     * check separately.
     */
    private suspend fun getLockCapabilities(lockId: String): AuResult<LockCapabilitiesModel> {
        val result: AuResult<LockCapabilitiesModel>

        val lockCapabilitiesResult = mRemoteDataRepo.getLockCapabilitiesFromLockId(lockId)
        if (lockCapabilitiesResult is AuResult.Success) {
            val lockCapabilities = lockCapabilitiesResult.value
            Log.d(TAG, "Get LockCapabilities for Lock ID Success $lockCapabilities")
            result = AuResult.Success(lockCapabilities)
        } else {
            if (lockCapabilitiesResult is AuResult.Failure) {
                Log.e(TAG, "Get LockCapabilities Failed for Lock ID $lockId : ", lockCapabilitiesResult.error)
            }
            result = lockCapabilitiesResult

        }
        return result


    }


    /**
     * Builds the PIN one decimal digit at a time from SecureRandom adapted to Kotlin's Random, so
     * each digit is uniform over 0 to 9. For pinLength 4 the loop runs four times and might yield
     * "0372"; leading zeros are kept because digits are appended as text. A null length logs a
     * warning, and 0 or less returns EMPTY_STRING.
     */
    private fun generateRandomMasterCode(pinLength: Int?): String {

        var generatedPin = EMPTY_STRING

        if (pinLength != null) {
            if (pinLength > 0) {
                val random = SecureRandom().asKotlinRandom()
                for (i in 1..pinLength) {
                    generatedPin += (0..9).random(random)
                }
            }
        } else Log.w(TAG, "pinLength is null")

        return generatedPin
    }

    /**
     * Always makes a new LockConnection for the lock, so the caller owns it and decides when to
     * close it.
     */
    private suspend fun openBluetoothConnection(lock: Lock): AuResult<LockConnection> {

        val lockConnection = LockConnection(lock)
        return try {
            val openBluetoothConnectionResult = lockConnection.open()

            if (openBluetoothConnectionResult is AuResult.Success) {
                AuResult.Success(lockConnection)
            } else {
                openBluetoothConnectionResult as AuResult.Failure
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception from open becomes BLUETOOTH_STATE_CLOSED, with the original
            // exception kept as the cause.
            AuResult.Failure(
                AugustInternalOperationException(
                    AugustInternalOperationException.InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED,
                    "Open Bluetooth Failed due to ${e.message}",
                    e
                )
            )
        }
    }

    /**
     * Second of the three write commands. The raw send result is returned and callers only test it
     * for Failure, so its success value is only logged.
     */
    private suspend fun keyCodeScheduleCredential(
        lockConnection: LockConnection,
        masterCodeCredential: MasterCodeCredential
    ): AuResult<*> {


        val keycodeScheduleEvent =
            Command.ScheduleMasterCodeCredential(masterCodeCredential)

        val keycodeScheduleEventResult = lockConnection.send(keycodeScheduleEvent)

        if (keycodeScheduleEventResult is AuResult.Success) {
            Log.d(TAG, "Execute KeycodeSchedule Success with response ${keycodeScheduleEventResult.value}")
        } else if (keycodeScheduleEventResult is AuResult.Failure) {
            Log.d(TAG, "Execute KeycodeSchedule Failed due to ${keycodeScheduleEventResult.error}")

        }
        return keycodeScheduleEventResult

    }

    /**
     * First of the three write commands. Like the other two, it returns the raw send result and
     * only logs the outcome.
     */
    private suspend fun keycodeSetCredential(
        lockConnection: LockConnection,
        masterCodeCredential: MasterCodeCredential
    ): AuResult<*> {


        val keycodeSetCredentialEvent: Command =
            Command.SetMasterCodeCredential(masterCodeCredential)
        val keycodeSetEventCredentialResult = lockConnection.send(keycodeSetCredentialEvent)

        if (keycodeSetEventCredentialResult is AuResult.Success) {
            Log.d(TAG, "Execute Keycode Set Success")
        } else if (keycodeSetEventCredentialResult is AuResult.Failure) {
            Log.d(TAG, "Execute Keycode Set Failed due to ${keycodeSetEventCredentialResult.error}")

        }
        return keycodeSetEventCredentialResult
    }

    /**
     * Last write command; setMasterCode reports success only after this one succeeds.
     */
    private suspend fun keycodeCommitCredential(
        lockConnection: LockConnection,
        masterCodeCredential: MasterCodeCredential
    ): AuResult<*> {

        val keyCodeCommitEvent: Command =
            Command.CommitMasterCodeCredential(masterCodeCredential)

        val keycodeCommitEventResult = lockConnection.send(keyCodeCommitEvent)

        if (keycodeCommitEventResult is AuResult.Success) {
            Log.d(TAG, "Execute Keycode Commit Success")
        } else if (keycodeCommitEventResult is AuResult.Failure) {
            Log.d(
                TAG,
                "Execute Keycode Commit Failed due to ${keycodeCommitEventResult.error}"
            )
        }

        return keycodeCommitEventResult
    }

    /**
     * Runs the full write on coroutineDispatcher. The order is capabilities, lock, connection,
     * then set, schedule and commit. The first Failure becomes the result and all later steps are
     * skipped.
     */
    private suspend fun setMasterCode(masterCode: String): AuResult<MasterCodeCredential> {


        return withContext(coroutineDispatcher) {

            Log.d(TAG, " Lock CapabilitiesCall Started")

            val lockCapabilitiesResult = getLockCapabilities(lockID)

            val result: AuResult<MasterCodeCredential>

            if (lockCapabilitiesResult is AuResult.Success) {
                val lockCapabilities = lockCapabilitiesResult.value
                Log.d(
                    TAG,
                    " Lock CapabilitiesCall Success lockCapabilities are ${lockCapabilities.lockCapabilitiesResponse}"
                )

                if(lockCapabilities.lockCapabilitiesResponse == null){
                    result = AuResult.Failure(
                        AugustInternalOperationException(
                            AugustInternalOperationException.InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                            "LockCapabilities is null for  Lock $lockID"
                        )
                    )
                }else {
                    val masterCode: String = masterCode
                    // A missing slot makes the credential null. This is reported only after the
                    // lock is fetched and a connection is obtained, because that check comes after
                    // handleLockConnection.
                    val masterPinSlot: Int? = lockCapabilities.lockCapabilitiesResponse?.masterPinSlot
                    val masterCodeCredential =
                        masterPinSlot?.let { MasterCodeCredential(masterCode, Credential.Type.Pin, it) }
                    Log.d(TAG, "Keycode Set Credential Started")

                    val lockResult = getLock()

                    if (lockResult is AuResult.Failure) {
                        result = lockResult
                    } else {
                        val lock = (lockResult as AuResult.Success).value
                        val handleConnectionResult = handleLockConnection(lock)
                        if (handleConnectionResult is AuResult.Failure) {
                            result = handleConnectionResult
                        } else {
                            val lockConnection = (handleConnectionResult as AuResult.Success).value

                            // A reused or newly opened connection may still be disconnected; this
                            // check stops any command being sent on it.
                            if (!lockConnection.isConnected) {
                                result = AuResult.Failure(
                                    AugustInternalOperationException(
                                        AugustInternalOperationException.InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                                        "MasterCodeCredential is null for  Lock $lockID"
                                    )
                                )

                            } else if (masterCodeCredential == null) {
                                result = AuResult.Failure(
                                    AugustInternalOperationException(
                                        AugustInternalOperationException.InternalOperationErrorCode.SETTING_VALUE_IS_NULL,
                                        "MasterCodeCredential is null for  Lock $lockID"
                                    )
                                )
                            } else {

                                val keycodeSetCredentialResult =
                                    keycodeSetCredential(lockConnection, masterCodeCredential)
                                if (keycodeSetCredentialResult is AuResult.Failure) {
                                    result = keycodeSetCredentialResult

                                } else {

                                    Log.d(
                                        TAG,
                                        "Keycode Set Credential Completed with result  $keycodeSetCredentialResult"
                                    )

                                    val keycodeScheduleCredentialResult =
                                        keyCodeScheduleCredential(lockConnection, masterCodeCredential)

                                    if (keycodeScheduleCredentialResult is AuResult.Failure) {
                                        result = keycodeScheduleCredentialResult

                                    } else {

                                        Log.d(
                                            TAG,
                                            "Keycode Schedule Credential Completed with result  $keycodeScheduleCredentialResult"
                                        )

                                        val keycodeCommitCredentialResult =
                                            keycodeCommitCredential(lockConnection, masterCodeCredential)

                                        if (keycodeCommitCredentialResult is AuResult.Failure) {
                                            result = keycodeCommitCredentialResult


                                        } else {

                                            Log.d(
                                                TAG,
                                                "Keycode Commit Credential Completed with result  $keycodeCommitCredentialResult"
                                            )

                                            // The connection is closed here after commit succeeds.
                                            // Failure paths close it below when it was opened
                                            // here.
                                            lockConnection.close()
                                            result = AuResult.Success(masterCodeCredential)


                                        }


                                    }

                                }

                            }
                            // On any failure, only a connection opened in this call is closed; the
                            // constructor's connection is left to its owner.
                            if (result is AuResult.Failure && lockConnection !== this@MasterCodeManager.lockConnection) {
                                lockConnection.close()
                            }


                        }


                    }

                }


            } else {
                // A capabilities Failure ends the write before any lock fetch or connection
                // attempt.
                result = lockCapabilitiesResult as AuResult.Failure
            }

            result
        }
    }


    /**
     * Reuses the constructor's connection only when it exists and is connected; otherwise it opens
     * a fresh one on every call. Callers compare the result by identity to know whether they own
     * it.
     */
    private suspend fun handleLockConnection(lock: Lock):
            AuResult<LockConnection> {

        val result:AuResult<LockConnection>

        if (lockConnection != null && lockConnection!!.isConnected) {
            result = AuResult.Success(lockConnection!!)
        } else {
            val openBluetoothConnectionResult = openBluetoothConnection(lock)
            result = if (openBluetoothConnectionResult is AuResult.Success) {

                val lockConnection: LockConnection = openBluetoothConnectionResult.value
                AuResult.Success(lockConnection)

            } else {
                openBluetoothConnectionResult
            }

        }
        return result
    }

    companion object {
        const val TAG = "MasterCodeManager"
        const val EMPTY_STRING = ""
        /**
         * Used as the PIN length when createNewMasterCode receives null.
         */
        const val MAX_PIN_LENGTH = 8

    }
}
