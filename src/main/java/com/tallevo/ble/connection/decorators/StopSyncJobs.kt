package com.tallevo.ble.connection.decorators

import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job

/**
 * Cancels the given sync jobs, waits for them to finish and evicts all sync requests.
 */
internal suspend fun LockSyncDaemon.stopSyncJobs(jobs: List<Job>) {
    Log.v(LockSyncDaemon.TAG, "Stopping lock sync daemon @ $lockId...")

    val cancelException = CancellationException("Sync daemon stopped")
    jobs.forEach { it.cancel(cancelException) }
    // Every job is cancelled before any join, so they wind down together rather than one after
    // another.
    jobs.forEach { it.join() }

    // Requests are evicted only after all jobs have finished.
    evictAllSyncRequests()
}
