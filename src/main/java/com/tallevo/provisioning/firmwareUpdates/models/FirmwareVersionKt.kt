@file:JvmName("FirmwareVersionKt")

package com.tallevo.provisioning.firmwareUpdates.models

/**
 * Create a [FirmwareVersion] out of this String value.
 */
fun String.toFirmwareVersion(): FirmwareVersion = FirmwareVersion.parse(this)
