package com.tallevo.ble.connection.decorators

import com.tallevo.ble.connection.decorators.models.SyncSubject
import com.tallevo.util.Releasable

/**
 * A hold that keeps auto-syncs of [subjects] (all subjects when null) from running until released.
 */
interface SyncSuppression : Releasable {
    val subjects: Set<SyncSubject>?
    val tag: String
}
