package com.tallevo.network.model.bridge

/** The bridge status of a bridge reply; the same type as the bridge model's. */
typealias BridgeStatus = com.tallevo.model.data.bridge.BridgeStatus

/** A lock served by a bridge; the same type as the bridge model's. */
typealias BasicLockConnectionInformation = com.tallevo.model.data.bridge.BridgeLockConnection
