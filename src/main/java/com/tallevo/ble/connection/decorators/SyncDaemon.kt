package com.tallevo.ble.connection.decorators

import com.tallevo.ble.connection.decorators.models.SyncSubject
import com.tallevo.network.AuResult
import com.tallevo.util.Releasable

import kotlinx.coroutines.flow.StateFlow

/**
 * A SyncDaemon has the responsibility of handling the syncing of data with the remote API.
 * SyncRequests are managed by the SyncDaemon and the SyncDaemon itself can be stopped
 * and started.
 * */
internal interface SyncDaemon {

    /**
     * Starts the SyncDaemon.
     * */
    suspend fun start() : Boolean

    /**
     * Stops the SyncDaemon.
     * */
    suspend fun stop() : Boolean

    /**
     * Requests a Sync on the given subjects. If the SyncDaemon is stopped,
     * then no sync will occur.
     * */
    suspend fun requestSync(subjects: Set<SyncSubject>): AuResult<Unit>

    /**
     * Will temporarily suppress any requests to sync the given subjects for as long as the returned token is retained
     * */
    suspend fun suppressSync(subjects: Set<SyncSubject>, tag: String) : Releasable

    /**
     * Observes the current state of the SyncDaemon.
     * */
    fun observeSyncState() : StateFlow<SyncState>

}
