package com.tallevo.ble2.exceptions;

/**
 * The server step of a Bluetooth operation (e.g. the online handshake) failed.
 */
public class BackendServerException extends BluetoothException {

    public BackendServerException(String format, Object... args) {
        super(format, args);
    }
}
