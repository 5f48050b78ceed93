/*
 * Stores one fixed-amount autopay as plain fields that the screens fill through setters and read
 * back through getters; nothing here validates or computes. The id and amount start at 0, the
 * account string at "", both dates at null and both lease flags at false, so a new instance means
 * nothing has been chosen yet.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A fixed-amount autopay: the account, the day of month, the period and the amount. The end date
 * may be null for an open-ended autopay.
 */
public class AutoPayFixedCharge implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The id stays 0 until a caller sets it, so 0 is the value before any id is assigned.
     */
    private long mId = 0;
    public long getId() { return mId; }
    public void setId(long id) { mId = id; }

    private double mAmount = 0;
    public double getAmount() { return mAmount; }
    public void setAmount(double amount) { mAmount = amount; }

    private String mSelectedAccountUnmasked = "";
    public String getSelectedAccountUnmasked() { return mSelectedAccountUnmasked; }
    public void setSelectedAccountUnmasked(String selectedAccountUnmasked) { mSelectedAccountUnmasked = selectedAccountUnmasked; }

    /**
     * The day is stored as given with no range check, so any limit on the day of month must be
     * kept by the caller.
     */
    private int mPayOnDay = 0;
    public int getPayOnDay() { return mPayOnDay; }
    public void setPayOnDay(int payOnDay) { mPayOnDay = payOnDay; }

    /**
     * The getter returns the stored Calendar itself, so changing the returned object changes this
     * autopay's start date too.
     */
    private Calendar mStartDate = null;
    public Calendar getStartDate() { return mStartDate; }
    public void setStartDate(Calendar startDate) { mStartDate = startDate; }

    private Calendar mEndDate = null;
    public Calendar getEndDate() { return mEndDate; }
    public void setEndDate(Calendar endDate) { mEndDate = endDate; }

    /**
     * The lease flags are separate from the dates and start false; setting a date does not change
     * them.
     */
    private boolean mHasSelectedLeaseStartDate = false;
    public boolean hasSelectedLeaseStartDate() { return mHasSelectedLeaseStartDate; }
    public void setHasSelectedLeaseStartDate(boolean hasSelectedLeaseStartDate) { mHasSelectedLeaseStartDate = hasSelectedLeaseStartDate; }

    private boolean mHasSelectedLeaseEndDate = false;
    public boolean hasSelectedLeaseEndDate() { return mHasSelectedLeaseEndDate; }
    public void setHasSelectedLeaseEndDate(boolean hasSelectedLeaseEndDate) { mHasSelectedLeaseEndDate = hasSelectedLeaseEndDate; }

    public AutoPayFixedCharge() {
        super();
    }
}
