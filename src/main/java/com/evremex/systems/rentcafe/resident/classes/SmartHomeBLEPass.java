/*
 * Holds two provider credential strings and answers whether each one, or either one, is present.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

public class SmartHomeBLEPass implements Serializable {

    private String mHublessLock;
    private String mBrivoPass;

    /**
     * Both start empty, so a default instance reports no credentials until a setter supplies one.
     */
    public SmartHomeBLEPass() {
        mHublessLock = "";
        mBrivoPass = "";
    }

    public SmartHomeBLEPass(String hublessLock, String brivoPass) {
        mHublessLock = hublessLock;
        mBrivoPass = brivoPass;
    }

    public void setHublessLock(String hublessLock) { this.mHublessLock = hublessLock; }
    public String getHublessLock() { return mHublessLock; }

    public void setBrivoPass(String brivoPass) { this.mBrivoPass = brivoPass; }
    public String getBrivoPass() { return mBrivoPass; }

    public boolean hasAugustCredentials() {
        // A credential counts only when it is non-null and non-empty; a string of spaces still
        // counts.
        return mHublessLock != null && !mHublessLock.isEmpty();
    }

    public boolean hasBrivoCredentials() {
        return mBrivoPass != null && !mBrivoPass.isEmpty();
    }

    public boolean hasAnyCredentials() {
        return hasAugustCredentials() || hasBrivoCredentials();
    }
}
