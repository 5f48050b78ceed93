/*
 * Serializable vehicle record whose clone, equals and hashCode all cover the same eight fields, so
 * a clone equals its source and the two hash alike. clone builds a fresh object through the
 * setters instead of calling super.clone, so the class needs no Cloneable. Because equals compares
 * every field, a vehicle changed after it was put in a hash set or map can no longer be found
 * there.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.Objects;

/**
 * A resident's vehicle, as the profile and parking permits carry it. Text fields start as "",
 * the year and country id as 0.
 */
public class Vehicle implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mMake = "";
    public String getMake() { return mMake; }
    public void setMake(String make) { mMake = make; }

    private String mModel = "";
    public String getModel() { return mModel; }
    public void setModel(String model) { mModel = model; }

    private String mColor = "";
    public String getColor() { return mColor; }
    public void setColor(String color) { mColor = color; }

    private int mYear = 0;
    public int getYear() { return mYear; }
    public void setYear(int year) { mYear = year; }

    private String mLicensePlateState = "";
    public String getLicensePlateState() { return mLicensePlateState; }
    public void setLicensePlateState(String licensePlateState) { mLicensePlateState = licensePlateState; }

    private String mLicensePlateNumber = "";
    public String getLicensePlateNumber() { return mLicensePlateNumber; }
    public void setLicensePlateNumber(String licensePlateNumber) { mLicensePlateNumber = licensePlateNumber; }

    private String mVIN = "";
    public String getVIN() { return mVIN; }
    public void setVIN(String vIN) { mVIN = vIN; }

    private long mCountryId = 0;
    public long getCountryId() { return mCountryId; }
    public void setCountryId(long countryId) { mCountryId = countryId; }

    public Vehicle() {
        super();
    }

    @Override
    public Vehicle clone() {
        // The strings are shared with the source, which String's immutability makes harmless. A
        // field added to the class must also be copied here, or the clone will differ from its
        // source under equals.
        Vehicle v = new Vehicle();
        v.setMake(mMake);
        v.setModel(mModel);
        v.setColor(mColor);
        v.setYear(mYear);
        v.setLicensePlateState(mLicensePlateState);
        v.setLicensePlateNumber(mLicensePlateNumber);
        v.setVIN(mVIN);
        v.setCountryId(mCountryId);
        return v;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Vehicle))
            return false;
        Vehicle v = (Vehicle) obj;
        // Compares the primitives with == and the strings through Objects.equals, so two vehicles
        // with null makes match, while "Ford" and "ford" differ.
        return mYear == v.mYear && mCountryId == v.mCountryId &&
                Objects.equals(mMake, v.mMake) && Objects.equals(mModel, v.mModel) &&
                Objects.equals(mColor, v.mColor) && Objects.equals(mLicensePlateState, v.mLicensePlateState) &&
                Objects.equals(mLicensePlateNumber, v.mLicensePlateNumber) && Objects.equals(mVIN, v.mVIN);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mMake, mModel, mColor, mYear, mLicensePlateState, mLicensePlateNumber, mVIN, mCountryId);
    }
}
