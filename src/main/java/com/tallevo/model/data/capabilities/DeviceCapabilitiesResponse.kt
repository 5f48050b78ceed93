package com.tallevo.model.data.capabilities

/** The cloud's capabilities of a device; only the lock part is used. */
data class DeviceCapabilitiesResponse(
    val lock: LockCapabilitiesResponse?,
)
