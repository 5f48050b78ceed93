/*
 * Wraps a firmware version string as a Parcelable value. The constructor is private, so parse
 * builds instances, and toString yields the raw string.
 */
package com.tallevo.provisioning.firmwareUpdates.models

import android.os.Parcelable

import kotlin.jvm.JvmStatic

import kotlinx.parcelize.Parcelize

/**
 * Class representing a firmware version.
 */
@Parcelize
data class FirmwareVersion private constructor(val value: String): Parcelable {
    override fun toString(): String = value

    companion object {
        const val VALUE_UNDEFINED = "undefined"

        private const val VALUE_UNKNOWN = "unknown"

        val UNKNOWN = FirmwareVersion(value = VALUE_UNKNOWN)

        @JvmStatic fun parse(value: String): FirmwareVersion =
            when(value) {
                // Both sentinels collapse to the shared UNKNOWN, so parse("undefined").toString()
                // returns "unknown".
                VALUE_UNKNOWN, VALUE_UNDEFINED -> UNKNOWN
                else -> FirmwareVersion(value = value)
            }
    }
}
