/*
 * Serializable settings record that also owns a list of per-user SmartHomeUserData entries. The
 * constructor gives every String field a non-null default and creates an empty list. Each String
 * and list setter replaces null with that same default, so while only the constructor and setters
 * are used, those getters never return null. Users are added either by replacing the whole list or
 * through addUserData. The getter returns the live list, so any change a caller makes to it
 * changes this object.
 */
package com.norravia.sdk.homeiqrc.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SmartHomeData implements Serializable
{
  /**
   * The serial version is fixed, so stored instances stay loadable while the field layout stays
   * compatible; changing the value makes earlier serialized copies fail to deserialize.
   */
  private static final long serialVersionUID = 1L;
  /**
   * The constructor does not set mId, so it stays 0 until setId is called.
   */
  private int mId;
  private String mAPNToken;
  private String mOSType;
  private String mNotificationJSON;
  private String mDeviceKey;
  private String mCurrentEnvironment;
  private boolean mIsBiometricEnabled;
  private String mBiometricKey;
  private boolean mIsLocationPermissionAccepted;
  private long mLastSyncTimestamp;
  private long mLastRegisterTimestamp;
  private String mRsaPrivateKeyDevQa;
  private String mRsaPrivateKeyProd;
  private String mPmUserExResXrefId;
  private List<SmartHomeUserData> mUserDataList;

  public SmartHomeData()
  {
    mAPNToken = "";
    // The OS type defaults to "Android" rather than to empty, and setOSType falls back to the same
    // value when given null.
    mOSType = "Android";
    mNotificationJSON = "";
    mDeviceKey = "";
    mCurrentEnvironment = "";
    mIsBiometricEnabled = false;
    mBiometricKey = "";
    mIsLocationPermissionAccepted = false;
    // Both timestamps start at 0. They are primitive longs, so they need no null fallback.
    mLastSyncTimestamp = 0;
    mLastRegisterTimestamp = 0;
    mRsaPrivateKeyDevQa = "";
    mRsaPrivateKeyProd = "";
    mPmUserExResXrefId = "";
    mUserDataList = new ArrayList<>();
  }

  // Getters and Setters
  public int getId()
  {
    return mId;
  }

  public void setId(int id)
  {
    this.mId = id;
  }

  public String getAPNToken()
  {
    return mAPNToken;
  }

  public void setAPNToken(String apnToken)
  {
    this.mAPNToken = apnToken != null ? apnToken : "";
  }

  public String getOSType()
  {
    return mOSType;
  }

  public void setOSType(String osType)
  {
    this.mOSType = osType != null ? osType : "Android";
  }

  public String getNotificationJSON()
  {
    return mNotificationJSON;
  }

  public void setNotificationJSON(String notificationJSON)
  {
    this.mNotificationJSON = notificationJSON != null ? notificationJSON : "";
  }

  public String getDeviceKey()
  {
    return mDeviceKey;
  }

  public void setDeviceKey(String deviceKey)
  {
    this.mDeviceKey = deviceKey != null ? deviceKey : "";
  }

  public String getCurrentEnvironment()
  {
    return mCurrentEnvironment;
  }

  public void setCurrentEnvironment(String currentEnvironment)
  {
    this.mCurrentEnvironment = currentEnvironment != null ? currentEnvironment : "";
  }

  public boolean isBiometricEnabled()
  {
    return mIsBiometricEnabled;
  }

  public void setBiometricEnabled(boolean biometricEnabled)
  {
    this.mIsBiometricEnabled = biometricEnabled;
  }

  public String getBiometricKey()
  {
    return mBiometricKey;
  }

  public void setBiometricKey(String biometricKey)
  {
    this.mBiometricKey = biometricKey != null ? biometricKey : "";
  }

  public boolean isLocationPermissionAccepted()
  {
    return mIsLocationPermissionAccepted;
  }

  public void setLocationPermissionAccepted(boolean locationPermissionAccepted)
  {
    this.mIsLocationPermissionAccepted = locationPermissionAccepted;
  }

  public long getLastSyncTimestamp()
  {
    return mLastSyncTimestamp;
  }

  public void setLastSyncTimestamp(long lastSyncTimestamp)
  {
    this.mLastSyncTimestamp = lastSyncTimestamp;
  }

  public long getLastRegisterTimestamp()
  {
    return mLastRegisterTimestamp;
  }

  public void setLastRegisterTimestamp(long lastRegisterTimestamp)
  {
    this.mLastRegisterTimestamp = lastRegisterTimestamp;
  }

  public String getRsaPrivateKeyDevQa()
  {
    return mRsaPrivateKeyDevQa;
  }

  public void setRsaPrivateKeyDevQa(String rsaPrivateKeyDevQa)
  {
    this.mRsaPrivateKeyDevQa = rsaPrivateKeyDevQa != null ? rsaPrivateKeyDevQa : "";
  }

  public String getRsaPrivateKeyProd()
  {
    return mRsaPrivateKeyProd;
  }

  public void setRsaPrivateKeyProd(String rsaPrivateKeyProd)
  {
    this.mRsaPrivateKeyProd = rsaPrivateKeyProd != null ? rsaPrivateKeyProd : "";
  }

  public String getPmUserExResXrefId()
  {
    return mPmUserExResXrefId;
  }

  public void setPmUserExResXrefId(String pmUserExResXrefId)
  {
    this.mPmUserExResXrefId = pmUserExResXrefId != null ? pmUserExResXrefId : "";
  }

  public List<SmartHomeUserData> getUserDataList()
  {
    return mUserDataList;
  }

  public void setUserDataList(List<SmartHomeUserData> userDataList)
  {
    // A null list is replaced by a new empty list instead of being stored, which keeps addUserData
    // and toString from failing on null. A non-null list is kept as the same instance, not copied.
    this.mUserDataList = userDataList != null ? userDataList : new ArrayList<>();
  }

  public void addUserData(SmartHomeUserData userData)
  {
    // Null entries are skipped without notice. Duplicates are not checked, so the same object can
    // be added twice.
    if (userData != null)
    {
      this.mUserDataList.add(userData);
    }
  }

  @Override
  public String toString()
  {
    // Only some fields are printed. The token, notification JSON, biometric key, both RSA key
    // strings and the xref id are left out. The user list appears only as its size, e.g.
    // userDataCount=2 after two addUserData calls.
    return "SmartHomeData{" +
      "mId=" + mId +
      ", mOSType='" + mOSType + '\'' +
      ", mDeviceKey='" + mDeviceKey + '\'' +
      ", mCurrentEnvironment='" + mCurrentEnvironment + '\'' +
      ", mIsBiometricEnabled=" + mIsBiometricEnabled +
      ", mIsLocationPermissionAccepted=" + mIsLocationPermissionAccepted +
      ", mLastSyncTimestamp=" + mLastSyncTimestamp +
      ", mLastRegisterTimestamp=" + mLastRegisterTimestamp +
      ", userDataCount=" + mUserDataList.size() +
      '}';
  }
}
