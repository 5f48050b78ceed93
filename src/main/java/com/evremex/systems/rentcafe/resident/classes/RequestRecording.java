package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * <p>
 * The Class RequestRecording.
 * </p>
 */
public class RequestRecording implements Serializable {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 1L;

  /** The m encoded recording string. */
  private String mEncodedRecordingString = "";

  /** The m is new. */
  private boolean mIsNew = false;

  /** The m recording count. */
  private int mRecordingCount = 0;

  /**
   * Gets the encoded recording string.
   * 
   * @return the encoded recording string
   */
  public String getEncodedRecordingString() {

    // The value is trimmed again on read, so callers always get the trimmed form.
    return mEncodedRecordingString.trim();
  }

  /**
   * Sets the encoded recording string.
   * 
   * @param aEncodedRecordingString
   *          the encoded recording string
   */
  public void setEncodedRecordingString(String aEncodedRecordingString) {

    // aEncodedRecordingString must not be null, because trim() on null throws
    // NullPointerException. Storing the trimmed value keeps padded and unpadded inputs equal under
    // equals.
    mEncodedRecordingString = aEncodedRecordingString.trim();
  }

  /**
   * Checks if is new.
   * 
   * @return true, if is new
   */
  public boolean isNew() {

    return mIsNew;
  }

  /**
   * Sets the checks if is new.
   * 
   * @param aIsNew
   *          the new checks if is new
   */
  public void setIsNew(boolean aIsNew) {

    mIsNew = aIsNew;
  }

  /**
   * Gets the recording count.
   * 
   * @return the recording count
   */
  public int getRecordingCount() {

    return mRecordingCount;
  }

  /**
   * Sets the recording count.
   * 
   * @param aRecordingCount
   *          the recording count
   */
  public void setRecordingCount(int aRecordingCount) {

    mRecordingCount = aRecordingCount;
  }

  /**
   * Clone.
   * 
   * @return the recording
   */
  @Override
  public RequestRecording clone() {

    RequestRecording lclonedRecording = new RequestRecording();

    // Passes the already trimmed field, so the clone holds the same string and compares equal.
    lclonedRecording.setEncodedRecordingString(mEncodedRecordingString);
    lclonedRecording.setIsNew(mIsNew);
    lclonedRecording.setRecordingCount(mRecordingCount);

    return lclonedRecording;
  }

  /**
   * Equals.
   * 
   * @param obj
   *          the obj
   * @return true, if successful
   */
  @Override
  public boolean equals(Object obj) {

    RequestRecording lrequestRecording = null;
    boolean lisEqual = true;

    // Test for same memory reference
    if (this != obj) {
      // Test for instance
      if (obj != null && obj instanceof RequestRecording) {

        lrequestRecording = (RequestRecording) obj;

        // The two primitive fields are checked before the string, and each failed check sets the
        // result to false.
        if (lrequestRecording.isNew() == mIsNew) {
          if (lrequestRecording.getRecordingCount() == mRecordingCount) {
            // Compares the trimmed getter value against the stored field. The setter only stores
            // trimmed text, so for example " abc " and "abc" compare equal.
            if ((lrequestRecording.getEncodedRecordingString() == null && mEncodedRecordingString == null) || (lrequestRecording.getEncodedRecordingString() != null && lrequestRecording.getEncodedRecordingString()
              .equals(mEncodedRecordingString))) {
            }
            else {
              lisEqual = false;
            }
          }
          else {
            lisEqual = false;
          }
        }
        else {
          lisEqual = false;
        }
      }
      else {
        lisEqual = false;
      }
    }

    return lisEqual;
  }

  /**
   * Hash code.
   * 
   * @return the hash code
   */
  @Override
  public int hashCode() {

    int lhash = mIsNew ? 1 : 0;
    lhash = 31 * lhash + mRecordingCount;
    lhash = 31 * lhash + (mEncodedRecordingString == null ? 0 : mEncodedRecordingString.hashCode());

    return lhash;
  }
}
