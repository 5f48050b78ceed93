/*
 * Holds a variable autopay tied to one charge, identified by a charge id and a payment id, with a
 * whole-number percentage, a maximum amount, the account, the pay day, a date range and two
 * lease-date flags. All values are plain fields with getters and setters and no checks; a new
 * instance has zeros, an empty account string, null dates and false flags.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A variable autopay for one charge: a whole-number percentage of it up to a maximum.
 */
public class AutoPayVariableCharge implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both ids stay 0 until set, so 0 marks an id that was never given.
     */
    private long mChargeId = 0;
    public long getChargeId() { return mChargeId; }
    public void setChargeId(long chargeId) { mChargeId = chargeId; }

    private long mPaymentId = 0;
    public long getPaymentId() { return mPaymentId; }
    public void setPaymentId(long paymentId) { mPaymentId = paymentId; }

    /**
     * Being an int, the percentage cannot hold fractions; a caller holding a double must round or
     * cast before setting it, and a cast drops the fraction, so 12.9 becomes 12.
     */
    private int mPercentage = 0;
    public int getPercentage() { return mPercentage; }
    public void setPercentage(int percentage) { mPercentage = percentage; }

    private double mMaxAmount = 0;
    public double getMaxAmount() { return mMaxAmount; }
    public void setMaxAmount(double maxAmount) { mMaxAmount = maxAmount; }

    private String mSelectedAccountUnmasked = "";
    public String getSelectedAccountUnmasked() { return mSelectedAccountUnmasked; }
    public void setSelectedAccountUnmasked(String selectedAccountUnmasked) { mSelectedAccountUnmasked = selectedAccountUnmasked; }

    private int mPayOnDay = 0;
    public int getPayOnDay() { return mPayOnDay; }
    public void setPayOnDay(int payOnDay) { mPayOnDay = payOnDay; }

    /**
     * The getters return the stored Calendar objects, so edits on a returned date change this
     * autopay.
     */
    private Calendar mStartDate = null;
    public Calendar getStartDate() { return mStartDate; }
    public void setStartDate(Calendar startDate) { mStartDate = startDate; }

    private Calendar mEndDate = null;
    public Calendar getEndDate() { return mEndDate; }
    public void setEndDate(Calendar endDate) { mEndDate = endDate; }

    private boolean mHasSelectedLeaseStartDate = false;
    public boolean hasSelectedLeaseStartDate() { return mHasSelectedLeaseStartDate; }
    public void setHasSelectedLeaseStartDate(boolean hasSelectedLeaseStartDate) { mHasSelectedLeaseStartDate = hasSelectedLeaseStartDate; }

    private boolean mHasSelectedLeaseEndDate = false;
    public boolean hasSelectedLeaseEndDate() { return mHasSelectedLeaseEndDate; }
    public void setHasSelectedLeaseEndDate(boolean hasSelectedLeaseEndDate) { mHasSelectedLeaseEndDate = hasSelectedLeaseEndDate; }

    public AutoPayVariableCharge() {
        super();
    }
}
