package com.tallevo.ble2.exceptions;

/**
 * A packet to or from the lock could not be built, sent or understood.
 */
public class BluetoothMessagingException extends BluetoothException {

    public BluetoothMessagingException(String format, Object... args) {
        super(format, args);
    }
}
