package com.tallevo.provisioning.firmwareUpdates.models

import unnamed.Chipset

/**
 * Immutable class representing the current firmware version on the [chipset].
 */
data class ChipsetFirmwareVersion(@get:JvmName("getChipset") val chipset: Chipset,
                                  val currentFirmwareVersion: FirmwareVersion) {

    /** Slightly more compact version of the [toString] output. */
    fun toShortString(): String = "(chipset=$chipset, version=$currentFirmwareVersion)"
}
