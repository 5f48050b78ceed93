/*
 * Holds the values for one lock command in a mutable object. The three-argument constructor sets
 * the lock id, BLE pass data and user UUID. The event log id, lock device id and time zone stay
 * null until their setters run. No field is checked or given a default, so any getter may return
 * null.
 */
package com.norravia.sdk.classes;

public class AugustLockCommand {
    private String lockId;
    private String blePassData;
    private String userUUID;
    private String deviceEventLogId;
    private String lockDeviceId;
    private String timezone;

    public AugustLockCommand(String lockId, String blePassData, String userUUID) {
        this.lockId = lockId;
        this.blePassData = blePassData;
        this.userUUID = userUUID;
    }

    /**
     * The no-argument constructor leaves all six fields null, for callers that fill them through
     * the setters.
     */
    public AugustLockCommand() {
    }

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public String getBlePassData() {
        return blePassData;
    }

    public void setBlePassData(String blePassData) {
        this.blePassData = blePassData;
    }

    public String getUserUUID() {
        return userUUID;
    }

    public void setUserUUID(String userUUID) {
        this.userUUID = userUUID;
    }

    public String getDeviceEventLogId() {
        return deviceEventLogId;
    }

    public void setDeviceEventLogId(String deviceEventLogId) {
        this.deviceEventLogId = deviceEventLogId;
    }

    public String getTimeZone() {
        return timezone;
    }

    public void setTimeZone(String timeZone) {
        this.timezone = timeZone;
    }

    public String getLockDeviceId() {
        return lockDeviceId;
    }

    public void setLockDeviceId(String lockDeviceId) {
        this.lockDeviceId = lockDeviceId;
    }

    @Override
    public String toString() {
        // Every field is printed; a null field appears as the text null inside the quotes, e.g.
        // lockId='null'.
        return "AugustLockCommand{" +
                "lockId='" + lockId + '\'' +
                ", blePassData='" + blePassData + '\'' +
                ", userUUID='" + userUUID + '\'' +
                ", deviceEventLogId='" + deviceEventLogId + '\'' +
                ", lockDeviceId='" + lockDeviceId + '\'' +
                ", timezone='" + timezone + '\'' +
                '}';
    }
}
