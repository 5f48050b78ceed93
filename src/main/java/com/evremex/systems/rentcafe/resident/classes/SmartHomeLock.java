/*
 * Holds the state of one lock as plain serializable fields: ids for the lock, its gateway and its
 * user, a battery level, an enum status, an access code and the keyholder id. It also keeps flags
 * for loading, code visibility and remote-unlock permission. No method derives anything, so each
 * getter returns exactly what its setter last stored, or the default.
 */
package com.evremex.systems.rentcafe.resident.classes;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.Serializable;

public class SmartHomeLock implements Serializable {

    private String mLockId = "";
    private String mLockName = "";
    private String mLockGateway = "";
    private String mLockVoyagerId = "";
    private String mUserId = "";
    private double mBatteryStatus = 0;
    /**
     * Begins as Unknown until setLockStatus is called; no other field changes it.
     */
    private Common.SmartHomeLockStatus mLockStatus = Common.SmartHomeLockStatus.Unknown;
    private String mLockCode = "";
    private boolean mIsLoading = false;
    /**
     * Visibility of the code is a separate flag; the code string itself is kept whatever this
     * flag's value.
     */
    private boolean mIsShowingCode = false;
    /**
     * Set independently of the keyholder id; nothing here requires one when the other is set.
     */
    private boolean mCanRemoteUnlock = false;
    private String mKeyholderId = "";

    public void setLockId(String lockId) { mLockId = lockId; }
    public String getLockId() { return mLockId; }

    public void setLockName(String lockName) { mLockName = lockName; }
    public String getLockName() { return mLockName; }

    public void setLockGateway(String lockGateway) { mLockGateway = lockGateway; }
    public String getLockGateway() { return mLockGateway; }

    public void setLockVoyagerId(String lockVoyagerId) { mLockVoyagerId = lockVoyagerId; }
    public String getLockVoyagerId() { return mLockVoyagerId; }

    public void setUserId(String userId) { mUserId = userId; }
    public String getUserId() { return mUserId; }

    public void setBatteryStatus(double batteryStatus) { mBatteryStatus = batteryStatus; }
    public double getBatteryStatus() { return mBatteryStatus; }

    public void setLockStatus(Common.SmartHomeLockStatus lockStatus) { mLockStatus = lockStatus; }
    public Common.SmartHomeLockStatus getLockStatus() { return mLockStatus; }

    public void setLockCode(String lockCode) { mLockCode = lockCode; }
    public String getLockCode() { return mLockCode; }

    public void setLoading(boolean isLoading) { mIsLoading = isLoading; }
    public boolean isLoading() { return mIsLoading; }

    public void setShowingCode(boolean isShowingCode) { mIsShowingCode = isShowingCode; }
    public boolean isShowingCode() { return mIsShowingCode; }

    public void setCanRemoteUnlock(boolean canRemoteUnlock) { mCanRemoteUnlock = canRemoteUnlock; }
    public boolean canRemoteUnlock() { return mCanRemoteUnlock; }

    public void setKeyholderId(String keyholderId) { mKeyholderId = keyholderId; }
    public String getKeyholderId() { return mKeyholderId; }
}
