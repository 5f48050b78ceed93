/*
 * Bundles one outgoing lock command: its name, packet bytes, transmit channel, the watcher that
 * decides when its replies are complete, and the callback for the reply. Every constructor ends in
 * the first one. A missing watcher therefore becomes a OneResponse keyed on the command name, and
 * the timeout is always DEFAULT_TIMEOUT_MS. The ByteBuffer forms turn the buffer into a byte array
 * with Data.extractBytes before storing it.
 */
package com.tallevo.ble2;

import com.tallevo.util.Data;

import java.nio.ByteBuffer;

/**
 * A command queued on an {@link AugustBluetoothConnection}: its packet, the channel it goes out on,
 * how its reply is recognised and who hears the reply.
 */
public class PendingCommand {

    /** How long to wait for the reply before the command fails with a timeout. */
    public static final long DEFAULT_TIMEOUT_MS = 10000;

    /**
     * The command name. OneResponse compares it with the command field of a reply's header.
     */
    public final String command;
    public final byte[] txPacket;
    public final AugustBluetoothConnection.TransmitChannel txChannel;
    public final ResponseWatcher responseWatcher;
    public final AugustBluetoothConnection.ResponseCallback responseCallback;
    public final long timeoutMs;

    public PendingCommand(String command, byte[] txPacket, AugustBluetoothConnection.TransmitChannel txChannel,
                          ResponseWatcher responseWatcher, AugustBluetoothConnection.ResponseCallback responseCallback) {
        this.command = command;
        this.txPacket = txPacket;
        this.txChannel = txChannel;
        // A null watcher becomes a OneResponse on this command. The command then finishes on its
        // first reply that names this command or names no command at all.
        this.responseWatcher = responseWatcher != null ? responseWatcher : new ResponseWatcher.OneResponse(command);
        this.responseCallback = responseCallback;
        // No constructor takes a timeout, so every command waits the same 10000 ms.
        this.timeoutMs = DEFAULT_TIMEOUT_MS;
    }

    public PendingCommand(String command, ByteBuffer txPacket, AugustBluetoothConnection.TransmitChannel txChannel,
                          ResponseWatcher responseWatcher, AugustBluetoothConnection.ResponseCallback responseCallback) {
        this(command, Data.extractBytes(txPacket), txChannel, responseWatcher, responseCallback);
    }

    public PendingCommand(String command, byte[] txPacket, AugustBluetoothConnection.TransmitChannel txChannel,
                          AugustBluetoothConnection.ResponseCallback responseCallback) {
        this(command, txPacket, txChannel, new ResponseWatcher.OneResponse(command), responseCallback);
    }

    public PendingCommand(String command, ByteBuffer txPacket, AugustBluetoothConnection.TransmitChannel txChannel,
                          AugustBluetoothConnection.ResponseCallback responseCallback) {
        this(command, Data.extractBytes(txPacket), txChannel, new ResponseWatcher.OneResponse(command), responseCallback);
    }

    @Override
    public String toString() {
        return "PendingCommand{" + command + " on " + txChannel + "}";
    }
}
