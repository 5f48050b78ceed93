package com.tallevo.model.data.lock

import com.tallevo.model.Lock
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse

/** A lock together with its capabilities. */
data class LockCapabilitiesModel(
    val lock: Lock,
    val lockCapabilitiesResponse: LockCapabilitiesResponse?,
)
