/*
 * Defines the read-only view of a lock credential, with State and Type lookups that turn the
 * server's text into values. The two lookups treat unknown text differently: State gives null,
 * while Type keeps it as an Other so the text is not lost.
 */
package com.tallevo.model.credentials

import com.tallevo.model.supporting.credentials.schedule.AccessSchedule
import org.joda.time.DateTime

/**
 * A credential (PIN, fingerprint, ...) of a user on a lock.
 */
interface Credential {
    val id: String
    val lockId: String
    val userId: String
    val pin: String?
    val slot: Int
    val type: Type?
    val firstName: String
    val lastName: String
    val state: State?
    val accessSchedule: AccessSchedule
    val createdAt: DateTime?
    val updatedAt: DateTime?
    val loadedDate: DateTime?
    val unverified: Boolean
    val hasRFID2FACode: Boolean

    /** Where a credential is between the server and the lock. */
    enum class State(val value: String) {
        CREATED("created"),
        ENABLING("enabling"),
        LOADED("loaded"),
        UPDATING("updating"),
        DELETING("deleting"),
        DISABLED("disabled");

        companion object {
            /**
             * Matches ignoring case, so "LOADED" gives LOADED; null, or text no constant carries,
             * gives null.
             */
            fun from(value: String?): State? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
        }
    }

    /** The kind of credential; [value] is the server's name for it. */
    sealed class Type(val value: String) {
        object Pin : Type("pin")
        object AssociatedPin : Type("associatedPin")
        object Fingerprint : Type("fingerprint")
        object Face : Type("face")
        object Rfid : Type("rfid")
        object RfidHid : Type("rfidHid")
        /**
         * Other is a plain class, so two Other values holding the same text are different objects
         * and not equal.
         */
        class Other(value: String) : Type(value)

        override fun toString(): String = value

        companion object {
            /**
             * Null gives null. A known name matched ignoring case gives its object, so "RFIDHID"
             * gives RfidHid. Any other text becomes a new Other that keeps the text unchanged.
             */
            fun from(value: String?): Type? {
                if (value == null) return null
                return listOf(Pin, AssociatedPin, Fingerprint, Face, Rfid, RfidHid)
                    .firstOrNull { it.value.equals(value, ignoreCase = true) } ?: Other(value)
            }
        }
    }
}
