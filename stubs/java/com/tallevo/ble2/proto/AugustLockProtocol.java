/*
 * STAND-IN for the lock's packet codec (native code in the real product, not available here).
 * A plain shared format used by both this library and the simulated lock: every packet is the
 * UTF-8 text of one JSON object.
 *   command:  {"command":"NAME","args":{...}}
 *   reply:    {"header":{"magic":"Response"|"Acknowledge"|"Event","command":"NAME"},"payload":{...}}
 */
package com.tallevo.ble2.proto;

import com.tallevo.ble2.exceptions.BluetoothMessagingException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class AugustLockProtocol {

    /** Result codes of the build and parse functions. */
    public static final byte RESULT_OK = 0;
    public static final byte RESULT_BUFFER_TOO_SMALL = 1;
    public static final byte RESULT_BAD_PACKET = 2;

    public static final int MAX_PACKET_SIZE = 512;

    public static final String COMMAND_SECURITY_TERMINATE = "SECURITY_TERMINATE";
    public static final String COMMAND_SECURITY_TERMINATE_UNAUTHORIZED = "SECURITY_TERMINATE_UNAUTHORIZED";

    private AugustLockProtocol() {
    }

    public static ByteBuffer prepareCommandBuffer() {
        return ByteBuffer.allocate(MAX_PACKET_SIZE);
    }

    /** Throws when a build or parse function reported a failure. */
    public static void validateResult(byte result) throws BluetoothMessagingException {
        if (result != RESULT_OK) {
            throw new BluetoothMessagingException("Lock protocol error %d", result);
        }
    }

    /** Writes the command packet {"command":name,"args":args} into the buffer. */
    public static byte buildCommand(ByteBuffer buffer, String command, JSONObject args) {
        try {
            JSONObject packet = new JSONObject();
            packet.put("command", command);
            packet.put("args", args != null ? args : new JSONObject());
            byte[] bytes = packet.toString().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > buffer.remaining()) {
                return RESULT_BUFFER_TOO_SMALL;
            }
            buffer.put(bytes);
            return RESULT_OK;
        } catch (JSONException e) {
            return RESULT_BAD_PACKET;
        }
    }

    public static byte augLockCmdSecurityTerminate(ByteBuffer buffer) {
        return buildCommand(buffer, COMMAND_SECURITY_TERMINATE, null);
    }

    public static byte augLockCmdSecurityTerminateBeforeAuthorized(ByteBuffer buffer) {
        return buildCommand(buffer, COMMAND_SECURITY_TERMINATE_UNAUTHORIZED, null);
    }

    /** Copies a reply packet as NUL-terminated JSON text into out. */
    public static byte parseResponsePacket(ByteBuffer in, ByteBuffer out) {
        return copyJson(in, out);
    }

    public static byte parseSecurityResponsePacket(ByteBuffer in, ByteBuffer out) {
        return copyJson(in, out);
    }

    /** Reads one command or reply packet. */
    public static JSONObject parsePacket(byte[] packet) throws BluetoothMessagingException {
        try {
            return new JSONObject(new String(packet, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new BluetoothMessagingException("Malformed lock packet: %s", e.getMessage());
        }
    }

    private static byte copyJson(ByteBuffer in, ByteBuffer out) {
        ByteBuffer source = in.duplicate();
        int length = source.position() > 0 ? source.position() : source.limit();
        byte[] bytes = new byte[length];
        source.position(0);
        source.get(bytes, 0, length);
        try {
            new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return RESULT_BAD_PACKET;
        }
        if (bytes.length + 1 > out.remaining()) {
            return RESULT_BUFFER_TOO_SMALL;
        }
        ByteBuffer target = out.duplicate();
        target.put(bytes);
        target.put((byte) 0);
        return RESULT_OK;
    }
}
