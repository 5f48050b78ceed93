package com.tallevo.wifiProvisioning.models

/**
 * The kind of bridge created for a lock's Wi-Fi.
 */
enum class BridgeModel {
    LOCK
}
