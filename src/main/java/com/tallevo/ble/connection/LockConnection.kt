/*
 * Wraps one lock in a coroutine-based Bluetooth LE session and turns callback-style Bluetooth
 * agent calls into suspend functions that return AuResult values. open and close run openLock and
 * closeLock on the instance's dispatcher. getAgent prepares the lock's entry in
 * PeripheralInfoCache, installs the handshake hooks, and then suspends until the connection
 * callback resumes it. Commands go from send to sendArray to executeCommand, which maps each
 * Command type onto one agent call and suspends until a response handler, or the branch itself,
 * resumes the continuation. Every command path reads the shared bleAgent and fails with "it is not
 * connected" when it is null.
 */
package com.tallevo.ble.connection

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.tallevo.ble2.exceptions.BluetoothException
import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.configurators.AbsUnityParameter
import com.tallevo.ble.configurators.OptionalBooleanParameter
import com.tallevo.ble.configurators.OptionalIntParameter
import com.tallevo.ble.configurators.OptionalLongParameter
import com.tallevo.ble.configurators.OptionalShortParameter
import com.tallevo.ble.configurators.UnityParameter
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.ble.connection.supporting.CommandWrapper
import com.tallevo.ble.connection.supporting.CredentialProvider
import com.tallevo.ble.supporting.OfflineKey
import com.tallevo.ble2.AugustBleManagerV2
import com.tallevo.ble2.AugustBluetoothAgent
import com.tallevo.ble2.AugustBluetoothConnection
import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.ble2.AugustEncryption
import com.tallevo.ble2.LockAction
import com.tallevo.ble2.LockActionResult
import com.tallevo.ble2.LockInfo
import com.tallevo.ble2.PeripheralInfoCache
import com.tallevo.ble2.exceptions.BackendServerException
import com.tallevo.connection.OnlineHandshakeCallbacks
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.model.Lock
import com.tallevo.model.credentials.Credential
import com.tallevo.model.supporting.credentials.schedule.AccessSchedule
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import com.tallevo.provisioning.firmwareUpdates.firmwareUpdateTask.EuropaFirmwareUpdateTask
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * This class is used to interact directly with a lock locally using BLE commands to send a command
 * to a lock
 *
 * @constructor Creates a new instance of the lock. Note: does not check for validity of the lock
 *
 * @param lock the lock object representing the lock. The offline keys in this object (if they exist)
 *             are used to open the connection.
 */
open class LockConnection(
    override val lock: Lock,
    dispatcher: CoroutineDispatcher
) : Connection, CoroutineScope {

	/**
	 * Holds the tag, the fingerprint defaults and the two converters that the nested response
	 * handlers use to turn Bluetooth replies into AuResult values.
	 */
	companion object {

		/**
		 * Passed as the code argument when a fingerprint slot is set or committed in
		 * executeRegister400BioFingerprintCommands.
		 */
		const val DEFAULT_FINGERINT_CODE = "0000"

		/**
		 * Used as both the start time and the end time when a fingerprint slot is scheduled.
		 */
		private const val DEFAULT_ACCESS_ALWAYS_SCHEDULE_TIME = 0

		internal val TAG: String = LockConnection::class.java.simpleName

		/**
		 * Only the exact result string "FAILED" gives a failure, carrying the lock's errorString.
		 * Any other value, null included, gives Success wrapping the requested action rather than
		 * the result. For example, an UNLOCK whose result is "SUCCESS" yields
		 * Success(LockAction.UNLOCK).
		 */
		private fun lockResponse(lockAction: LockAction, lockActionResult: LockActionResult): AuResult<Any> {
			return if (lockActionResult.result == "FAILED") {
				AuResult.Failure(Throwable(lockActionResult.errorString))
			} else {
				AuResult.Success(lockAction)
			}
		}

		/**
		 * A non-null error always wins, even when a result is present. Otherwise the JSON text is
		 * parsed again by Gson into a JsonObject. A null result gives a null JSON string, which
		 * Gson turns into Success(null).
		 */
		internal fun bleResponse(result: JSONObject?, error: Throwable?): AuResult<JsonObject> {
			return if (error == null) {
				AuResult.Success(Gson().fromJson(result?.toString(), JsonObject::class.java))
			} else {
				AuResult.Failure(error)
			}
		}
	}

	/**
	 * Convenience constructor that runs all of the connection's work on the IO dispatcher.
	 */
	constructor(lock: Lock) : this(lock, Dispatchers.IO)

	/**
	 * Every withContext call in this class switches to this dispatcher, so callers may invoke the
	 * suspend functions from any context, including the main thread.
	 */
	override val coroutineContext: CoroutineContext = dispatcher

	/**
	 * isConnected and each command entry point read this field. Null, or an agent that reports
	 * isDisabled, counts as disconnected.
	 */
	internal var bleAgent : AugustBluetoothAgent? = null
	/**
	 * The last connection callback built by getAgent is kept here, so it stays referenced while
	 * the manager's connection request is pending.
	 */
	internal var callback : AugustBluetoothManager.GetConnectionCallback? = null
	private var connection : AugustBluetoothConnection? = null
	/**
	 * isValid excludes any offline key listed here, so getAgent skips these keys when it picks a
	 * handshake key. Matching uses the keys' equals.
	 */
	internal val invalidKeysList : MutableList<OfflineKey> = ArrayList()

	/**
	 * This method opens the connection to the lock in the background
	 *
	 * Note:
	 * It will check the connection status to BLE in the library. If a connection
	 * is already open, it will return that. Else, it will initiate a new connection
	 * against the ble library in the background
	 *
	 * @return a representation of the lock position
	 */
	override suspend fun open(): AuResult<LockPosition> {
		// The log message describes the intended flow. The check and the connect both happen
		// inside openLock.
		Log.d(TAG, "Opening connection for $lock. First we'll check if the lock is already connected.")

		// Called only for its side effect. The returned manager is discarded.
		August.getAugustBluetoothManager()

		// Runs openLock on this connection's dispatcher and returns its lock position result
		// unchanged.
		return withContext(coroutineContext) {
			openLock(this@LockConnection)
		}
	}

	/**
	 * Registers the lock with the peripheral cache, chooses a handshake key, asks the Bluetooth
	 * manager for a lock connection, and suspends until connectionCallback resumes the
	 * continuation. The annotation lists the exceptions the Bluetooth and backend layers may
	 * throw.
	 */
	@Throws(BluetoothException::class, BackendServerException::class, InterruptedException::class)
	internal suspend fun getAgent(): AuResult<AugustBluetoothAgent> {

		Log.d(TAG, "Getting ble agent for $lock")

		// The singleton is created before use. A fresh LockInfo for this lock id is stored and
		// then read back, so the address, firmware map and key below are written onto the cached
		// instance.
		PeripheralInfoCache.createInstance()
		PeripheralInfoCache.getInstance().putPeripheralInfo(LockInfo(lock.id))
		val lockInfo = PeripheralInfoCache.getInstance().getLockInfo(lock.id)
		lockInfo.bluetoothAddress = lock.macAddress
		lockInfo.firmwareUpdateMap = lock.getFirmwareVersions()
		val offlineKeys = lock.offlineKeys
		// Takes the first loaded key that has key material and is not in invalidKeysList. With
		// keys [A with null key, B listed as invalid, C], C is chosen. When no key qualifies, the
		// handshake key is cleared to null with slot 0.
		val keyToUse = offlineKeys?.getLoaded()?.firstOrNull { offlineKey -> isValid(offlineKey) }
		if (keyToUse == null) {
			lockInfo.setHandshakeKey(null, 0)
		} else {
			lockInfo.setHandshakeKey(keyToUse.key, keyToUse.slot)
		}

		// The handshake selector and the HTTP interface are set on the encryption class as a
		// whole, not per lock, and must be in place before the connection is requested.
		Log.d(TAG, "Setting handshake selector to ${lockInfo.handshakeKeyIndex}")
		AugustEncryption.setHandshakeSelector(HandshakeSelector)
		Log.d(TAG, "Setting HTTP interface")
		AugustEncryption.setHttpInterface(OnlineHandshakeCallbacks.getInstance())


		// The security handshake runs only when this instance already holds a connection that has
		// an encryption object, and only when the lock has an id.
		lock.id?.let { lockId ->
			connection?.encryption?.securityHandshake(connection!!, lockId)
		}

		// The callback gets the cached lockInfo, this instance and the continuation, and it is
		// responsible for resuming with the agent or a failure.
		return suspendCancellableCoroutine { continuation ->
			Log.d(TAG, "Getting ble connection")
			callback = connectionCallback(lockInfo,this,continuation)
			// Requests a lock connection and tags the peripheral as the Europa lock type.
			val options = AugustBluetoothManager.ConnectionOptions(AugustBluetoothManager.GetConnectionOptions.LOCK, LockInfo.LockType.Europa)
			val manager = August.getAugustBluetoothManager()
			manager.getConnection(lock.id, options, callback)
		}
	}

	/**
	 * Throws IllegalStateException instead of returning a failure when no enabled agent is held.
	 * Otherwise it suspends until statusCallback resumes it with the lock's door-and-lock state
	 * reply.
	 */
	@Throws(BluetoothException::class)
	internal suspend fun getStatus(augustBluetoothAgent : AugustBluetoothAgent) : JSONObject {
		if (!isConnected) {
			Log.d("", "ble is $bleAgent")
			throw IllegalStateException("it is not connected")
		}

		return suspendCancellableCoroutine { continuation ->
			augustBluetoothAgent.sendGetDoorAndLockState(statusCallback(continuation))
		}
	}

	/**
	 * Works like getStatus but runs on the connection's dispatcher and resumes through
	 * doorStateCallback, so the reply may be null. It sends the same door-and-lock state request.
	 */
	suspend fun getDoorState(augustBluetoothAgent : AugustBluetoothAgent) : JSONObject? {
		return withContext(coroutineContext) {
			if (!isConnected) {
				Log.d(TAG, "ble is $bleAgent")
				throw IllegalStateException("it is not connected")
			}

			suspendCancellableCoroutine { continuation ->
				augustBluetoothAgent.sendGetDoorAndLockState(doorStateCallback(continuation))
			}
		}

	}

	/**
	 * Runs closeLock on the connection's dispatcher so that teardown does not block the caller's
	 * thread.
	 */
	override suspend fun close(): Unit = withContext(coroutineContext) {
		closeLock(this@LockConnection)
	}

	/**
	 * Sends one command through sendArray and picks its entry from the result map. A per-command
	 * failure is returned as it is. A sendArray failure, which only happens when not connected, is
	 * passed through.
	 */
	override suspend fun send(command: Command): AuResult<*> {
		val result = sendArray(arrayOf(command))

		return when (result) {
			is AuResult.Success -> {
				val commandResult = result.value[command]
				return if (commandResult != null) {
					Log.d(TAG, "Sent command with result $commandResult")
					commandResult
				} else {
					// Reached only when the map has no entry for this command, which the loop in
					// sendArray does not normally leave.
					AuResult.Failure(IllegalStateException("no result for the command"))
				}
			}
			is AuResult.Failure -> {
				result
			}
		}
	}



	/**
	 * Runs the commands strictly one after another, each waiting for its reply. The first failure
	 * stops the loop, but the overall result is still Success holding every result so far. For
	 * [Lock, GetStatus, Unlock] where GetStatus fails, the map holds Lock's success and
	 * GetStatus's failure, and Unlock is never sent. Equal commands share a key, so a later one
	 * overwrites an earlier one.
	 */
	override suspend fun sendArray(commands: Array<Command>): AuResult<Map<Command, AuResult<*>>> {

		val resultMap = mutableMapOf<Command, AuResult<*>>()

		// The connection is checked once up front. A disconnect during the loop shows up as the
		// failure of an individual command instead.
		if (!this.isConnected) {
			return AuResult.Failure(IllegalStateException("it is not connected"))
		}

		for (command in commands) {
			val result = executeCommand(command)
			resultMap[command] = result
			when (result) {
				is AuResult.Success -> {
					Log.d(TAG, "Sent command succeed " + command.toString())
				}

				is AuResult.Failure -> {
					return AuResult.Success(resultMap)
				}
			}
		}

		return AuResult.Success(resultMap)
	}

	/**
	 * Unwraps CommandWrapper layers recursively until it reaches a plain command. Each branch must
	 * resume the continuation exactly once, either directly or through the handler it passes to
	 * the agent. A branch that does neither leaves the caller suspended.
	 */
	private suspend fun executeCommand(originalCommand: Command): AuResult<*> {
		if (originalCommand is CommandWrapper) {
			return executeCommand(originalCommand.command)
		}
		val actualCommand = originalCommand

		Log.i(TAG, "Executing command: " + actualCommand)

		return withContext(coroutineContext) {
			suspendCancellableCoroutine { continuation ->
				val bleResponseHandler = BleResponseHandler(continuation)
				val lockActionResponseHandler = LockActionResponseHandler(continuation)
				val agent = bleAgent
				// Resumes with a failure and returns from the lambda before any handler is handed
				// to the agent.
				if (agent == null) { continuation.resume(AuResult.Failure(IllegalStateException("it is not connected"))); return@suspendCancellableCoroutine }

				if (agent != null) {
					when (actualCommand) {
						is Command.LoopBack<*> -> {
							// Echoes the command's own value without contacting the lock.
							continuation.resume(AuResult.Success(actualCommand.value))
						}

						is Command.Lock -> {
							// The lock-action handler resumes through lockResponse, so the success
							// value is the requested LockAction.
							agent.sendLockAction(LockAction.LOCK, lockActionResponseHandler)
						}
						is Command.Unlock -> {
							agent.sendLockAction(LockAction.UNLOCK, lockActionResponseHandler)
						}
						is Command.Unlatch -> {
							agent.sendLockAction(LockAction.UNLATCH, lockActionResponseHandler)
						}
						is Command.GetStatus -> {
							agent.sendGetDoorAndLockState(bleResponseHandler)
						}
						is Command.GetDoorState -> {
							agent.sendGetDoorState(bleResponseHandler)
						}
						is Command.GetSetting -> {
							// A Unity parameter is requested by its index in a single-element set.
							// Any other parameter is requested by name.
							val parameter = actualCommand.parameter
							if (parameter is UnityParameter<*>) {
								val requested = setOf(parameter.getParameterIndex())
								agent.sendGetUnityParams(requested, bleResponseHandler)
							} else {
								agent.sendGetParameter(actualCommand.parameter.name, bleResponseHandler)
							}
						}
						is Command.SetSettingBackgroundSync -> {
							// The value is narrowed with toInt before it is sent.
							agent.sendSetParameter(actualCommand.name, actualCommand.value.toInt(), bleResponseHandler)
						}
						is Command.SetSetting -> {
							val parameter = actualCommand.parameter
							if (parameter is UnityParameter<*>) {
								// A Unity parameter is written as a single-entry map from its
								// index to its lock communication value converted to Short.
								val parameterMap = mapOf(parameter.getParameterIndex() to parameter.parameterValue.lockCommValue.toShort())
								agent.sendSetUnityParams(parameterMap, bleResponseHandler)
							} else {
								// Booleans are sent as 1 for true and 0 for false or null. The
								// numeric and Unity types send their marshalledValue, which may be
								// null.
								val value = when (actualCommand.parameter) {
									is OptionalBooleanParameter -> {
										if (actualCommand.parameter.value == true) 1 else 0
									}
									is OptionalIntParameter, is OptionalShortParameter, is  OptionalLongParameter, is AbsUnityParameter<*> -> {
										actualCommand.parameter.marshalledValue
									}
								}

								// A null value is reported through the same handler as an error,
								// so the command fails without anything being sent.
								if (value == null) {
									val error = "Cannot set a null value for parameter $parameter"
									Log.e(TAG, error)
									bleResponseHandler(null, AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.SETTING_VALUE_IS_NULL, error))
								} else {
									agent.sendSetParameter(actualCommand.parameter.name, value, bleResponseHandler)
								}
							}
						}
						is Command.GetTelemetry -> {
							agent.sendGetStatus(actualCommand.value, bleResponseHandler)
						}
						is Command.ResetMagnetometer -> {
							agent.sendMagnetometerCalibrationReset(bleResponseHandler)
						}
						is Command.CalibrateMagnetometer -> {
							// Sends the door state, the lock state and the manual flag from the
							// command as the calibration sample.
							agent.sendMagnetometerCalibrationUpdate(
								actualCommand.doorPosition.doorState, actualCommand.lockPosition.lockState, actualCommand.manual, bleResponseHandler
							)
						}
						is Command.CommitMagnetometerCalibration -> {
							// The commit step resumes through its own callback instead of the
							// generic JSON handler.
							agent.sendMagnetometerCalibrationComplete(commitMagnetometerCallback(continuation))
						}
						is Command.NoOp -> {
							// NoOp has no reply callback. Success is reported as soon as sendNoOp
							// returns, and only BluetoothException becomes a failure.
							try {
								agent.sendNoOp()
								continuation.resume(AuResult.Success(true))
							} catch (e: BluetoothException) {
								continuation.resume(AuResult.Failure(Error("Failed to send NoOp to ble agent")))
							}
						}
						is Command.UnityHostFactoryReset -> {
							agent.sendUnityHostFactoryReset(bleResponseHandler)
						}
						is Command.FactoryResetDefault -> {
							agent.sendFactoryReset(actualCommand.factoryResetParam, bleResponseHandler)
						}
						is Command.SetEntryCodeSchedule,
						is Command.SetCredentialSchedule -> {
							// The credential's access schedule is turned into start and end times
							// using the lock's time zone, and both values are expected to be
							// non-null. If the agent returns null, this branch resumes with a
							// failure. Otherwise the handler resumes later with the lock's reply.
							val accessSchedule = (actualCommand as CredentialProvider).credential.accessSchedule
							val times = AccessSchedule.computeCredentialTimes(accessSchedule, lock.getTimezone())
							val accessType = AccessSchedule.computeEntryCodeAccessType(accessSchedule)
							val commandResponse = agent.sendSetKeycodeSchedule(accessType, times.first!!.toInt(), times.second!!.toInt(), bleResponseHandler)
							if (commandResponse == null) {
								Log.e(TAG, "Schedule required to set the schedule for a keycode")
								continuation.resume(
									AuResult.Failure(
										AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.SETTING_VALUE_IS_NULL, "Schedule required to set the schedule for a keycode")
									)
								)
							}
						}
						is Command.SetEntryCode,
						is Command.SetCredential -> {
							try {
								// Only Pin and AssociatedPin credentials are sent to the lock. The
								// other known types, and Other, succeed at once with an empty JSON
								// object, so a batch in sendArray keeps going. A null type fails.
								val credentialType = (actualCommand as CredentialProvider).credential.type
								if (credentialType != null) {
									when (credentialType) {
										Credential.Type.Pin,
										Credential.Type.AssociatedPin -> {
											(agent.sendSetKeycode(
												(actualCommand as CredentialProvider).credential.pin,
												setKeycodeCallback(continuation)
											))
										}
										Credential.Type.Fingerprint,
										Credential.Type.Face,
										Credential.Type.RfidHid,
										Credential.Type.Rfid -> {
											// Currently unsupported.
											Log.d(TAG, "SET credential for credential type $credentialType is currently unsupported.")
											continuation.resume(bleResponse(JSONObject(), null))
										}
										is Credential.Type.Other -> {
											Log.w(TAG, "Attempted to SET a credential of an unknown credential type $credentialType. Ignoring request.")
											continuation.resume(bleResponse(JSONObject(), null))
										}
									}
								} else {
									continuation.resume(AuResult.Failure(
										AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.SETTING_VALUE_IS_NULL, "Credential type is required to DELETE credential")
									))
								}
							} catch (bluetoothException: BluetoothException) {
								continuation.resume(AuResult.Failure(bluetoothException))
							}
						}
						is Command.CommitEntryCode,
						is Command.CommitCredential -> {
							try {
								val credentialType = (actualCommand as CredentialProvider).credential.type
								// Commit needs a slot other than -1 and a non-null type. Only
								// PIN-style credentials reach the lock, and the other types
								// succeed with an empty object.
								if ((actualCommand as CredentialProvider).credential.slot != -1 && credentialType != null) {
									when (credentialType) {
										Credential.Type.Pin,
										Credential.Type.AssociatedPin -> {
											(agent.sendSetCommitKeycode(
												(actualCommand as CredentialProvider).credential.pin,
												(actualCommand as CredentialProvider).credential.slot!!,
												commitKeycodeCallback(continuation)
											))
										}
										Credential.Type.Fingerprint,
										Credential.Type.Face,
										Credential.Type.RfidHid,
										Credential.Type.Rfid -> {
											// Currently unsupported.
											Log.d(TAG, "COMMIT credential for credential type $credentialType is currently unsupported.")
											continuation.resume(bleResponse(JSONObject(), null))
										}
										is Credential.Type.Other -> {
											Log.w(TAG, "Attempted to COMMIT a credential of an unknown credential type $credentialType. Ignoring request.")
											continuation.resume(bleResponse(JSONObject(), null))
										}
									}
								} else {
									continuation.resume(AuResult.Failure(
										AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.SETTING_VALUE_IS_NULL, "Slot and credential type are required to COMMIT credential")
									))
								}
							} catch (bluetoothException: BluetoothException) {
								continuation.resume(AuResult.Failure(bluetoothException))
							}
						}
						is Command.DeleteEntryCode,
						is Command.DeleteCredential -> {
							try {
								// Delete follows the same slot and type rules as commit. Only
								// PIN-style credentials are cleared on the lock, with their pin
								// and slot.
								val credential = (actualCommand as CredentialProvider).credential
								val credentialType = credential.type
								if (credential.slot != -1 && credentialType != null) {
									when (credentialType) {
										Credential.Type.Pin,
										Credential.Type.AssociatedPin -> {
											(agent.sendClearKeyCode(
												(actualCommand as CredentialProvider).credential.pin,
												(actualCommand as CredentialProvider).credential.slot!!,
												clearKeyCodeCallback(continuation)
											))
										}
										Credential.Type.Fingerprint,
										Credential.Type.Face,
										Credential.Type.Rfid,
										Credential.Type.RfidHid -> {
											Log.d(TAG, "DELETE credential for credential type $credentialType is currently unsupported.")
											continuation.resume(bleResponse(JSONObject(), null))
										}
										is Credential.Type.Other -> {
											Log.w(TAG, "Attempted to DELETE a credential of an unknown credential type $credentialType. Ignoring request.")
											continuation.resume(bleResponse(JSONObject(), null))
										}
									}
								} else {
									continuation.resume(AuResult.Failure(
										AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.SETTING_VALUE_IS_NULL, "Slot and credential type are required to DELETE credential")
									))
								}
							} catch (bluetoothException: BluetoothException) {
								continuation.resume(AuResult.Failure(bluetoothException))
							}
						}
						is Command.DeleteAllEntryCodes,
						is Command.DeleteAllPinCredentials -> {
							try {
								// Clears every keycode on the lock in one request and resumes
								// through the generic JSON handler.
								agent.sendClearAllKeyCodes(bleResponseHandler)
							} catch (bluetoothException: BluetoothException) {
								continuation.resume(AuResult.Failure(bluetoothException))
							}
						}
						is Command.DeleteHandshakeKey -> {
							try {
								// This blocking call returns only after the lock answers, so
								// success is reported directly with the string "Success".
								agent.sendDeleteHandshakeKeyAndWait(actualCommand.slot)
								continuation.resume(AuResult.Success("Success"))
							} catch (e: BluetoothException) {
								Log.e(TAG, "Failed to delete handshake key from slot")
								continuation.resume(AuResult.Failure(
									AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.HANDSHAKE_KEY_DELETE_FAILURE, "Failed to delete handshake key from slot")
								))
							}
						}
						is Command.WriteHandshakeKey -> {
							try {
								// Writing a handshake key requires Admin permission on the current
								// connection. Any other level throws with
								// HANDSHAKE_KEY_WRITE_FAILURE before anything is written.
								val permissionLevel = agent.connection().getPermissionLevel()
								if (permissionLevel != AugustEncryption.PermissionLevel.Admin) {
									Log.d(TAG, "Insufficient permission to write handshake key: " + agent.connection().getPermissionLevel())
									throw AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.HANDSHAKE_KEY_WRITE_FAILURE, "Insufficient permission to write handshake key: " + agent.connection().getPermissionLevel())
								}
								agent.sendWriteHandshakeKeyAndWait(actualCommand.bytes, actualCommand.slot)
								continuation.resume(AuResult.Success("Success"))
							} catch (bluetoothException: BluetoothException) {
								// The error text reports only the byte count and the slot, never
								// the key bytes.
								val error = "Failed to write handshake key with byte count = ${actualCommand.bytes.size} to slot ${actualCommand.slot}"
								Log.e(TAG, error)
								continuation.resume(AuResult.Failure(
									AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.HANDSHAKE_KEY_WRITE_FAILURE, error)
								))
							}
						}
						is Command.SendUnityFwVersionsCommand -> {
							try {
								// A null version reply becomes a failure. Any exception is mapped
								// to the BLUETOOTH_STATE_CLOSED code.
								val unityFwVersions = agent.sendGetUnityHostLockFWVersionsAndWait()
								if (unityFwVersions != null) {
									continuation.resume(AuResult.Success(unityFwVersions))
								} else {
									continuation.resume(AuResult.Failure(IllegalStateException("The lock sent no Unity firmware versions")))
								}

							} catch (e: Exception) {
								continuation.resume(AuResult.Failure(
									AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED, "Error Sending UnityFw Versions Command")
								))
							}
						}
						is Command.GetNumLockEvents -> {
							try {
								// Only an Int reply counts as the unread event count. A null or
								// any other type, such as a Long, fails with
								// LOCK_EVENT_COUNT_READ_FAILURE.
								val lockEventCount = agent.sendGetStatusAndWait("LOCK_EVENTS_UNREAD")
								if (lockEventCount != null && lockEventCount is Int) {
									continuation.resume(AuResult.Success(lockEventCount))
								} else {
									Log.e(TAG, "Failed to retrieve lock events")
									continuation.resume(AuResult.Failure(
										AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.LOCK_EVENT_COUNT_READ_FAILURE, "Failed to retrieve lock events")
									))
								}
							} catch (e: BluetoothException) {
								Log.e(TAG, "Failed to retrieve lock events due to a BluetoothException")
								continuation.resume(AuResult.Failure(
									AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.LOCK_EVENT_COUNT_READ_FAILURE, "Failed to retrieve lock events due to a BluetoothException")
								))
							}

						}
						is Command.GetLockEvent -> {
							try {
								// Waits for the event log. A null log fails with
								// LOCK_EVENT_READ_FAILURE.
								val lockEventLog = agent.sendGetLogAndWait()
								if (lockEventLog != null) {
									continuation.resume(AuResult.Success(lockEventLog))
								} else {
									val error = "Failed to retrieve lock events (response=$lockEventLog)"
									Log.e(TAG, error)
									continuation.resume(AuResult.Failure(
										AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.LOCK_EVENT_READ_FAILURE, error)
									))
								}
							} catch (e: BluetoothException) {
								Log.e(TAG, "Failed to retrieve lock events due to BluetoothException")
								continuation.resume(AuResult.Failure(
									AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.LOCK_EVENT_READ_FAILURE, "Failed to retrieve lock events due to BluetoothException")
								))
							}
						}
						is Command.GetMasterCode -> {
							// Reads the keycode stored in the command's slot.
							agent.sendGetUnityKeyCode(actualCommand.slot, bleResponseHandler)
						}
						is Command.SendWifiCredentials -> {
							try {
								// If the capabilities list any supported module, the packet-based
								// path is used and succeeds with Unit without reading a reply.
								// Otherwise the credentials are sent directly and succeed only
								// when payload.error equals "COMM_SUCCESS". In that case the
								// success value is the SSID.
								val lockCapabilities = actualCommand.lockCapabilitiesResponse
								if (lockCapabilities != null) {
									val modules = lockCapabilities.supportedModules
									if (modules != null && modules.isNotEmpty()) {
										agent.createWifiSetupCommandPackets400SeriesLock(actualCommand.ssid, actualCommand.password)
										continuation.resume(AuResult.Success(Unit))
									} else {
										val wifiResponse = agent.sendWifiCredentials(actualCommand.ssid, actualCommand.password)
										if (wifiResponse != null) {
											val payloadResponse = wifiResponse.getJSONObject("payload")
											val error = payloadResponse.getString("error")
											if (error == "COMM_SUCCESS") {
												continuation.resume(AuResult.Success(actualCommand.ssid))
											} else {
												Log.e(TAG, "Error Invalid Type : $error")
												continuation.resume(AuResult.Failure(
													Error(
														"$error"
													)
												))
											}
										} else continuation.resume(AuResult.Failure(Error("Pushing credentials failed to receive a response")))
									}
								}
							} catch (e: BluetoothException) {
								Log.e(TAG, "Error Sending Wifi Command Due to $e")
								continuation.resume(AuResult.Failure(e))
							}
						}
						is Command.SetRTC -> {
							try {
								// Waits for the lock to accept the clock value before reporting
								// success with Unit.
								agent.sendSetClockAndWait(actualCommand.time)
								continuation.resume(AuResult.Success(Unit))
							} catch (e: BluetoothException) {
								continuation.resume(AuResult.Failure(e))
							}
						}
						is Command.AdjustTimeZone -> {
							try {
								// Passes the initial offset, the two transition offsets and the
								// two transition times in that order.
								agent.sendSetTimeZoneOffsetAndWait(actualCommand.timeZoneOffsets.timeZoneOffsetInitial,
									actualCommand.timeZoneOffsets.timeZoneOffsetTransition1,
									actualCommand.timeZoneOffsets.timeZoneOffsetTransition2,
									actualCommand.timeZoneOffsets.transitionTime1,
									actualCommand.timeZoneOffsets.transitionTime2)
								continuation.resume(AuResult.Success(Unit))
							} catch (e: BluetoothException) {
								continuation.resume(AuResult.Failure(e))
							}
						}
						is Command.SendGetUnityHostLockInfo ->  {
							try {
								// Any exception from the send is reported with
								// LOCK_OPERATION_COMMAND_FAILURE and the exception's message text.
								agent.sendGetUnityHostLockInfo(bleResponseHandler)
							} catch (e: Exception) {
								continuation.resume(AuResult.Failure(
									AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.LOCK_OPERATION_COMMAND_FAILURE, e.message.toString())
								))
							}
						}
						is Command.SendZWaveCommand -> {
							try {
								agent.sendZWaveCommand(actualCommand.zWaveCommand, bleResponseHandler)
							} catch (e: Exception) {
								continuation.resume(AuResult.Failure(
									AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED, e.toString(), e)
								))
							}
						}
						is Command.DisableHomeKitAdvertising -> {
							try {
								agent.disableHomeKitAdvertisingAndWait()
								continuation.resume(AuResult.Success(Unit))
							} catch (e: Exception) {
								continuation.resume(AuResult.Failure(
									AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED, e.toString(), e)
								))
							}
						}
						is Command.SetMasterCodeCredential -> {
							try {
								// Sets the master code in the given slot, with false as the third
								// argument, and resumes through setMasterCodeCallback.
								agent.sendSetMasterCode(actualCommand.masterCodeCredential.masterCode, actualCommand.masterCodeCredential.slot, false, setMasterCodeCallback(continuation))
							} catch (e: Exception) {
								continuation.resume(AuResult.Failure(
									AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.LOCK_UNKNOWN_ERROR, e.toString(), e)
								))
							}
						}
						is Command.ScheduleMasterCodeCredential -> {
							// Uses a default AccessSchedule instead of one from the command, and
							// then computes times and an access type the same way the keycode
							// schedule branch does.
							val accessSchedule = AccessSchedule()
							val times = AccessSchedule.computeCredentialTimes(accessSchedule, lock.getTimezone())
							val accessType = AccessSchedule.computeEntryCodeAccessType(accessSchedule)
							try {
								agent.sendSetMasterCodeSchedule(actualCommand.masterCodeCredential.slot, accessType, times.first!!.toInt(), times.second!!.toInt(), masterCodeScheduleCallback(continuation))
							} catch (e: Exception) {
								continuation.resume(AuResult.Failure(
									AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.LOCK_UNKNOWN_ERROR, e.toString(), e)
								))
							}
						}
						is Command.CommitMasterCodeCredential -> {
							// Commits the master code with the same false flag that the set call
							// uses.
							agent.sendSetCommitMasterCode(actualCommand.masterCodeCredential.masterCode, actualCommand.masterCodeCredential.slot, false, bleResponseHandler)
						}
						is Command.GetAutoLockDuration -> {
							agent.sendGetAutoLockDuration(bleResponseHandler)
						}
						is Command.TurnOffAutoLock -> {
							// Disabling auto-lock is sent as a duration of 0.
							agent.sendSetAutoLockDuration(0, false, bleResponseHandler)
						}
						is Command.SetAutoLockDuration -> {
							agent.sendSetAutoLockDuration(actualCommand.autoLockDuration, false, bleResponseHandler)
						}
						is Command.SendSetParam -> {
							agent.sendSetParameter(actualCommand.param, actualCommand.value, bleResponseHandler)
						}
						is Command.sendJovianCommandAndWait -> {
							try {
								// Waits for the OTA command's reply and wraps it unchanged in
								// Success.
								continuation.resume(AuResult.Success(agent.sendJupiterOtaCommandAndWait(actualCommand.protocolCommand)))
							} catch (e: Exception) {
								continuation.resume(AuResult.Failure(e))
							}
						}
						else -> {
							// Command types that none of the branches above handle fail with
							// UNSUPPORTED_COMMAND.
							continuation.resume(AuResult.Failure(AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.UNSUPPORTED_COMMAND, "Unsupported command " + actualCommand)))
						}
					}
				}
			}
		}
	}

	/**
	 * Accepts only GetModuleInfo and GetExternalModuleSerialNumber. Any exception thrown while the
	 * request is sent becomes a failure.
	 */
	suspend fun wifiProvisioningCommands(command: Command) : AuResult<*> {
		Log.d(TAG, "Command sent is $command")

		return withContext(coroutineContext) {
			suspendCancellableCoroutine { continuation ->
				val agent = bleAgent
				if (agent == null) { continuation.resume(AuResult.Failure(IllegalStateException("it is not connected"))); return@suspendCancellableCoroutine }

				if (agent != null) {
					try {
						when (command) {
							is Command.GetModuleInfo -> {
								agent.getCurrentModuleInfo(currentModuleInfoCallback(continuation,this@LockConnection))
							}
							is Command.GetExternalModuleSerialNumber -> {
								agent.getCurrentModuleSerialNumber(currentModuleSerialNumberCallback(continuation))
							}
							else -> {
								continuation.resume(AuResult.Failure(IllegalArgumentException("Invalid Command for wifi Provisioning")))
							}
						}
					} catch (e: Exception) {
						continuation.resume(AuResult.Failure(e))
					}
				}
			}
		}
	}

	/**
	 * Uses calls that get no reply, so Success(true) means only that the request was sent, not
	 * that the lock changed mode.
	 */
	suspend fun smartModuleInclusionCommand(include: Boolean) : AuResult<*> {

		return withContext(coroutineContext) {
			suspendCancellableCoroutine { continuation ->
				val agent = bleAgent
				if (agent == null) { continuation.resume(AuResult.Failure(IllegalStateException("it is not connected"))); return@suspendCancellableCoroutine }

				if (agent != null) {
					try {
						if (include) {
							agent.putLockIntoEnrollmentModeNoResponse()
							Log.d(TAG, "Command Sent is putLockIntoEnrollmentMode")
						} else {
							agent.putLockIntoUnenrollmentModeNoResponse()
							Log.d(TAG, "Command Sent is putLockIntoUnenrollmentMode")
						}
						continuation.resume(AuResult.Success(true))
					} catch (e: Exception) {
						continuation.resume(AuResult.Failure(e))
					}
				}

			}
		}
	}

	/**
	 * Runs one firmware update step and waits for it. The inner catch turns agent errors into
	 * failures. The outer catch also turns anything that escapes the suspension itself, including
	 * cancellation, into a Failure instead of rethrowing it.
	 */
	suspend fun firmwareUpdateCommands(command: Command) : AuResult<*> {
		return withContext(coroutineContext) {
			try {
				suspendCancellableCoroutine<AuResult<*>> { continuation ->
					val agent = bleAgent
					if (agent == null) { continuation.resume(AuResult.Failure(IllegalStateException("it is not connected"))); return@suspendCancellableCoroutine }
					if (agent != null) {
						try {
							when (command) {
								is Command.sendJovianCommandAndWait -> {
									val result = agent.sendJupiterOtaCommandAndWait(command.protocolCommand)
									continuation.resume(AuResult.Success(result))
								}
								is Command.sendJovianPayload -> {
									val otaStatus = agent.sendJupiterOtaDataAndWait(command.payload)
									// The status is read with optInt, so a missing field reads as
									// 0. A code that DataStatus.fromCode does not recognise gives
									// a failure naming the lock id.
									val dataStatus = EuropaFirmwareUpdateTask.DataStatus.fromCode(otaStatus.optInt("status"))
									if (dataStatus != null) {
										continuation.resume(AuResult.Success(dataStatus))
									} else {
										continuation.resume(AuResult.Failure(
											Error(
												"Error: Data Status Received on Sending OTA data is null for ${lock.id}"
											)
										))
									}
								}
								is Command.sendJovianCommandWithBytePayload -> {
									val result = agent.sendJupiterOtaCommandAndWait(command.protocolCommand, command.payload)
									continuation.resume(AuResult.Success(result))
								}
								// Sending Unity Rename Lock Command
								is Command.SendSetParamAndWait -> {
									// Waits for the parameter write and reports Unit.
									agent.sendSetParameterAndWait(command.param, command.value)
									continuation.resume(AuResult.Success(Unit))
								}
								else -> {
									continuation.resume(AuResult.Failure(IllegalArgumentException("Unknown Command Type for OTA")))
								}
							}
						} catch (e: Exception) {
							continuation.resume(AuResult.Failure(e))
						}
					}
				}
			}
			catch (e: Exception) {
				AuResult.Failure(e)
			}
		}

	}

	/**
	 * Every fingerprint operation forces the credential slot to be non-null and uses the
	 * Fingerprint type. Set and schedule use dedicated callbacks, while commit and delete use the
	 * generic JSON handler. Other command types fail with UNSUPPORTED_COMMAND.
	 */
	suspend fun executeRegister400BioFingerprintCommands(command: Command) : AuResult<*> {
		Log.d(TAG, "Command Sent is $command")

		return withContext(coroutineContext) {
			try {
				suspendCancellableCoroutine<AuResult<*>> { continuation ->
					val resultHandler = BleResponseHandler(continuation)
					val agent = bleAgent
					if (agent == null) { continuation.resume(AuResult.Failure(IllegalStateException("it is not connected"))); return@suspendCancellableCoroutine }
					if (agent != null) {
						try {
							when (command) {
								is Command.SetCredential -> {
									agent.sendSetKeypadKeySlotTwoBytes(DEFAULT_FINGERINT_CODE, command.credential.slot!!, Credential.Type.Fingerprint, setCredentialCallback(continuation))
								}
								is Command.SetCredentialSchedule -> {
									// The access type is the byte 0x80, and the start and end
									// times are both the default schedule time.
									agent.sendSetKeycodeScheduleTwoBytes(command.credential.slot!!, Credential.Type.Fingerprint, 0x80.toByte(), DEFAULT_ACCESS_ALWAYS_SCHEDULE_TIME, DEFAULT_ACCESS_ALWAYS_SCHEDULE_TIME, setCredentialScheduleCallback(continuation))
								}
								is Command.CommitCredential -> {
									agent.sendSetCommitKeycodeTwoBytes(DEFAULT_FINGERINT_CODE, command.credential.slot!!, Credential.Type.Fingerprint, resultHandler)
								}
								is Command.DeleteCredential -> {
									agent.sendSetKeycodeClearTwoBytes(command.credential.slot!!, Credential.Type.Fingerprint, resultHandler)
								}
								else -> {
									continuation.resume(
										AuResult.Failure(
											AugustInternalOperationException(
												AugustInternalOperationException.InternalOperationErrorCode.UNSUPPORTED_COMMAND, "Invalid Bluetooth Command"
											)
										)
									)
								}
							}
						} catch (e: Exception) {
							Log.e(TAG, "Error Sending 400 Bio Commands due to ${e.message}")
							continuation.resume(
								AuResult.Failure(
									AugustInternalOperationException(
										AugustInternalOperationException.InternalOperationErrorCode.LOCK_UNKNOWN_ERROR, e.toString(), e
									)
								)
							)
						}
					}
				}
			} catch (e: Exception) {
				Log.e(TAG, "Error due to exception $e")
				AuResult.Failure(
					AugustInternalOperationException(
						AugustInternalOperationException.InternalOperationErrorCode.LOCK_UNKNOWN_ERROR, e.toString(), e
					)
				)
			}
		}
	}

	/**
	 * True only while an agent is held and it does not report itself as disabled.
	 */
	override val isConnected: Boolean
		get() {
			val agent = bleAgent
			return agent != null && !agent.isDisabled
		}

	/**
	 * Checks in order whether a context exists, then location permission, then Bluetooth
	 * permission, then whether the adapter is on. The first failing check is returned.
	 */
	private fun isConnected(context: Context?): AuResult<Boolean> {
		if (context == null) {
			return AuResult.Failure(IllegalStateException("The library is not initialized"))
		}

		// check permissions
		val isLocationPermissionGranted = when (val permissionCheck = checkLocationPermission(context)) {
			is AuResult.Failure -> {
				return permissionCheck
			}

			is AuResult.Success -> {
				true
			}
		}
		val isBluetoothPermissionGranted = when (val permissionCheck = checkBluetoothPermission(context)) {
			is AuResult.Failure -> {
				return permissionCheck
			}

			is AuResult.Success -> {
				true
			}
		}

		// check if the BLE is on
		val ble2 = AugustBleManagerV2.getInstance()
		if (ble2.on == false) {
			return AuResult.Failure(IllegalStateException("BLE is off"))
		}

		August.getAugustBluetoothManager()
		return AuResult.Success(true)
	}

	private fun checkLocationPermission(context: Context): AuResult<Boolean> {
		return checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
	}

	private fun checkBluetoothPermission(context: Context): AuResult<Boolean> {
		return checkPermission(context, Manifest.permission.BLUETOOTH)
	}

	/**
	 * Success means the permission is granted right now. Any other result becomes a failure naming
	 * the permission.
	 */
	private fun checkPermission(context: Context, permission: String): AuResult<Boolean> {
		val permissionCheckResult =
			ContextCompat.checkSelfPermission(context, permission)

		return if (permissionCheckResult == PackageManager.PERMISSION_GRANTED) {
			AuResult.Success(true)
		} else {
			AuResult.Failure(IllegalStateException("runtime $permission permission wasn't granted"))
		}
	}

	/**
	 * Exposes getAgent unchanged so that tests can call it.
	 */
	@Throws(BluetoothException::class, BackendServerException::class, InterruptedException::class)
	internal suspend fun getAgentForTest(): AuResult<AugustBluetoothAgent> {
		return getAgent()
	}

	/**
	 * A key is usable only if it has key material and has not been recorded in invalidKeysList.
	 */
	private fun isValid(offlineKey: OfflineKey): Boolean {
		return offlineKey.key != null && !invalidKeysList.contains(offlineKey)
	}

	/**
	 * Adapts the agent's lock action callback into a single resume of the waiting continuation.
	 */
	private class LockActionResponseHandler(private val continuation: CancellableContinuation<AuResult<*>>) : (LockAction, LockActionResult) -> Unit {

		override fun invoke(lockAction: LockAction, lockActionResult: LockActionResult) {
			continuation.resume(lockResponse(lockAction, lockActionResult))
		}

	}

	/**
	 * Adapts the agent's JSON callback and resumes the continuation through bleResponse.
	 */
	private class BleResponseHandler(private val continuation: CancellableContinuation<AuResult<*>>) : (JSONObject?, Throwable?) -> Unit {

		override fun invoke(jsonResult: JSONObject?, error: Throwable?) {
			continuation.resume(bleResponse(jsonResult, error))
		}
	}
}
