package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * One month of an autopay schedule preview. The date is display text and starts as "" rather
 * than null, because the schedule is sorted by it.
 */
public class AutoPayMonthlyCharge implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mDate = "";
    public String getDate() { return mDate; }
    public void setDate(String date) { mDate = date; }

    private String mNotes = "";
    public String getNotes() { return mNotes; }
    public void setNotes(String notes) { mNotes = notes; }

    private double mAmount = 0;
    public double getAmount() { return mAmount; }
    public void setAmount(double amount) { mAmount = amount; }

    private boolean mIsPosted = false;
    public boolean isPosted() { return mIsPosted; }
    public void setIsPosted(boolean isPosted) { mIsPosted = isPosted; }

    public AutoPayMonthlyCharge() {
        super();
    }
}
