package com.tallevo.ble.connection

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.network.AuResult
import com.tallevo.network.getOrThrow
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Keeps a lock's clock and time zone right.
 */
class TimeUpdater(private val connection: Connection) {

    /**
     * Writes the phone's current time to the lock's clock. [acceptableDriftSecs] is the drift the
     * caller tolerates; the lock's clock cannot be read back, so it is always written.
     */
    suspend fun syncRTC(acceptableDriftSecs: Int = 0): AuResult<SyncStatus> {
        val now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        Log.d(TAG, "Setting lock clock to $now (allowed drift ${acceptableDriftSecs}s)")
        return when (val result = connection.send(Command.SetRTC(now))) {
            is AuResult.Success -> AuResult.Success(SyncStatus(now))
            is AuResult.Failure -> AuResult.Failure(result.error)
        }
    }

    /**
     * Tells the cloud the lock's time zone, and writes the offsets the cloud computed to the lock.
     */
    suspend fun syncTimeZone(timeZone: TimeZone = TimeZone.getDefault()): AuResult<TimeZoneOffsets> {
        val lockId = connection.lock.id ?: return AuResult.Failure(IllegalStateException("Lock id is null"))
        val offsets = when (val result = August.getRemoteRepo().updateTimeZone(lockId, timeZone.id)) {
            is AuResult.Success -> result.value
            is AuResult.Failure -> return AuResult.Failure(result.error)
        }
        return when (val result = connection.send(Command.AdjustTimeZone(offsets))) {
            is AuResult.Success -> AuResult.Success(offsets)
            is AuResult.Failure -> AuResult.Failure(result.error)
        }
    }

    /** Clock, then time zone; throws the first failure. */
    suspend fun sync(): SyncStatus {
        val status = syncRTC().getOrThrow()
        syncTimeZone().getOrThrow()
        return status
    }

    private companion object {
        private const val TAG = "TimeUpdater"
    }
}
