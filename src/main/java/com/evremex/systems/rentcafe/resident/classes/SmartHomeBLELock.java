/*
 * Models one Bluetooth lock as reported by a provider, mostly as untyped strings, together with
 * its access schedule and UI state such as favorite, loading and PIN visibility. Derived checks
 * read these values without parsing them. Lock state and provider name are compared
 * case-insensitively to fixed words, supported operations is searched as a substring, and the
 * 24-hour flag is an int tested against 1. Schedule entries are SmartHomeBLELockSchedule objects,
 * added one at a time or replaced as a whole list.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class SmartHomeBLELock implements Serializable {

    private String mDeviceType = "";
    private String mDeviceId = "";
    private String mHubLessLockId = "";
    private String mDeviceName = "";
    private String mProviderName = "";
    private String mAccessPin = "";
    private String mCredentialType = "";
    private String mSupportedOperations = "";
    private String mIntegrationType = "";
    private String mAccessFromDate = "";
    private String mAccessEndDate = "";

    // Access schedule data
    private ArrayList<SmartHomeBLELockSchedule> mAccessScheduleData = new ArrayList<>();
    /**
     * Only the value 1 makes is24HoursAccess true; 0, 2 or any other number reads as not 24-hour.
     */
    private int mIs24hrsSet = 0;
    private String mRecurrenceType = "";

    // UI state
    private boolean mIsFavorite = false;
    /**
     * Starts as UNKNOWN, for which isLocked and isUnlocked both return false; setLockState accepts
     * any text, including null.
     */
    private String mLockState = "UNKNOWN";
    private boolean mIsLoading = false;
    private boolean mIsShowingPin = false;

    public void setDeviceType(String deviceType) { mDeviceType = deviceType; }
    public String getDeviceType() { return mDeviceType; }

    public void setDeviceId(String deviceId) { mDeviceId = deviceId; }
    public String getDeviceId() { return mDeviceId; }

    public void setHubLessLockId(String hubLessLockId) { mHubLessLockId = hubLessLockId; }
    public String getHubLessLockId() { return mHubLessLockId; }

    public void setDeviceName(String deviceName) { mDeviceName = deviceName; }
    public String getDeviceName() { return mDeviceName; }

    public void setProviderName(String providerName) { mProviderName = providerName; }
    public String getProviderName() { return mProviderName; }

    public void setAccessPin(String accessPin) { mAccessPin = accessPin; }
    public String getAccessPin() { return mAccessPin; }

    public void setCredentialType(String credentialType) { mCredentialType = credentialType; }
    public String getCredentialType() { return mCredentialType; }

    public void setSupportedOperations(String supportedOperations) { mSupportedOperations = supportedOperations; }
    public String getSupportedOperations() { return mSupportedOperations; }

    public void setIntegrationType(String integrationType) { mIntegrationType = integrationType; }
    public String getIntegrationType() { return mIntegrationType; }

    public void setAccessFromDate(String accessFromDate) { mAccessFromDate = accessFromDate; }
    public String getAccessFromDate() { return mAccessFromDate; }

    public void setAccessEndDate(String accessEndDate) { mAccessEndDate = accessEndDate; }
    public String getAccessEndDate() { return mAccessEndDate; }

    /**
     * Stores the caller's list itself, null included. getAccessScheduleData returns that same
     * list, so edits through either reference affect this lock.
     */
    public void setAccessScheduleData(ArrayList<SmartHomeBLELockSchedule> accessScheduleData) { mAccessScheduleData = accessScheduleData; }
    public ArrayList<SmartHomeBLELockSchedule> getAccessScheduleData() { return mAccessScheduleData; }
    public void addScheduleData(SmartHomeBLELockSchedule accessScheduleData) {
        // Recreates the list when a null was set earlier, so adding never fails on a null list.
        if (mAccessScheduleData == null) {
            mAccessScheduleData = new ArrayList<>();
        }
        mAccessScheduleData.add(accessScheduleData);
    }

    public void setIs24hrsSet(int is24hrsSet) { mIs24hrsSet = is24hrsSet; }
    public int getIs24hrsSet() { return mIs24hrsSet; }
    public boolean is24HoursAccess() { return mIs24hrsSet == 1; }

    public void setRecurrenceType(String recurrenceType) { mRecurrenceType = recurrenceType; }
    public String getRecurrenceType() { return mRecurrenceType; }

    public void setFavorite(boolean favorite) { mIsFavorite = favorite; }
    public boolean isFavorite() { return mIsFavorite; }

    public void setLockState(String lockState) { mLockState = lockState; }
    public String getLockState() { return mLockState; }
    /**
     * Calling equalsIgnoreCase on the literal means a null state gives false instead of throwing.
     */
    public boolean isLocked() { return "LOCKED".equalsIgnoreCase(mLockState); }
    public boolean isUnlocked() { return "UNLOCKED".equalsIgnoreCase(mLockState); }

    public void setLoading(boolean loading) { mIsLoading = loading; }
    public boolean isLoading() { return mIsLoading; }

    public void setShowingPin(boolean showingPin) { mIsShowingPin = showingPin; }
    public boolean isShowingPin() { return mIsShowingPin; }

    public boolean supportsOperation(String operation) {
        if (mSupportedOperations == null || mSupportedOperations.isEmpty()) {
            return false;
        }
        // A case-insensitive substring test. With "lock,unlock", both "UNLOCK" and "Lock" match,
        // and "UNLOCK" alone also matches "lock". An empty operation matches any non-empty list,
        // and a null operation throws NullPointerException.
        return mSupportedOperations.toUpperCase().contains(operation.toUpperCase());
    }

    public boolean isAugustLock() {
        return "AUGUST".equalsIgnoreCase(mProviderName);
    }
}
