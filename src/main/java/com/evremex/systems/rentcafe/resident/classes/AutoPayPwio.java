/*
 * Holds one pay-what-I-owe autopay as settable fields: the percentage and maximum amount, the
 * roommate list, the account, the pay day, the date range and two lease-date flags. It only stores
 * values; nothing here combines the percentage with the maximum or checks either. A new instance
 * has zeros, an empty account string, null dates, false flags and an empty roommate list.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A pay-what-I-owe autopay: a percentage of the balance up to a maximum, optionally split with
 * roommates.
 */
public class AutoPayPwio implements Serializable {
    private static final long serialVersionUID = 1L;

    private double mMaxAmount = 0;
    public double getMaxAmount() { return mMaxAmount; }
    public void setMaxAmount(double maxAmount) { mMaxAmount = maxAmount; }

    /**
     * The percentage is a double here, unlike the int percentage of the variable-charge autopay,
     * so fractional values pass through unchanged.
     */
    private double mPercentage = 0;
    public double getPercentage() { return mPercentage; }
    public void setPercentage(double percentage) { mPercentage = percentage; }

    /**
     * The list starts empty so callers can add roommates at once; the setter stores the list
     * given, so passing null makes the getter return null.
     */
    private List<Roommate> mRoommates = new ArrayList<Roommate>();
    public List<Roommate> getRoommates() { return mRoommates; }
    public void setRoommates(List<Roommate> roommates) { mRoommates = roommates; }

    private String mSelectedAccountUnmasked = "";
    public String getSelectedAccountUnmasked() { return mSelectedAccountUnmasked; }
    public void setSelectedAccountUnmasked(String selectedAccountUnmasked) { mSelectedAccountUnmasked = selectedAccountUnmasked; }

    private int mPayOnDay = 0;
    public int getPayOnDay() { return mPayOnDay; }
    public void setPayOnDay(int payOnDay) { mPayOnDay = payOnDay; }

    private Calendar mStartDate = null;
    public Calendar getStartDate() { return mStartDate; }
    public void setStartDate(Calendar startDate) { mStartDate = startDate; }

    /**
     * Like the start date, this stays null until set, and the getter hands out the stored object
     * rather than a copy.
     */
    private Calendar mEndDate = null;
    public Calendar getEndDate() { return mEndDate; }
    public void setEndDate(Calendar endDate) { mEndDate = endDate; }

    private boolean mHasSelectedLeaseStartDate = false;
    public boolean hasSelectedLeaseStartDate() { return mHasSelectedLeaseStartDate; }
    public void setHasSelectedLeaseStartDate(boolean hasSelectedLeaseStartDate) { mHasSelectedLeaseStartDate = hasSelectedLeaseStartDate; }

    private boolean mHasSelectedLeaseEndDate = false;
    public boolean hasSelectedLeaseEndDate() { return mHasSelectedLeaseEndDate; }
    public void setHasSelectedLeaseEndDate(boolean hasSelectedLeaseEndDate) { mHasSelectedLeaseEndDate = hasSelectedLeaseEndDate; }

    public AutoPayPwio() {
        super();
    }
}
