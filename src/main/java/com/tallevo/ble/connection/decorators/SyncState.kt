package com.tallevo.ble.connection.decorators

import com.tallevo.ble.connection.decorators.models.SyncSubject
import com.tallevo.util.Stringable

/**
 * A SyncState describes any current execution state of any active SyncRequests.
 * */
sealed class SyncState: Stringable {

    /**
     * All currently executing SyncRequests are finished.
     * None are starting and none are running.
     * */
    object Idle : SyncState() {
        /**
         * Idle is a plain object, so it needs its own readable name.
         */
        override fun toString(): String {
            return "Idle"
        }
    }

    /**
     * A SyncRequest is about to start and currently has not been fully allocated yet.
     * */
    data class Starting(override val subject: SyncSubject) : SyncState()
    /**
     * A SyncRequest is currently in Progress.
     * */
    data class Running(override val subject: SyncSubject) : SyncState()

    /**
     * Idle has no subject; Starting and Running override this with their request's subject.
     */
    open val subject : SyncSubject?
        get() = null

}
