package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A parking permit request. Ids of 0 and empty text mean "not set"; the vehicle may be null.
 */
public class ParkingPermit implements Serializable {
    private static final long serialVersionUID = 1L;

    private long mPermitId = 0;
    public long getPermitId() { return mPermitId; }
    public void setPermitId(long permitId) { mPermitId = permitId; }

    private Calendar mStartDate = null;
    public Calendar getStartDate() { return mStartDate; }
    public void setStartDate(Calendar startDate) { mStartDate = startDate; }

    private Calendar mEndDate = null;
    public Calendar getEndDate() { return mEndDate; }
    public void setEndDate(Calendar endDate) { mEndDate = endDate; }

    private String mNotes = "";
    public String getNotes() { return mNotes; }
    public void setNotes(String notes) { mNotes = notes; }

    private long mSpotTypeId = 0;
    public long getSpotTypeId() { return mSpotTypeId; }
    public void setSpotTypeId(long spotTypeId) { mSpotTypeId = spotTypeId; }

    private long mZoneId = 0;
    public long getZoneId() { return mZoneId; }
    public void setZoneId(long zoneId) { mZoneId = zoneId; }

    private long mRentableItemId = 0;
    public long getRentableItemId() { return mRentableItemId; }
    public void setRentableItemId(long rentableItemId) { mRentableItemId = rentableItemId; }

    private String mSpotName = "";
    public String getSpotName() { return mSpotName; }
    public void setSpotName(String spotName) { mSpotName = spotName; }

    private long mPermitTypeId = 0;
    public long getPermitTypeId() { return mPermitTypeId; }
    public void setPermitTypeId(long permitTypeId) { mPermitTypeId = permitTypeId; }

    private Vehicle mVehicle = new Vehicle();
    public Vehicle getVehicle() { return mVehicle; }
    public void setVehicle(Vehicle vehicle) { mVehicle = vehicle; }

    public ParkingPermit() {
        super();
    }
}
