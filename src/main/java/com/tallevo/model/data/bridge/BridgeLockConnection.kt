package com.tallevo.model.data.bridge

/** A lock served by a bridge. */
data class BridgeLockConnection(val lockId: String?, val connected: Boolean?)
