package com.tallevo.ble2;

import java.util.Collections;
import java.util.Map;

/**
 * What the Bluetooth layer knows about one lock: its address, firmware versions and the offline key
 * to open it with.
 */
public class LockInfo {

    public enum LockType {
        Europa,
    }

    /** Firmware map key of the ARM chip's version. */
    public static final String FIRMWARE_KEY_ARM = "arm";
    /** Firmware map key of the Z-Wave chip's version. */
    public static final String FIRMWARE_KEY_ZWAVE = "zwave";

    private final String lockId;
    private String bluetoothAddress;
    private Map<String, String> firmwareUpdateMap = Collections.emptyMap();
    private String handshakeKey;
    private int handshakeKeyIndex;

    public LockInfo(String lockId) {
        this.lockId = lockId;
    }

    public String getLockId() {
        return lockId;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public Map<String, String> getFirmwareUpdateMap() {
        return firmwareUpdateMap;
    }

    public void setFirmwareUpdateMap(Map<String, String> firmwareUpdateMap) {
        this.firmwareUpdateMap = firmwareUpdateMap != null ? firmwareUpdateMap : Collections.<String, String>emptyMap();
    }

    /** Sets the offline key (hex text, or null for none) and the lock slot it is stored in. */
    public synchronized void setHandshakeKey(String handshakeKey, int handshakeKeyIndex) {
        this.handshakeKey = handshakeKey;
        this.handshakeKeyIndex = handshakeKeyIndex;
    }

    public synchronized String getHandshakeKey() {
        return handshakeKey;
    }

    public synchronized int getHandshakeKeyIndex() {
        return handshakeKeyIndex;
    }

    public String getArmFirmwareVersion() {
        return firmwareUpdateMap.get(FIRMWARE_KEY_ARM);
    }

    public String getZwaveFirmwareVersion() {
        return firmwareUpdateMap.get(FIRMWARE_KEY_ZWAVE);
    }

    @Override
    public String toString() {
        return "LockInfo{lockId=" + lockId + ", address=" + bluetoothAddress + ", keySlot=" + handshakeKeyIndex + "}";
    }
}
