package com.tallevo.model.supporting.position

import com.tallevo.ble2.AugustBluetoothAgent

/**
 * Position of the bolt. Constant names are the lock's status "lockState" values.
 */
enum class LockPosition(val lockState: AugustBluetoothAgent.LockState) {
    Unknown(AugustBluetoothAgent.LockState.UNKNOWN),
    Locked(AugustBluetoothAgent.LockState.LOCKED),
    Unlocked(AugustBluetoothAgent.LockState.UNLOCKED),
    Unlatched(AugustBluetoothAgent.LockState.UNLATCHED),
}
