package com.tallevo.ble2.exceptions;

/**
 * The lock did not answer in time.
 */
public class BluetoothTimeoutException extends BluetoothException {

    public BluetoothTimeoutException(String format, Object... args) {
        super(format, args);
    }
}
