/*
 * Carries one amenity space's identity plus the keyholder and door ids, the remote-unlock
 * permission and the unlock window, as serializable state set field by field. The window is held
 * as two Calendar objects that stay null until set. Nothing here ties the permission flag to the
 * window or checks that start comes before end.
 */
package com.evremex.systems.rentcafe.resident.classes;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Represents an amenity space with door/keyholder information
 * for remote unlock functionality.
 */
public class SmartHomeAmenitySpace implements Serializable {

    /**
     * Defaults to AmenitySpace rather than Unknown, so a new instance already reports its kind;
     * the setter can still replace it.
     */
    private Common.SmartHomeDeviceType mDeviceType = Common.SmartHomeDeviceType.AmenitySpace;
    private String mAmenitySpaceId = "";
    private String mAmenitySpaceName = "";
    private String mKeyholderId = "";
    private String mDoorId = "";
    private boolean mCanRemoteUnlock = false;
    /**
     * The setter keeps the given Calendar reference and the getter hands the same object back, so
     * changing the returned object changes this space's window.
     */
    private Calendar mRemoteUnlockStartTime = null;
    private Calendar mRemoteUnlockEndTime = null;
    private boolean mIsLoading = false;

    public Common.SmartHomeDeviceType getDeviceType() { return mDeviceType; }
    public void setDeviceType(Common.SmartHomeDeviceType value) { mDeviceType = value; }

    public String getAmenitySpaceId() { return mAmenitySpaceId; }
    public void setAmenitySpaceId(String value) { mAmenitySpaceId = value; }

    public String getAmenitySpaceName() { return mAmenitySpaceName; }
    public void setAmenitySpaceName(String value) { mAmenitySpaceName = value; }

    public String getKeyholderId() { return mKeyholderId; }
    public void setKeyholderId(String value) { mKeyholderId = value; }

    public String getDoorId() { return mDoorId; }
    public void setDoorId(String value) { mDoorId = value; }

    public boolean canRemoteUnlock() { return mCanRemoteUnlock; }
    public void setCanRemoteUnlock(boolean value) { mCanRemoteUnlock = value; }

    public Calendar getRemoteUnlockStartTime() { return mRemoteUnlockStartTime; }
    public void setRemoteUnlockStartTime(Calendar value) { mRemoteUnlockStartTime = value; }

    public Calendar getRemoteUnlockEndTime() { return mRemoteUnlockEndTime; }
    public void setRemoteUnlockEndTime(Calendar value) { mRemoteUnlockEndTime = value; }

    public boolean isLoading() { return mIsLoading; }
    public void setIsLoading(boolean value) { mIsLoading = value; }
}
