package com.tallevo.model.supporting.position

import com.tallevo.ble2.AugustBluetoothAgent

/**
 * Position of the door, as the door sensor sees it.
 */
enum class DoorPosition(val doorState: AugustBluetoothAgent.DoorState) {
    Unknown(AugustBluetoothAgent.DoorState.UNKNOWN),
    Closed(AugustBluetoothAgent.DoorState.CLOSED),
    Ajar(AugustBluetoothAgent.DoorState.AJAR),
    WideOpen(AugustBluetoothAgent.DoorState.OPEN),
}
