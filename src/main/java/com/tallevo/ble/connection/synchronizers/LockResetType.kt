package com.tallevo.ble.connection.synchronizers

/** Which factory reset the cloud records for a lock; [value] is the cloud's name. */
enum class LockResetType(val value: String) {
    FACTORY_DEFAULT("factoryDefault"),
    UNITY_HOST("unityHost"),
}
