/*
 * Drives lock firmware updates over a Bluetooth connection. checkForFirmwareUpdates connects,
 * loads and caches the lock's capabilities, and asks CheckFirmwareUpdateRequired which updates
 * apply. The list overload of performFwUpdates runs the single-module overload for each entry in
 * turn and forwards transfer progress. Once every chip has finalized, it sends FINISH and reports
 * the new versions to the server. The single-module overload downloads a binary and passes it to
 * EuropaFirmwareUpdateTask, using the capabilities cached by the check, so that check must succeed
 * on the same instance first.
 */
package com.tallevo.provisioning.firmwareUpdates

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.ble.connection.synchronizers.FirmwareUpdateInfoResponse
import com.tallevo.data.RemoteDataRepo
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.network.AuResult
import com.tallevo.network.getOrElse
import com.tallevo.network.getOrThrow
import com.tallevo.proto.EuropaOtaProtocol
import com.tallevo.proto.JovianOtaProtocol
import com.tallevo.provisioning.firmwareUpdates.firmwareUpdateTask.EuropaFirmwareUpdateTask
import com.tallevo.util.LockUtil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import org.json.JSONObject

/**
 * The optional connection is used only by the update check; both transfer overloads take their own
 * connection.
 */
class LockFirmwareUpdateManager(
  val lockId: String,
  val lockConnection: LockConnection?,
) {

  /**
   * Set only by checkForFirmwareUpdates; while it stays null, every transfer pass fails with a
   * capabilities error.
   */
  private var capabilitiesResponse: LockCapabilitiesResponse? = null

  /**
   * Checks for Lock-Firmware Update during Normal Function, Pre-Setup Functions
   */
  suspend fun checkForFirmwareUpdates(): AuResult<CheckFWUpdateRequiredResult> {
    try {
      // getOrThrow turns a connection failure into an exception, which the catch below returns as
      // a Failure.
      val connection = LockUtil.connectToLock(lockId, lockConnection).getOrThrow()
      val lockCapabilitiesResponse = LockUtil.getLockCapabilities(lockId).lockCapabilitiesResponse
        ?: return AuResult.Failure(Throwable("Lock capabilities is null for lock $lockId"))
      capabilitiesResponse = lockCapabilitiesResponse
      val checkForFwUpdatesResult =
        CheckFirmwareUpdateRequired(
          connection,
          lockId,
          lockCapabilitiesResponse,
        ).checkForFwUpdates()
      // A null check result is reported with the same capabilities message as above.
      return checkForFwUpdatesResult
        ?: return AuResult.Failure(Throwable("Lock capabilities is null for lock $lockId"))
    } catch (e: Exception) {
      Log.e(TAG, "Error Updating FW for Lock $lockId due to $e")
      return AuResult.Failure(e)
    }
  }

  /**
   * Firmware Update for the list of modules
   * @param updateInfoList
   * @param lockConnection
   */
  suspend fun performFwUpdates(
    updateInfoList: List<FirmwareUpdateInfoResponse.FirmwareUpdateInfo>,
    lockConnection: LockConnection
  ): Flow<FirmwareUpdateState> = channelFlow {
    // Keyed by chip, so duplicate chips in the list share one slot; the size test below then never
    // matches and FINISH is not sent.
    val serverUpdateMap = LinkedHashMap<String, String>()
    // Modules run one after another; each flow is collected to completion before the next starts,
    // and a failed module does not stop later ones.
    updateInfoList.forEach { info ->
      performFwUpdates(info, lockConnection).collect {
        when (it) {
          is FirmwareUpdateState.Transferring -> {
            send(it)
          }

          is FirmwareUpdateState.Finalizing -> {
            Log.d(TAG, "Installing Firmware Updates")
            val chipset = info.chip!!
            var updateVersion = info.updateFwVersion!!
            // Keeps only the part after the first underscore, e.g. "abc_1.2.3" gives "1.2.3" and
            // "x_y_z" gives "y".
            updateVersion = if (updateVersion.contains("_")) {
              updateVersion.split("_")[1]
            } else {
              updateVersion
            }
            serverUpdateMap[chipset] = updateVersion
            // Install starts only when the last distinct chip finalizes.
            if (updateInfoList.size == serverUpdateMap.size) {
              Log.d(TAG, "ServerUpdate Map $serverUpdateMap")
              send(FirmwareUpdateState.Installing)
              val finishCommand =
                Command.sendJovianCommandAndWait(JovianOtaProtocol.Commands.FINISH)
              val finishResult = lockConnection.firmwareUpdateCommands(finishCommand)
              if (finishResult is AuResult.Failure) {
                send(FirmwareUpdateState.UpdateFailed(finishResult.error))
                // return@collect leaves only this handler; since this is the last module, the flow
                // then ends without a success state.
                return@collect
              }
              // A reply whose status equals INVALID_COMMAND counts as failure; a missing status
              // reads as 0.
              if (EuropaOtaProtocol.Status.INVALID_COMMAND.isEqualTo(((finishResult as AuResult.Success).value as JSONObject).optInt("status", 0))) {
                send(FirmwareUpdateState.UpdateFailed(IllegalStateException("Lock responded \"Invalid Command\" in response to ${JovianOtaProtocol.Commands.FINISH.name}")))
                return@collect
              }
              // The server's answer to the per-chip version map decides whether success or failure
              // is sent.
              val response =
                August.remoteRepo.checkForFirmwareUpdates(lockId, serverUpdateMap)
              when (response) {
                is AuResult.Failure -> {
                  send(FirmwareUpdateState.UpdateFailed(response.error))
                }

                is AuResult.Success -> {
                  send(FirmwareUpdateState.UpdateSuccess(serverUpdateMap))
                }
              }
            }
          }

          is FirmwareUpdateState.Installing -> {
            Log.d(TAG, " Lock Firmware Update State : TransferComplete")
          }
          else -> {
            // Any other state, including a module's own UpdateFailed, is replaced by this generic
            // error, so the original cause is not forwarded.
            send(FirmwareUpdateState.UpdateFailed(Error("Illegal Fw Update State")))
          }
        }
      }
    }
  }

  /**
   * Firmware Update for a single module
   * @param updateInfo
   * @param lockConnection
   */
  fun performFwUpdates(
    updateInfo: FirmwareUpdateInfoResponse.FirmwareUpdateInfo,
    lockConnection: LockConnection
  ): Flow<FirmwareUpdateState> = channelFlow {
    // The chip and version are checked here, so the !! reads below cannot throw.
    if (lockConnection.isConnected) {
      if (updateInfo.chip == null || updateInfo.updateFwVersion == null) {
        send(FirmwareUpdateState.UpdateFailed(Error("ChipsetInfo is null ")))
        return@channelFlow
      }
    } else {
      com.tallevo.Log.e(
        TAG,
        "Lock Connection is not Open for Lock $lockId"
      )
      send(
        FirmwareUpdateState.UpdateFailed(
          Error(
            "Error : Lock Connection is not Open for Lock $lockId"
          )
        )
      )
      return@channelFlow
    }
    val chipset = updateInfo.chip!!
    val updateVersion = updateInfo.updateFwVersion!!
    var attemptCount = 0
    // Makes passes with attemptCount 0 through MAX_FW_UPDATE_ATTEMPTS, so up to four passes when
    // the limit is 3, until one ends without a failure, and hands each count to the transfer task.
    var failed = true
    while (true) {
      var fwUpdateBinary: ByteArray? = null
      // A download failure ends the flow at once, with no further attempt.
      when (val res = getFwUpdateBinary(chipset, updateVersion)){
        is AuResult.Failure -> {
          send(FirmwareUpdateState.UpdateFailed(Error(res.error.message)))
          return@channelFlow
        }
        is AuResult.Success -> {
          fwUpdateBinary = res.value
          Log.d(TAG,"Firmware Binary Successfully Downloaded")
        }
      }

      if (capabilitiesResponse != null) {
        val task = EuropaFirmwareUpdateTask(
          lockId,
          lockConnection,
          capabilitiesResponse!!,
        )
        // Each pass gets a fresh packet list and callback.
        val packet = ArrayList<Int>()
        val callback = FirmwareTransferCallback(packet)
        task.transferFirmwareImage(
          fwUpdateBinary!!.inputStream(),
          fwUpdateBinary.size,
          attemptCount,
          callback,
        ).collect {
            // Only the last state the task emits decides the pass; if the task emits nothing,
            // failed keeps its previous value.
            failed = it is FirmwareUpdateState.UpdateFailed
            send(it)
        }
      } else
          send(FirmwareUpdateState.UpdateFailed(Error("Lock Capabilities is Null for Lock $lockId")))
      // With null capabilities, failed stays true, so all four passes run, each downloading the
      // binary again and sending the same error.
      if (!failed || attemptCount == MAX_FW_UPDATE_ATTEMPTS) break
      attemptCount++
    }

  }

  /**
   * Get Firmware Binary for the Update Module
   * @param chipset
   * @param updateVersion
   * @return ByteArray
   */

  private suspend fun getFwUpdateBinary(chipset: String, updateVersion: String) : AuResult<ByteArray>{
    // The downloaded body is read fully into memory as a byte array.
    return when (val fwBinary = remoteDataRepo.getLockFirmwareBinary(lockId, chipset, updateVersion)){
      is AuResult.Success -> {
        AuResult.Success(fwBinary.value.bytes())
      }
      is AuResult.Failure -> {
        Log.d(TAG, "Error fetching GetFwUpdateBinary ")
        AuResult.Failure(fwBinary.error)
      }
    }
  }

  /**
   * Logs the closed connection and wraps it in a BLUETOOTH_STATE_CLOSED internal-operation error.
   */
  private fun bluetoothStateError(): AuResult.Failure {
    com.tallevo.Log.e(
      TAG,
      "Error Updating Fw Bluetooth Connection is Closed for LockId $lockId"
    )
    return AuResult.Failure(
      AugustInternalOperationException(
        AugustInternalOperationException.InternalOperationErrorCode.BLUETOOTH_STATE_CLOSED,
        "Error Updating the Firmware in Pre Setup due to Lock Connection Failure"
      )
    )
  }

  companion object {
    /**
     * Reads August.remoteRepo on each access instead of holding a reference.
     */
    private val remoteDataRepo: RemoteDataRepo get() = August.remoteRepo

    /**
     * Compared with attemptCount after each pass, so passes are numbered 0 through 3.
     */
    const val MAX_FW_UPDATE_ATTEMPTS = 3

    internal const val TAG = "LockFirmwareUpdateManager"

    private const val BLE_RECONNECT_TIME = 60000L
  }
}
