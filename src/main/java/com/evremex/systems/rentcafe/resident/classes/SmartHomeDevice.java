/*
 * Represents one connected device in generic form: ids for the device, its gateway and its user,
 * an enum type and status, battery and brightness as doubles, a loading flag, and door and
 * remote-unlock fields. Every field has a default, so an unset instance reads as Unknown type and
 * status, zero levels and empty strings. Values change only through the plain setters.
 */
package com.evremex.systems.rentcafe.resident.classes;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.Serializable;

public class SmartHomeDevice implements Serializable {

    /**
     * Unknown is the default type, so code that branches on device type sees Unknown until
     * setDeviceType runs.
     */
    private Common.SmartHomeDeviceType mDeviceType = Common.SmartHomeDeviceType.Unknown;
    private String mDeviceId = "";
    private String mDeviceName = "";
    private String mGatewayId = "";
    private String mDeviceVoyagerId = "";
    private String mUserId = "";
    /**
     * Battery and brightness are stored as given with no range check; nothing here fixes their
     * scale.
     */
    private double mBatteryStatus = 0;
    private Common.SmartHomeDeviceStatus mDeviceStatus = Common.SmartHomeDeviceStatus.Unknown;
    private double mBrightnessLevel = 0;
    private boolean mIsLoading = false;
    private String mDoorId = "";
    private boolean mCanRemoteUnlock = false;
    /**
     * The remote-unlock window is kept as raw strings here, unlike the Calendar fields in
     * SmartHomeAmenitySpace, so callers must parse them themselves; both start empty.
     */
    private String mRemoteUnlockStartTime = "";
    private String mRemoteUnlockEndTime = "";

    public void setDeviceType(Common.SmartHomeDeviceType deviceType) { mDeviceType = deviceType; }
    public Common.SmartHomeDeviceType getDeviceType() { return mDeviceType; }

    public void setDeviceId(String deviceId) { mDeviceId = deviceId; }
    public String getDeviceId() { return mDeviceId; }

    public void setDeviceName(String deviceName) { mDeviceName = deviceName; }
    public String getDeviceName() { return mDeviceName; }

    public void setGatewayId(String gatewayId) { mGatewayId = gatewayId; }
    public String getGatewayId() { return mGatewayId; }

    public void setDeviceVoyagerId(String deviceVoyagerId) { mDeviceVoyagerId = deviceVoyagerId; }
    public String getDeviceVoyagerId() { return mDeviceVoyagerId; }

    public void setUserId(String userId) { mUserId = userId; }
    public String getUserId() { return mUserId; }

    public void setBatteryStatus(double batteryStatus) { mBatteryStatus = batteryStatus; }
    public double getBatteryStatus() { return mBatteryStatus; }

    public void setDeviceStatus(Common.SmartHomeDeviceStatus deviceStatus) { mDeviceStatus = deviceStatus; }
    public Common.SmartHomeDeviceStatus getDeviceStatus() { return mDeviceStatus; }

    public void setBrightnessLevel(double brightnessLevel) { mBrightnessLevel = brightnessLevel; }
    public double getBrightnessLevel() { return mBrightnessLevel; }

    public void setLoading(boolean isLoading) { mIsLoading = isLoading; }
    public boolean isLoading() { return mIsLoading; }

    public void setDoorId(String doorId) { mDoorId = doorId; }
    public String getDoorId() { return mDoorId; }

    /**
     * This flag is independent of the window strings; nothing here checks that the window is set
     * or current.
     */
    public boolean canRemoteUnlock() { return mCanRemoteUnlock; }
    public void setCanRemoteUnlock(boolean canRemoteUnlock) { mCanRemoteUnlock = canRemoteUnlock; }

    public String getRemoteUnlockStartTime() { return mRemoteUnlockStartTime; }
    public void setRemoteUnlockStartTime(String remoteUnlockStartTime) { mRemoteUnlockStartTime = remoteUnlockStartTime; }

    public String getRemoteUnlockEndTime() { return mRemoteUnlockEndTime; }
    public void setRemoteUnlockEndTime(String remoteUnlockEndTime) { mRemoteUnlockEndTime = remoteUnlockEndTime; }
}
