package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * An event invitation the resident can answer, with the number of guests they bring.
 */
public class RSVP implements Serializable {
    private static final long serialVersionUID = 1L;

    private long mRSVPId = 0;
    public long getRSVPId() { return mRSVPId; }
    public void setRSVPId(long rSVPId) { mRSVPId = rSVPId; }

    private String mName = "";
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }

    private String mDescription = "";
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }

    private String mLocation = "";
    public String getLocation() { return mLocation; }
    public void setLocation(String location) { mLocation = location; }

    private Calendar mStartDate = null;
    public Calendar getStartDate() { return mStartDate; }
    public void setStartDate(Calendar startDate) { mStartDate = startDate; }

    private Calendar mEndDate = null;
    public Calendar getEndDate() { return mEndDate; }
    public void setEndDate(Calendar endDate) { mEndDate = endDate; }

    private boolean mHasRSVP = false;
    public boolean hasRSVP() { return mHasRSVP; }
    public void setHasRSVP(boolean hasRSVP) { mHasRSVP = hasRSVP; }

    private int mNumOfGuest = 0;
    public int getNumOfGuest() { return mNumOfGuest; }
    public void setNumOfGuest(int numOfGuest) { mNumOfGuest = numOfGuest; }

    private int mMaxGuest = 0;
    public int getMaxGuest() { return mMaxGuest; }
    public void setMaxGuest(int maxGuest) { mMaxGuest = maxGuest; }

    public RSVP() {
        super();
    }

    @Override
    public RSVP clone() {
        RSVP r = new RSVP();
        r.setRSVPId(mRSVPId);
        r.setName(mName);
        r.setDescription(mDescription);
        r.setLocation(mLocation);
        r.setStartDate(mStartDate == null ? null : (Calendar) mStartDate.clone());
        r.setEndDate(mEndDate == null ? null : (Calendar) mEndDate.clone());
        r.setHasRSVP(mHasRSVP);
        r.setNumOfGuest(mNumOfGuest);
        r.setMaxGuest(mMaxGuest);
        return r;
    }
}
