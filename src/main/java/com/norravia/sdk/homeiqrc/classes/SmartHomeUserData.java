/*
 * Stores one user's entry within SmartHomeData: an id, subdomain, UUID, a deletion marker kept in
 * two forms, a data string and an encrypted private key string. Every String starts empty, and
 * each String setter turns null into an empty string.
 */
package com.norravia.sdk.homeiqrc.classes;

import java.io.Serializable;

public class SmartHomeUserData implements Serializable
{
  private static final long serialVersionUID = 1L;
  private int mId;
  private String mSubdomain;
  private String mUUID;
  /**
   * Deletion is held twice, as the string mDeleted and the boolean mIsDeleted. They are set by
   * separate setDeleted overloads, and neither setter updates the other field.
   */
  private String mDeleted;
  private boolean mIsDeleted;
  private String mData;
  private String mEncryptedUserPrivateKey;

  public SmartHomeUserData()
  {
    mSubdomain = "";
    mUUID = "";
    mDeleted = "";
    mIsDeleted = false;
    mData = "";
    mEncryptedUserPrivateKey = "";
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

  public String getSubdomain()
  {
    return mSubdomain;
  }

  public void setSubdomain(String subdomain)
  {
    this.mSubdomain = subdomain != null ? subdomain : "";
  }

  public String getUUID()
  {
    return mUUID;
  }

  public void setUUID(String uuid)
  {
    this.mUUID = uuid != null ? uuid : "";
  }

  public String getDeleted()
  {
    return mDeleted;
  }

  public void setDeleted(String deleted)
  {
    this.mDeleted = deleted != null ? deleted : "";
  }

  public boolean isDeleted()
  {
    return mIsDeleted;
  }

  public void setDeleted(boolean deleted)
  {
    this.mIsDeleted = deleted;
  }

  public String getData()
  {
    return mData;
  }

  public void setData(String data)
  {
    this.mData = data != null ? data : "";
  }

  public String getEncryptedUserPrivateKey()
  {
    return mEncryptedUserPrivateKey;
  }

  public void setEncryptedUserPrivateKey(String encryptedUserPrivateKey)
  {
    this.mEncryptedUserPrivateKey = encryptedUserPrivateKey != null ? encryptedUserPrivateKey : "";
  }

  @Override
  public String toString()
  {
    // The data is shown only by its length and the key only by whether it is non-empty, e.g.
    // dataLength=0, hasEncryptedKey=false for a fresh object. Both calls rely on the fields being
    // non-null.
    return "SmartHomeUserData{" +
      "mId=" + mId +
      ", mSubdomain='" + mSubdomain + '\'' +
      ", mUUID='" + mUUID + '\'' +
      ", mIsDeleted=" + mIsDeleted +
      ", dataLength=" + mData.length() +
      ", hasEncryptedKey=" + !mEncryptedUserPrivateKey.isEmpty() +
      '}';
  }
}
