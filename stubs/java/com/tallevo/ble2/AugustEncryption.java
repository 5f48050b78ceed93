/*
 * STAND-IN for the lock link encryption and key handshake (native ciphers in the real product,
 * not available here). Shared with the simulated lock; packets are not really enciphered.
 * Offline handshake (the lock holds the key in a slot):
 *   SEC_OFFLINE_INIT {"slot":n}                -> payload {"nonce":hex}
 *   SEC_OFFLINE_PROOF {"proof":hex}            -> payload {"permission":"Admin"|"Normal"}
 *   where proof = SHA-256(key bytes || nonce bytes).
 * Online handshake (the cloud holds the key): the cloud's packet is sent to the lock as is, and
 * the lock's raw answer goes back to the cloud, which names the slot it used.
 */
package com.tallevo.ble2;

import com.tallevo.ble2.exceptions.BackendServerException;
import com.tallevo.ble2.exceptions.BluetoothException;
import com.tallevo.ble2.exceptions.BluetoothMessagingException;
import com.tallevo.ble2.proto.AugustLockProtocol;
import com.tallevo.util.Data;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class AugustEncryption {

    public enum PermissionLevel {
        None,
        Normal,
        Admin,
    }

    public enum HandshakeType {
        PreferOffline,
        OfflineOnly,
        OnlineOnly,
    }

    /** Chooses how to authorize with a lock. */
    public interface HandshakeSelector {
        HandshakeType getHandshakeStrategy(String lockId);
    }

    /** The cloud's part of an online handshake. */
    public interface HttpInterface {
        byte[] beginSecureConnection(String lockId, int rand1, int rand2, String intent) throws InterruptedException;

        int[] finalizeSecureConnectionAndWait(String lockId, byte[] lockResponse) throws InterruptedException;
    }

    private static volatile HandshakeSelector handshakeSelector = lockId -> HandshakeType.PreferOffline;
    private static volatile HttpInterface httpInterface;

    public static void setHandshakeSelector(HandshakeSelector selector) {
        handshakeSelector = selector;
    }

    public static void setHttpInterface(HttpInterface callbacks) {
        httpInterface = callbacks;
    }

    private volatile PermissionLevel permissionLevel = PermissionLevel.None;
    private volatile boolean ciphers;
    private volatile int keySlot = -1;

    public PermissionLevel getPermissionLevel() {
        return permissionLevel;
    }

    /** True when packets on the security channel can be read here (offline key in use). */
    public boolean hasCiphers() {
        return ciphers;
    }

    /** The lock slot of the key the link was authorized with, or -1. */
    public int getKeySlot() {
        return keySlot;
    }

    public byte[] encryptDataPacket(byte[] packet) {
        return packet.clone();
    }

    public byte[] encryptSecurityPacket(byte[] packet) {
        return packet.clone();
    }

    public byte[] encryptSecurityPacket(ByteBuffer packet) {
        return Data.extractBytes(packet);
    }

    public byte[] decryptDataPacket(byte[] packet) {
        return packet.clone();
    }

    public byte[] decryptSecurityPacket(byte[] packet) {
        return packet.clone();
    }

    /**
     * Authorizes the connection with the lock, offline when a key is known and the selector allows
     * it, else through the cloud. Blocks until done; must not run on the thread that delivers the
     * lock's packets.
     */
    public void securityHandshake(AugustBluetoothConnection connection, String lockId)
            throws BluetoothException, BackendServerException, InterruptedException {
        LockInfo lockInfo = PeripheralInfoCache.getInstance().getLockInfo(lockId);
        String key = lockInfo.getHandshakeKey();
        HandshakeType type = handshakeSelector != null ? handshakeSelector.getHandshakeStrategy(lockId) : HandshakeType.PreferOffline;

        boolean offline = key != null && type != HandshakeType.OnlineOnly;
        if (!offline && type == HandshakeType.OfflineOnly) {
            throw new BluetoothException("No offline key for lock %s", lockId);
        }
        if (offline) {
            offlineHandshake(connection, Data.hexToBytes(key), lockInfo.getHandshakeKeyIndex());
        } else {
            onlineHandshake(connection, lockId);
        }
    }

    private void offlineHandshake(AugustBluetoothConnection connection, byte[] key, int slot)
            throws BluetoothException, InterruptedException {
        ciphers = true;
        try {
            JSONObject init = send(connection, "SEC_OFFLINE_INIT", new JSONObject().put("slot", slot));
            byte[] nonce = Data.hexToBytes(payload(init).getString("nonce"));
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(key);
            digest.update(nonce);
            String proof = Data.bytesToHex(digest.digest());
            JSONObject reply = send(connection, "SEC_OFFLINE_PROOF", new JSONObject().put("proof", proof));
            JSONObject payload = payload(reply);
            if (payload.has("error")) {
                throw new BluetoothException("Offline handshake refused: %s", payload.optString("error"));
            }
            permissionLevel = PermissionLevel.valueOf(payload.optString("permission", PermissionLevel.Normal.name()));
            keySlot = slot;
        } catch (JSONException | IllegalArgumentException e) {
            ciphers = false;
            throw new BluetoothMessagingException("Bad handshake reply: %s", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            ciphers = false;
            throw new BluetoothException("SHA-256 unavailable: %s", e.getMessage());
        } catch (BluetoothException e) {
            ciphers = false;
            throw e;
        }
    }

    private void onlineHandshake(AugustBluetoothConnection connection, String lockId)
            throws BluetoothException, BackendServerException, InterruptedException {
        HttpInterface http = httpInterface;
        if (http == null) {
            throw new BackendServerException("No server interface for the online handshake of lock %s", lockId);
        }
        SecureRandom random = new SecureRandom();
        int rand1 = random.nextInt();
        int rand2 = random.nextInt();
        byte[] serverPacket;
        try {
            serverPacket = http.beginSecureConnection(lockId, rand1, rand2, "connect");
        } catch (RuntimeException e) {
            throw new BackendServerException("Server refused to begin the handshake: %s", e.getMessage());
        }
        JSONObject reply = connection.enqueueCommandAndWait("SEC_ONLINE", serverPacket,
                AugustBluetoothConnection.TransmitChannel.SECURITY_CHANNEL, true);
        byte[] lockAnswer = Data.hexToBytes(reply.optString("hexBytes", ""));
        int[] result;
        try {
            result = http.finalizeSecureConnectionAndWait(lockId, lockAnswer);
        } catch (RuntimeException e) {
            throw new BackendServerException("Server refused to finish the handshake: %s", e.getMessage());
        }
        keySlot = result.length > 2 ? result[2] : -1;
        permissionLevel = PermissionLevel.Normal;
    }

    private static JSONObject send(AugustBluetoothConnection connection, String command, JSONObject args)
            throws BluetoothException, InterruptedException {
        ByteBuffer buffer = AugustLockProtocol.prepareCommandBuffer();
        AugustLockProtocol.validateResult(AugustLockProtocol.buildCommand(buffer, command, args));
        return connection.enqueueCommandAndWait(command, buffer,
                AugustBluetoothConnection.TransmitChannel.SECURITY_CHANNEL, true);
    }

    private static JSONObject payload(JSONObject reply) throws JSONException {
        return reply.getJSONObject("payload");
    }
}
