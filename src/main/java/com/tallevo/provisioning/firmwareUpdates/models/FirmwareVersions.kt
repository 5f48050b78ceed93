/*
 * Holds the firmware version for each chipset index. Construction requires a PRIMARY entry, so the
 * primary getter's getValue cannot fail, while get returns null for absent indexes.
 */
package com.tallevo.provisioning.firmwareUpdates.models

import unnamed.ChipsetIndex

/**
 * Class containing the current firmware version for all chipset indexes supported.
 */
data class FirmwareVersions(
        @get:JvmName("getAll") val all: Map<ChipsetIndex, ChipsetFirmwareVersion>
) {
    /**
     * A single-entry map under PRIMARY satisfies the init check.
     */
    constructor(primary: ChipsetFirmwareVersion) : this(mapOf(ChipsetIndex.PRIMARY to primary))

    init { require(ChipsetIndex.PRIMARY in all) { "Must have at least primary firmware version (with the key ChipsetIndex.PRIMARY)" } }

    @get:JvmName("getPrimary") val primary: ChipsetFirmwareVersion
        get() = all.getValue(ChipsetIndex.PRIMARY)

    @JvmName("getOrNull")
    operator fun get(chipsetIndex: ChipsetIndex): ChipsetFirmwareVersion? = all[chipsetIndex]
}
