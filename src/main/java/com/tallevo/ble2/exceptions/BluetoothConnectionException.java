package com.tallevo.ble2.exceptions;

/**
 * The Bluetooth connection to the lock is not in a state that allows the operation.
 */
public class BluetoothConnectionException extends BluetoothException {

    public BluetoothConnectionException(String format, Object... args) {
        super(format, args);
    }
}
