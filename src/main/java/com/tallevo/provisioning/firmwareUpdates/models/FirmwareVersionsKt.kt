@file:JvmName("FirmwareVersionsKt")

package com.tallevo.provisioning.firmwareUpdates.models

import unnamed.Chipset

/**
 * Get the current firmware version of the first entry whose [Chipset] is equal to [chipset],
 * or null if there is no such entry.
 */
fun FirmwareVersions.getVersionOrNull(chipset: Chipset): FirmwareVersion? {
    // "First" follows the map's iteration order when several indexes share a chipset.
    val version = all.values.firstOrNull { it.chipset == chipset } ?: return null
    return version.currentFirmwareVersion
}
