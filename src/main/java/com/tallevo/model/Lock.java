package com.tallevo.model;

import com.google.gson.annotations.SerializedName;
import com.tallevo.ble.supporting.OfflineKey;
import com.tallevo.model.credentials.Credential;

import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A lock as the cloud describes it. Filled by Gson; entry codes are mapped in afterwards.
 */
public class Lock {

    private String id;
    private String name;
    private String serial;
    private String macAddress;
    private String timeZone;
    private Map<String, String> firmwareVersions;
    private OfflineKeys offlineKeys;
    private List<User> users;
    private Bridge bridge;
    private ConnectedKeypad connectedKeypad;
    private HostLockInfo hostLockInfo;
    private BatteryInfo batteryInfo;
    @SerializedName("doorStateOpenTimeout")
    private Integer doorAjarTiming;
    private Map<String, Long> parametersToSet;
    private transient Map<Credential.State, List<Credential>> entryCodes;

    public String getId() { return id; }

    public String getName() { return name; }

    public String getSerial() { return serial; }

    public String getMacAddress() { return macAddress; }

    /** The lock's time zone, or null when the cloud sent none or an unknown one. */
    public ZoneId getTimezone() {
        if (timeZone == null || timeZone.isEmpty()) {
            return null;
        }
        try {
            return ZoneId.of(timeZone);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Firmware version per chip, as the cloud reported it. */
    public Map<String, String> getFirmwareVersions() {
        return firmwareVersions != null ? firmwareVersions : Collections.emptyMap();
    }

    public OfflineKeys getOfflineKeys() { return offlineKeys; }

    public List<User> getUsers() { return users; }

    public void setUsers(List<User> users) { this.users = users; }

    public Bridge getBridge() { return bridge; }

    public ConnectedKeypad getConnectedKeypad() { return connectedKeypad; }

    public HostLockInfo getHostLockInfo() { return hostLockInfo; }

    public BatteryInfo getBatteryInfo() { return batteryInfo; }

    /** The battery level (0..1), or null when unknown. */
    public Double getBattery() { return batteryInfo != null ? batteryInfo.getLevel() : null; }

    public Integer getDoorAjarTiming() { return doorAjarTiming; }

    /** Lock parameters the cloud wants written to the lock, by parameter name. */
    public Map<String, Long> getParametersToSet() {
        return parametersToSet != null ? parametersToSet : Collections.emptyMap();
    }

    public Map<Credential.State, List<Credential>> getEntryCodes() {
        return entryCodes != null ? entryCodes : Collections.emptyMap();
    }

    public void setEntryCodes(Map<Credential.State, List<Credential>> entryCodes) { this.entryCodes = entryCodes; }

    @Override
    public String toString() {
        return "Lock{id=" + id + ", name=" + name + "}";
    }

    /** Offline keys of the lock, grouped by where they are in their life. */
    public static class OfflineKeys {
        private List<OfflineKey> created;
        private List<OfflineKey> loaded;
        private List<OfflineKey> deleted;

        public List<OfflineKey> getCreated() { return created; }

        public List<OfflineKey> getLoaded() { return loaded; }

        public List<OfflineKey> getDeleted() { return deleted; }
    }

    public static class ConnectedKeypad {
        private String id;

        public String getId() { return id; }
    }

    /** Identity of the host lock a smart module is fitted to. */
    public static class HostLockInfo {
        private Integer productId;
        private Integer productTypeId;

        public Integer getProductId() { return productId; }

        public Integer getProductTypeId() { return productTypeId; }
    }

    public static class BatteryInfo {
        private Double level;

        public Double getLevel() { return level; }
    }
}
