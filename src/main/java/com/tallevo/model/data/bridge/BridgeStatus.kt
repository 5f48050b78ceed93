package com.tallevo.model.data.bridge

/** The bridge's current state, e.g. "online". */
data class BridgeStatus(val currentState: String?)
