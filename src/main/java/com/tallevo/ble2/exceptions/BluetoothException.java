package com.tallevo.ble2.exceptions;

/**
 * A Bluetooth operation with a lock failed. The message is a String.format pattern with its arguments.
 */
public class BluetoothException extends Exception {

    public BluetoothException(String format, Object... args) {
        super(args == null || args.length == 0 ? format : String.format(format, args));
    }
}
