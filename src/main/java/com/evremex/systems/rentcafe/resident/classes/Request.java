package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A maintenance or leasing-office request (work order): where it is, what is wrong, the entry
 * permissions, and its photos, voice recordings and property-defined fields. Text fields start
 * as "" and the lists empty; the property and unit are null until chosen.
 */
public class Request implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mRequestId = "";
    public String getRequestId() { return mRequestId; }
    public void setRequestId(String requestId) { mRequestId = requestId; }

    private RequestProperty mProperty = null;
    public RequestProperty getProperty() { return mProperty; }
    public void setProperty(RequestProperty property) { mProperty = property; }

    private RequestUnit mUnit = null;
    public RequestUnit getUnit() { return mUnit; }
    public void setUnit(RequestUnit unit) { mUnit = unit; }

    private String mPropertyId = "";
    public String getPropertyId() { return mPropertyId; }
    public void setPropertyId(String propertyId) { mPropertyId = propertyId; }

    private String mUnitId = "";
    public String getUnitId() { return mUnitId; }
    public void setUnitId(String unitId) { mUnitId = unitId; }

    private String mOccupantId = "";
    public String getOccupantId() { return mOccupantId; }
    public void setOccupantId(String occupantId) { mOccupantId = occupantId; }

    private String mStatus = "";
    public String getStatus() { return mStatus; }
    public void setStatus(String status) { mStatus = status; }

    private String mPriority = "";
    public String getPriority() { return mPriority; }
    public void setPriority(String priority) { mPriority = priority; }

    private String mCategory = "";
    public String getCategory() { return mCategory; }
    public void setCategory(String category) { mCategory = category; }

    private String mSubcategory = "";
    public String getSubcategory() { return mSubcategory; }
    public void setSubcategory(String subcategory) { mSubcategory = subcategory; }

    private String mAccessNotes = "";
    public String getAccessNotes() { return mAccessNotes; }
    public void setAccessNotes(String accessNotes) { mAccessNotes = accessNotes; }

    private String mFullDescription = "";
    public String getFullDescription() { return mFullDescription; }
    public void setFullDescription(String fullDescription) { mFullDescription = fullDescription; }

    private String mProblemDescription = "";
    public String getProblemDescription() { return mProblemDescription; }
    public void setProblemDescription(String problemDescription) { mProblemDescription = problemDescription; }

    private ArrayList<String> mLocations = new ArrayList<String>();
    public ArrayList<String> getLocations() { return mLocations; }
    public void setLocations(ArrayList<String> locations) { mLocations = locations; }

    private String mLocation = "";
    public String getLocation() { return mLocation; }
    public void setLocation(String location) { mLocation = location; }

    private boolean mIsOkToEnter = false;
    public boolean isOkToEnter() { return mIsOkToEnter; }
    public void setIsOkToEnter(boolean isOkToEnter) { mIsOkToEnter = isOkToEnter; }

    private boolean mHasPet = false;
    public boolean hasPet() { return mHasPet; }
    public void setHasPet(boolean hasPet) { mHasPet = hasPet; }

    private ArrayList<Photo> mPhotos = new ArrayList<Photo>();
    public ArrayList<Photo> getPhotos() { return mPhotos; }
    public void setPhotos(ArrayList<Photo> photos) { mPhotos = photos; }

    private ArrayList<RequestRecording> mRecordings = new ArrayList<RequestRecording>();
    public ArrayList<RequestRecording> getRecordings() { return mRecordings; }
    public void setRecordings(ArrayList<RequestRecording> recordings) { mRecordings = recordings; }

    private ArrayList<RequestUserDefinedField> mUserDefinedFields = new ArrayList<RequestUserDefinedField>();
    public ArrayList<RequestUserDefinedField> getUserDefinedFields() { return mUserDefinedFields; }
    public void setUserDefinedFields(ArrayList<RequestUserDefinedField> userDefinedFields) { mUserDefinedFields = userDefinedFields; }

    public Request() {
        super();
    }
}
