package com.tallevo.ble.connection.decorators.models

import com.tallevo.util.Stringable

/**
 * Base class representing different types of data that can be synchronized with the August device.
 *
 * Each sync subject corresponds to a specific type of data that can be fetched from or synced with
 * the August device, such as keys, firmware versions, credentials, etc.
 */
abstract class SyncSubject(
    val requiredAccessLevel: OfflineKeyAccessLevel = OfflineKeyAccessLevel.Normal,
    val dependsOn: Set<SyncSubject> = emptySet(),
    val autoSync: Boolean? = true,
) : Stringable {
    /**
     * Not in LOCK_DEFAULTS, so the default lock sync set leaves it out.
     */
    object TimeZone : SyncSubject() {
        override fun toString(): String = "TIME_ZONE"
    }

    /**
     * Represents firmware version data that can be read from the August device.
     */
    object FirmwareVersions : SyncSubject() {
        override fun toString(): String = "FIRMWARE_VERSION"
    }

    /**
     * Represents authentication credentials that can be synchronized with the August device.
     */
    object Credentials : SyncSubject() {
        override fun toString(): String = "CREDENTIALS"
    }

    /**
     * Represents historical event log data that can be retrieved from the August device.
     */
    object EventLog : SyncSubject() {
        override fun toString(): String = "EVENT_LOGS"
    }

    /**
     * Represents various device settings and operational parameters that can be read from and
     * written to the August device.
     */
    object Parameters : SyncSubject() {
        override fun toString(): String = "PARAMETERS"
    }

    /**
     * Represents offline keys stored on the August device that can be synchronized.
     */
    object Keys : SyncSubject(OfflineKeyAccessLevel.Admin) {
        /**
         * The only subject here that requires Admin; all others use the Normal default.
         */
        override fun toString(): String = "OFFLINE_KEYS"
    }

    /**
     * Represents host-specific information for Unity lock devices that can be synchronized.
     */
    object UnityHostLockInfo : SyncSubject() {
        override fun toString(): String = "UNITY_HOST_LOCK_INFO"
    }

    /**
     * Unlike TimeZone, this is part of the lock defaults.
     */
    object DateTime : SyncSubject() {
        override fun toString(): String = "DATE_TIME"
    }

    /**
     * ALL and DEFAULTS are anonymous singletons with autoSync null. SyncSubject defines no equals,
     * so they match only by identity.
     */
    companion object {
        /**
         * Special subject for synchronizing all available data.
         */
        @JvmStatic
        val ALL: SyncSubject = object : SyncSubject(autoSync = null) {
            override fun toString(): String = "ALL"
        }

        /**
         * Special subject for synchronizing only default data sets.
         * @see SyncSubject.Companion.defaultsForLock
         */
        @JvmStatic
        val DEFAULTS: SyncSubject = object : SyncSubject(autoSync = null) {
            override fun toString(): String = "DEFAULTS"
        }

        /**
         * Built on first use rather than during class initialization. Initializing the nested
         * objects also initializes this class, so an eager set could capture entries that are
         * still null.
         */
        private val LOCK_DEFAULTS: Set<SyncSubject> by lazy {
            // setOf keeps insertion order, so iteration follows this listing with Keys first.
            setOf(
                Keys,
                DateTime,
                Parameters,
                UnityHostLockInfo,
                FirmwareVersions,
                Credentials,
                EventLog,
            )
        }

        /**
         * Gets the default sync subjects for locks.
         */
        val defaultsForLock: Set<SyncSubject>
            get() = LOCK_DEFAULTS
    }
}
