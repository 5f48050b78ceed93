/*
 * Turns a lock connection's clock and time-zone sync calls into LockOperationResult values. Each
 * function builds a new TimeUpdater on the given connection and awaits one suspending sync. It
 * maps AuResult.Success to a successful result that carries the returned value, and
 * AuResult.Failure to a failed result with the error's message or a fixed fallback text. No state
 * is kept between calls, so the functions can be called in any order.
 */
package com.norravia.sdk.august.usecase

import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.SyncStatus
import com.tallevo.ble.connection.TimeUpdater
import com.tallevo.ble.connection.TimeZoneOffsets
import com.tallevo.network.AuResult
import com.norravia.sdk.august.domain.LockOperationResult
import java.util.TimeZone

object TimeSetter {

    /**
     * The lateinit result is assigned in both branches of the when before it is returned. On
     * success, SyncStatus.latestValueSeconds becomes both the result value and part of the
     * message.
     */
    suspend fun setTime(connection: Connection): LockOperationResult<Long> {
        val timeUpdater = TimeUpdater(connection)

        lateinit var result: LockOperationResult<Long>
        when (val date = timeUpdater.syncRTC()) {
            is AuResult.Success -> {
                val timeSetResponse: SyncStatus = date.value
                result = LockOperationResult
                    .successful(timeSetResponse.latestValueSeconds,
                        "Time was successfully set to ${timeSetResponse.latestValueSeconds}")
            }
            is AuResult.Failure -> {
                val error = date.error

                // A null, empty or whitespace-only message, such as " ", falls back to the fixed
                // text instead of producing a blank failure.
                result = if (!error.message.isNullOrBlank()) LockOperationResult.failed(error.message!!) else LockOperationResult.failed("Failed to set time")
            }
        }

        return result
    }

    suspend fun setTimezone(timeZone: String, connection: Connection): LockOperationResult<TimeZoneOffsets> {
        val timeUpdater = TimeUpdater(connection)
        // TimeZone.getTimeZone returns GMT for an unrecognised ID instead of failing, so such an
        // ID is reported as a failure before anything is sent to the lock.
        val tz = TimeZone.getTimeZone(timeZone)
        // For example "Mars/Base" resolves to GMT and is rejected here. "GMT" itself and IDs that
        // start with "GMT+" or "GMT-" pass through, because GMT is a plausible result for them.
        if (tz.id == "GMT" && timeZone != "GMT" && !timeZone.startsWith("GMT+") && !timeZone.startsWith("GMT-")) {
            return LockOperationResult.failed("Unknown time zone ID: $timeZone")
        }

        return when (val timeZoneSyncStatus = timeUpdater.syncTimeZone(tz)) {
            is AuResult.Success -> {
                LockOperationResult
                    .successful(timeZoneSyncStatus.value, "The locks was successfully set to $timeZone")
            }
            is AuResult.Failure -> {
                val error = timeZoneSyncStatus.error

                if (!error.message.isNullOrBlank()) LockOperationResult.failed(error.message!!) else LockOperationResult.failed("An unknown error occurred while setting the timezone to $timeZone")
            }
        }
    }

    suspend fun setToDefaultTimeZone(connection: Connection): LockOperationResult<TimeZoneOffsets> {
        val timeUpdater = TimeUpdater(connection)
        // syncTimeZone is called with no argument, while the success message names the JVM default
        // zone, read when the message is built.
        val result: LockOperationResult<TimeZoneOffsets> = when (val timeZoneSyncStatus = timeUpdater.syncTimeZone()) {
            is AuResult.Success -> {
                LockOperationResult
                    .successful(timeZoneSyncStatus.value, "The locks was successfully set to ${TimeZone.getDefault().id}")
            }
            is AuResult.Failure -> {
                val error = timeZoneSyncStatus.error

                if (!error.message.isNullOrBlank()) LockOperationResult.failed(error.message!!) else LockOperationResult.failed("An unknown error occurred while setting the timezone")
            }
        }

        return result
    }
}
