/*
 * Runs an over-the-air firmware update of a lock over an open Bluetooth connection and reports it
 * as a Flow of FirmwareUpdateState. transferFirmwareImage reads the lock's progress state, then
 * steps a state machine: it prepares the download, sends the 11-byte metadata and streams the body
 * in chunks. It then compares the body CRC32 with the one the lock reports, sends the 64-byte
 * signature and issues a verify command. The image stream is read strictly in the order metadata,
 * body, signature, so each step depends on the earlier ones having read exactly their share. Lock
 * replies arrive as JSON objects, and any exception ends the flow with UpdateFailed.
 */
package com.tallevo.provisioning.firmwareUpdates.firmwareUpdateTask

import android.os.Build
import android.text.format.DateUtils

import com.tallevo.Log
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.network.AuResult
import com.tallevo.network.getOrElse
import com.tallevo.network.getOrThrow
import com.tallevo.proto.EuropaOtaProtocol
import com.tallevo.proto.JovianOtaProtocol.Commands
import com.tallevo.provisioning.firmwareUpdates.FirmwareUpdateState
import com.tallevo.util.awaitWithTimeoutOrNull

import java.io.DataInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.logging.Logger
import java.util.zip.CRC32
import java.util.zip.Checksum

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

import unnamed.Chipset
import unnamed.ChipsetIndex

/**
 * One instance serves one lock; progress and dataStatusFlow are shared between
 * transferFirmwareImage and its helpers, so a single transfer should run at a time.
 */
class EuropaFirmwareUpdateTask(
    val lockID: String,
    val lockConnection: LockConnection,
    val lockCapabilitiesResponse: LockCapabilitiesResponse
) :
    IFirmwareUpdateTask {
    /**
     * Latest progress reply from the lock, set by the first query and again after each
     * state-machine step.
     */
    internal var progress: ProgressResponse? = null
    private val progressResponseFlow = MutableSharedFlow<ProgressResponse>(1)
    /**
     * Per-chunk reply slot: transferData clears it to null before each chunk and then waits for a
     * non-null value.
     */
    internal val dataStatusFlow = MutableStateFlow<DataStatus?>(null)

    enum class DataStatus(val code: Int) {
        OK(0),
        ILLEGAL_STATE(0x3),
        INVALID_IMAGE(0x5),
        MORE_DATA(0x7),
        TOO_MUCH_DATA(0xD),
        UNKNOWN(-1);

        companion object {
            /**
             * Returns null, not UNKNOWN, for any code that is not listed; for example, 0x4 gives
             * null.
             */
            fun fromCode(value: Int): DataStatus? {
                return values().run {
                    firstOrNull { it.code == value }
                }
            }
        }
    }

    enum class ProgressState(val code: Int) {
        IDLE(0),
        READY_FOR_DOWNLOAD(1), //1
        DATA_TRANSFER(2), //2
        VERIFIED(3), //3
        ABORTED(4), //4
        PAUSED(5), //5
        PAUSED_VERIFIED(6), //6
        SIGNATURE_TRANSFER(7), //7
        TRANSFER_COMPLETE(8), //8
        INVALID_COMMAND(11),
        BATTERY_LOW(22),
        UNKNOWN(-1);

        companion object {
            /**
             * As with DataStatus, an unlisted code such as 9 gives null, which makes the !! in
             * queryProgress throw.
             */
            fun fromCode(value: Int): ProgressState? {
                return values().run {
                    firstOrNull { it.code == value }
                }
            }
        }
    }

    /**
     * Fields filled by queryProgress are never null there, since missing JSON keys default to 0.
     */
    data class ProgressResponse(
        val state: ProgressState,
        val major: Int? = null,
        val minor: Int? = null,
        val patch: Int? = null,
        val sentBytes: Int? = null,
        val receivedBodyCrc: Long? = null,
    )


    override suspend fun transferFirmwareImage(
        firmwareImage: InputStream,
        imageSize: Int,
        attempt: Int,
        callback: IFirmwareUpdateTask.TransferCallback?
    ): Flow<FirmwareUpdateState> = channelFlow {
        try {
            if (!lockConnection.isConnected) {
                val connectionError =
                    FirmwareUpdateState.UpdateFailed(Error("Bluetooth is not connected to the Lock $lockID"))
                send(connectionError)
                return@channelFlow
            }
            Log.d("SDK-Utils", "Transferring Firmware Updates Started")
            // Worked case: attempt 1 on a non-DLG chipset gives 512, requestMtu asks for 517, and
            // a granted MTU of 108 caps chunkSize at 103.
            val maxChunkSize = getMaxChunkSize(attempt)
            val mtuRequested = requestMtu(maxChunkSize)
            var chunkSize = maxChunkSize.coerceAtMost(mtuRequested - BLE_PACKET_OVERHEAD)
            Log.d("SDK-Utils", "mtu : $mtuRequested, maxChunkSize: $maxChunkSize, chunkSize : $chunkSize")
            // Rounds down to a multiple of 4, so the result never exceeds the capped size: 103
            // becomes 100; 512 stays 512.
            chunkSize -= chunkSize % 4

            callback?.onChunkSizeUpdated(chunkSize)

            var lastProgressPercent: Int? = null

            // Logs every progress reply collected in this flow's scope until the children are
            // cancelled at the end.
            progressResponseFlow.onEach { response ->
                Log.d("SDK-Utils", "Progress response: $response")
            }.launchIn(this)

            // extend the BLE inactivity timeout for the duration of the firmware update
            lockConnection.firmwareUpdateCommands(
                Command.SendSetParamAndWait(
                    "BLE_INACTIVITY_TIMEOUT",
                    TimeUnit.SECONDS.toMillis(90).toInt()
                )
            ).getOrThrow()

            val dataStream = DataInputStream(firmwareImage)

            // getOrThrow turns a failed query into an exception, which the catch below reports as
            // UpdateFailed.
            progress = queryProgress().getOrThrow()
            var transferredBodyCrc: Long? = null
            val progressResponse = progress ?: return@channelFlow
            // Only logs the initial state and how many bytes the stream reports as available.
            initStateValidation(dataStream, progressResponse.state)

            ensureActive()


            val crc32 = CRC32()
            // The loop is driven by this local state, which each branch advances itself; the
            // lock's reply after each step goes into progress.
            var state: ProgressState = progressResponse.state
            var isFinished = false
            var abortRetries = 0

            while (!isFinished) {
                Log.d("SDK-Utils", "Progress State : $state")

                when (state) {
                    ProgressState.IDLE -> {
                        prepareDownload()
                        state = ProgressState.READY_FOR_DOWNLOAD
                    }

                    ProgressState.READY_FOR_DOWNLOAD -> {
                        transmitMetaData(
                            dataStream,
                            imageSize
                        )
                        state = ProgressState.DATA_TRANSFER
                    }

                    // Three retries are allowed; the fourth ABORTED pass throws.
                    ProgressState.ABORTED -> {
                        if (abortRetries < 3) {
                            abortRetries++
                            prepareDownload()
                            state = ProgressState.READY_FOR_DOWNLOAD
                        } else {
                            throw IllegalStateException("Illegal state for TransferUpdate")
                        }
                    }

                    // PAUSED resumes without resending metadata, so the 11 metadata bytes are
                    // skipped to put the stream at the start of the body.
                    ProgressState.PAUSED -> {
                        // skip metadata
                        dataStream.skipBytes(METADATA_SIZE)

                        lockConnection.firmwareUpdateCommands(
                            Command.sendJovianCommandAndWait(Commands.RESUME_OTA)
                        ).getOrElse()
                        state = ProgressState.DATA_TRANSFER
                    }

                    ProgressState.DATA_TRANSFER -> {
                        transferData(
                            crc32,
                            dataStream,
                            progressResponse,
                            attempt,
                            imageSize,
                            chunkSize
                        ) { bytesSent ->
                            val percent = bytesSent * 100 / imageSize
                            // Emitting only when the integer percent changes limits Transferring
                            // events to about 101 per transfer.
                            if (percent != lastProgressPercent) {
                                lastProgressPercent = percent
                                send(FirmwareUpdateState.Transferring(percent, imageSize))
                            }
                        }
                        transferredBodyCrc = crc32.value
                        state = ProgressState.SIGNATURE_TRANSFER
                    }

                    ProgressState.SIGNATURE_TRANSFER -> {
                        // If DATA_TRANSFER did not run in this call, the body CRC is computed here
                        // from the stream over imageSize minus 75 bytes.
                        val expectedBodyCrc = transferredBodyCrc
                            ?: crc32.update(dataStream, imageSize - (METADATA_SIZE + SIGNATURE_SIZE))
                        // The lock's part_crc must equal the local body CRC before the signature
                        // is sent; a mismatch aborts the lock's update and throws.
                        val receivedBodyCrc = checkNotNull(queryProgress().getOrThrow().receivedBodyCrc) {
                            "receivedBodyCrc is null"
                        }
                        if (receivedBodyCrc != expectedBodyCrc) {
                            abortFWUpdateDueToError()
                            throw IllegalStateException(
                                "Checksum doesn't match: CHECKSUM_MISMATCH actual=$transferredBodyCrc, received=$receivedBodyCrc"
                            )
                        }
                        transferSignature(dataStream)
                        send(FirmwareUpdateState.Transferring(100, imageSize))
                        state = ProgressState.TRANSFER_COMPLETE
                    }

                    ProgressState.TRANSFER_COMPLETE -> {
                        send(FirmwareUpdateState.Installing)
                        // The same fallback as in SIGNATURE_TRANSFER supplies a CRC when no body
                        // was sent in this call.
                        sendVerify(transferredBodyCrc ?: crc32.update(dataStream, imageSize - (METADATA_SIZE + SIGNATURE_SIZE)))
                        state = ProgressState.VERIFIED
                    }

                    ProgressState.VERIFIED -> {
                        Log.d("SDK-Utils", "Firmware Verification Started")
                        send(FirmwareUpdateState.Finalizing)
                        isFinished = true
                    }

                    // Unlike BATTERY_LOW, this ends the loop without throwing, so no UpdateFailed
                    // is sent.
                    ProgressState.INVALID_COMMAND -> {
                        abortFWUpdateDueToError()
                        isFinished = true
                    }

                    ProgressState.BATTERY_LOW -> {
                        abortFWUpdateDueToError()
                        throw IllegalStateException("Lock Battery is too Low to Complete FW Updates")
                    }

                    else -> {
                        abortFWUpdateDueToError()
                        throw (IllegalStateException("Error: Unrecognized Progress State $state"))
                    }
                }

                // wait until the lock reports a state other than the initial one
                val previousState = progressResponse.state
                val changedProgress = queryProgressUntilChanged(previousState)
                // After a PAUSED or READY_FOR_DOWNLOAD step an IDLE reply is treated as not yet
                // settled: it waits up to 10 s for a non-IDLE response and otherwise assumes
                // DATA_TRANSFER.
                progress = if (changedProgress?.state == ProgressState.IDLE &&
                    (previousState == ProgressState.PAUSED || previousState == ProgressState.READY_FOR_DOWNLOAD)
                ) {
                    progressResponseFlow.awaitWithTimeoutOrNull(PROGRESS_RESPONSE_TIMEOUT_MILLIS) { response ->
                        response.state != ProgressState.IDLE
                    } ?: ProgressResponse(ProgressState.DATA_TRANSFER)
                } else {
                    changedProgress
                }
            }
        } catch (e: Exception) {
            Log.e("SDK-Utils", "Error Updating Firmware for Lock $lockID due to $e")
            // Every exception caught here ends the flow with a single UpdateFailed carrying it.
            send(FirmwareUpdateState.UpdateFailed(e.fillInStackTrace()))
        }
        // Stops the progress logger launched above, so the flow completes.
        coroutineContext.cancelChildren()
    }

    /**
     * @param wasState state from which wait for change.
     * @param maxAttempts attempts for query commands
     */
    private suspend fun queryProgressUntilChanged(
        wasState: ProgressState,
        maxAttempts: Int = 50
    ): ProgressResponse? {
        // Polls GET_PROGRESS every 333 ms; with the default 50 attempts that is at most 49 waits,
        // about 16.3 s.
        for (attempt in 1..maxAttempts) {
            val progressRequest = queryProgress().getOrElse()

            // A failed query yields a null reply whose state differs from wasState, so it returns
            // null at once; the last attempt returns whatever it got.
            if (progressRequest?.state != wasState || attempt == maxAttempts) return progressRequest

            // an aborted state is accepted on the fifth attempt
            if (progressRequest?.state == ProgressState.ABORTED && attempt == 5) {
                return progressRequest
            }

            delay(333)
        }
        // Reached only when maxAttempts is below 1, because the final attempt always returns
        // above.
        throw IllegalStateException("Unexpected")
    }

    /**
     * Sends ABORT and ignores its result, so a failed abort does not hide the error being reported
     * by the caller.
     */
    private suspend fun abortFWUpdateDueToError() {
        lockConnection.firmwareUpdateCommands(
            Command.sendJovianCommandAndWait(Commands.ABORT)
        ).getOrElse()
    }

    private suspend fun transferSignature(dataStream: DataInputStream) {
        // 64 bytes, the same as SIGNATURE_SIZE; it must be read right after the body so the stream
        // is positioned on the signature.
        val signature = ByteArray(64)
        Log.d("SDK-Utils", "Transfer Signature Method")
        withContext(Dispatchers.IO) {
            dataStream.readFully(signature)

            AugustBluetoothManager.getInstance().setMTUAndWait(225)

            Log.i("SDK-Utils", "Firmware signature transfer started.")

            // The whole signature goes as one payload after the MTU change, unlike the body, which
            // is split into chunks.
            lockConnection.firmwareUpdateCommands(
                Command.sendJovianPayload(
                    ByteBuffer.wrap(signature)
                )
            ).getOrThrow()

            Log.i("SDK-Utils", "Firmware signature transfer finished.")
        }
    }

    /**
     * Chipset.DLG always gets 100; other chipsets get 512 on attempt 1, and on later attempts 512
     * only for one Build.MANUFACTURER value and 100 for the rest.
     */
    private fun getMaxChunkSize(attempt: Int): Int {
        val chipsetM: Map<ChipsetIndex, Chipset> = convertToChipSetMap()
        val isDialog = chipsetM[ChipsetIndex.PRIMARY] == Chipset.DLG
        var newMaxChunkSize = MIN_CHUNK_SIZE

        if (!isDialog) {
            newMaxChunkSize = if (attempt == 1) {
                MAX_CHUNK_SIZE
            } else {
                if (Build.MANUFACTURER == "Google")
                    MAX_CHUNK_SIZE
                else
                    MIN_CHUNK_SIZE
            }
        }

        return newMaxChunkSize
    }


    private fun convertToChipSetMap(): Map<ChipsetIndex, Chipset> {
        // Each entry's key must match a ChipsetIndex.key and its value a Chipset.chipsetName; an
        // unmatched key or value, or null chipSets, throws through !!.
        return lockCapabilitiesResponse.chipSets?.mapNotNull { entry ->
            // find first ChipsetIndex with same key
            val chipsetIndex = ChipsetIndex.values().firstOrNull { it.key == entry.key }!!
            // find the first Chipset matching the value
            val chipset = Chipset.values().firstOrNull { it.chipsetName == entry.value }!!
            chipsetIndex to chipset
        }!!.toMap()
    }

    private suspend fun requestMtu(maxChunkSize: Int): Int {
        // Asks for the chunk size plus the 5-byte overhead, for example 517 for 512, and returns
        // the MTU that was granted, which the caller uses to cap the chunk size.
        return AugustBluetoothManager.getInstance()
            .setMTUAndWait(maxChunkSize + BLE_PACKET_OVERHEAD)
    }

    internal suspend fun queryProgress(): AuResult<ProgressResponse> {
        return try {
            // The reply is cast to JSONObject, so a reply of another type throws and is returned
            // as Failure.
            val response = lockConnection.firmwareUpdateCommands(
                Command.sendJovianCommandAndWait(Commands.GET_PROGRESS)
            ).getOrThrow() as JSONObject
            val progressResponse = ProgressResponse(
                ProgressState.fromCode(response.optInt("status", 0))!!,
                response.optInt("major", 0),
                response.optInt("minor", 0),
                response.optInt("patch", 0),
                response.optInt("sent_bytes", 0),
                response.optLong("part_crc", 0L)
            )
            AuResult.Success(progressResponse)
        } catch (e: Exception) {
            AuResult.Failure(e)
        }
    }

    private suspend fun sendVerify(transferredBodyCrc: Long) {
        // 5 bytes: the VERIFY byte, then the low 32 bits of the CRC in little-endian order; for
        // example, a CRC of 0xFFFFFFFF becomes Int -1, written as FF FF FF FF.
        val commandBuffer = ByteBuffer.allocate(PAYLOAD_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .put(Commands.VERIFY.byteValue).putInt(transferredBodyCrc.toInt())
        val response = lockConnection.firmwareUpdateCommands(
            Command.sendJovianCommandWithBytePayload(Commands.VERIFY, commandBuffer)
        ).getOrThrow() as JSONObject
        val status = response.optInt("status", 0)
        Log.d("SDK-Utils", "Response Status : $status")
        // On INVALID_COMMAND it sends ABORT, ignores that result, and throws so the loop stops
        // before VERIFIED.
        if (EuropaOtaProtocol.Status.INVALID_COMMAND.isEqualTo(status)) {
            lockConnection.send(Command.sendJovianCommandAndWait(Commands.ABORT)).getOrElse()
            throw IllegalStateException("Lock responded \"Invalid Command\" in response to ${Commands.VERIFY.name}")
        }
    }

    private suspend fun initStateValidation(dataStream: DataInputStream, state: ProgressState) {
        withContext(Dispatchers.IO) {
            Log.d(
                "SDK-Utils",
                "Initial progress state of lock $lockID: $state, available bytes: ${dataStream.available()}"
            )
        }
    }

    private suspend fun prepareDownload() {
        val response = lockConnection.firmwareUpdateCommands(
            Command.sendJovianCommandAndWait(Commands.PREPARE_DOWNLOAD)
        ).getOrThrow() as JSONObject
        val status = response.optInt("status", 0)
        // Same handling as in sendVerify: ABORT is sent, and the exception lets the ABORTED or
        // catch path take over.
        if (EuropaOtaProtocol.Status.INVALID_COMMAND.isEqualTo(status)) {
            lockConnection.send(Command.sendJovianCommandAndWait(Commands.ABORT)).getOrElse()
            throw IllegalStateException(
                "Lock responded \"Invalid Command\" in response to ${Commands.PREPARE_DOWNLOAD.name}"
            )
        }
    }

    private suspend fun transmitMetaData(dataStream: DataInputStream, imageSize: Int) {
        val metaData = ByteArray(METADATA_SIZE)
        withContext(Dispatchers.IO) {
            // readFully throws EOFException if the stream holds fewer than 11 bytes.
            dataStream.readFully(metaData)
            Log.i("SDK-Utils", "Firmware metadata transfer started. Image size: $imageSize")
            lockConnection.firmwareUpdateCommands(
                Command.sendJovianPayload(
                    ByteBuffer.wrap(metaData)
                )
            ).getOrThrow()
        }
    }

    private suspend fun transferData(
        crc: Checksum,
        dataStream: DataInputStream,
        progressResponse: ProgressResponse,
        transferFwAttempt: Int,
        imageSize: Int,
        chunkSize: Int,
        onProgress: suspend (Int) -> Unit
    ) {
        // Body length excludes metadata and signature: an image of 10075 bytes has a 10000-byte
        // body.
        val bodyStream = LimitedInputStream(dataStream, (imageSize - (METADATA_SIZE + SIGNATURE_SIZE)).toLong())
        val receivedBodyCrc = progressResponse.receivedBodyCrc ?: 0L
        val sentBytes = progressResponse.sentBytes ?: 0
        // on resume the checksum of the part already sent has to match the one the lock received
        if (sentBytes > 0 && crc.update(bodyStream, sentBytes) != receivedBodyCrc) {
            lockConnection.send(Command.sendJovianCommandAndWait(Commands.ABORT)).getOrElse()
            throw IllegalStateException(
                "Checksum doesn't match: actual=${crc.value} due to CHECKSUM_MISMATCH, received=$receivedBodyCrc"
            )
        }
        // The count includes metadata, so progress matches imageSize: resuming at sentBytes 4000
        // starts at 4011.
        var bytesSent = sentBytes + METADATA_SIZE
        val startTime = System.currentTimeMillis()
        onProgress(bytesSent)
        try {
            var readBytes: Int
            val buffer = ByteArray(chunkSize)
            // Starting at 0 makes the first chunk trigger a CRC check; after that, checks run
            // every 20 s.
            var nextCrcCheckTime = 0L
            while (bodyStream.read(buffer).also { readBytes = it } != -1) {
                // Cleared first so that first { it != null } waits for this chunk's reply rather
                // than the previous one.
                dataStatusFlow.value = null
                val chunk = buffer.copyOf(readBytes)
                crc.update(chunk, 0, chunk.size)
                // If no status arrives within 5 s, the block returns null and the chunk is still
                // counted as sent.
                withTimeoutOrNull(DATA_STATUS_TIMEOUT_MILLIS) {
                    dataStatusFlow.value = lockConnection.firmwareUpdateCommands(
                        Command.sendJovianPayload(
                            ByteBuffer.wrap(chunk)
                        )
                    ).getOrElse() as DataStatus?
                    dataStatusFlow.first { it != null }
                }
                bytesSent += readBytes
                onProgress(bytesSent)

                // periodically compare the local checksum with the one the lock received
                if (System.currentTimeMillis() > nextCrcCheckTime) {
                    // Compares the running local CRC of all body bytes sent so far with the lock's
                    // part_crc; a mismatch sends ABORT and throws.
                    val response = queryProgress().getOrThrow()
                    if (response.receivedBodyCrc == null) {
                        Log.w("SDK-Utils", "Can't verify checksum because receivedBodyCrc is null - $response")
                        throw Throwable("ReceivedBodyCrc is null: Disconnect BLE")
                    }
                    if (crc.value != response.receivedBodyCrc) {
                        lockConnection.firmwareUpdateCommands(
                            Command.sendJovianCommandAndWait(Commands.ABORT)
                        ).getOrElse()
                        throw IllegalStateException(
                            "Checksum doesn't match:CHECKSUM_MISMATCH: actual=${crc.value}, received=${response.receivedBodyCrc}"
                        )
                    }
                    nextCrcCheckTime = System.currentTimeMillis() + PROGRESS_CRC_CHECK_INTERVAL_MILLIS
                }
            }
        } finally {
            // Runs on success and on failure, logging the byte range sent in this call and the
            // speed in bytes per second.
            val durationSeconds = (System.currentTimeMillis() - startTime) / 1000
            val speed = ((bytesSent - METADATA_SIZE - sentBytes).toDouble() / durationSeconds).toInt()
            val duration = DateUtils.formatElapsedTime(durationSeconds)
            Log.i(
                "SDK-Utils",
                "Firmware image body transfer finished. Bytes: ${sentBytes + METADATA_SIZE}-$bytesSent, chunkSize: $chunkSize, duration: $duration, speed: $speed B/s"
            )
        }
    }

    /**
     * Adds up to length bytes to this checksum, reading in 16 KiB blocks until the wrapper reports
     * end of stream. It returns the running value, which also covers bytes fed earlier.
     */
    private fun Checksum.update(dataStream: InputStream, length: Int): Long {
        val stream = LimitedInputStream(dataStream, length.toLong())
        val buffer = ByteArray(16384)
        while (true) {
            val read = stream.read(buffer)
            if (read == -1) {
                return value
            }
            update(buffer, 0, read)
        }
    }

    /**
     * Groups the states by the action a cancellation would take: resting states need nothing,
     * early or error states need ABORT, transfer states need PAUSE, VERIFIED needs FINISH and
     * TRANSFER_COMPLETE needs a disconnect.
     */
    private val ProgressState.cancellationAction: CancellationAction
        get() = when (this) {
            ProgressState.IDLE,
            ProgressState.PAUSED,
            ProgressState.ABORTED,
            ProgressState.PAUSED_VERIFIED -> CancellationAction.NONE

            ProgressState.READY_FOR_DOWNLOAD,
            ProgressState.INVALID_COMMAND,
            ProgressState.BATTERY_LOW -> CancellationAction.SEND_ABORT

            ProgressState.DATA_TRANSFER,
            ProgressState.SIGNATURE_TRANSFER -> CancellationAction.SEND_PAUSE

            ProgressState.VERIFIED -> CancellationAction.SEND_FINISH
            ProgressState.TRANSFER_COMPLETE -> CancellationAction.DISCONNECT
            ProgressState.UNKNOWN -> CancellationAction.NONE
        }

    private enum class CancellationAction {
        NONE,
        SEND_PAUSE,
        SEND_ABORT,
        SEND_FINISH,
        DISCONNECT,
        UNKNOWN
    }

    companion object {
        private val log = Logger.getLogger(EuropaFirmwareUpdateTask::class.java.simpleName)

        private const val MIN_CHUNK_SIZE = 100
        private const val MAX_CHUNK_SIZE = 512
        /**
         * Fixed part of the image layout: 11 metadata bytes at the start and 64 signature bytes at
         * the end, with the body in between.
         */
        private const val METADATA_SIZE = 11
        private const val SIGNATURE_SIZE = 64
        /**
         * Added to the chunk size when asking for an MTU and subtracted from the granted MTU when
         * capping the chunk size.
         */
        private const val BLE_PACKET_OVERHEAD = 5
        private const val PAYLOAD_SIZE = 5
        private const val PROGRESS_RESPONSE_TIMEOUT_MILLIS = 10_000L
        private const val DATA_STATUS_TIMEOUT_MILLIS = 5_000L
        private const val PROGRESS_CRC_CHECK_INTERVAL_MILLIS = 20_000L
        private const val FAKE_TRANSFER_ERROR = false
    }
}
