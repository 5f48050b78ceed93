/*
 * Serializable charge record that also serves as a drop-down item. Plain getters and setters hold
 * the amounts, dates, ids and sequence weights, and two more fields track whether the resident
 * picked the charge and how much to pay. getDropDownText joins the notes with the unpaid amount,
 * formatted in the currency that Common reports for the given context. Nothing here recomputes one
 * amount from another.
 */
package com.evremex.systems.rentcafe.resident.classes;

import android.app.Activity;
import android.content.Context;

import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One open charge on the resident's ledger, as GetUnpaidCharges lists it, with the part of it
 * the resident chose to pay. The charge date starts as the creation time rather than null, because
 * the charge list is sorted by it.
 */
public class UnpaidCharge implements Serializable, IconActionDropDownItem {
    private static final long serialVersionUID = 1L;

    private long mChargeId = 0;
    public long getChargeId() { return mChargeId; }
    public void setChargeId(long chargeId) { mChargeId = chargeId; }

    private String mNotes = "";
    public String getNotes() { return mNotes; }
    public void setNotes(String notes) { mNotes = notes; }

    /**
     * Total, paid and unpaid amounts are stored separately. Setting one leaves the others as they
     * are, so a caller that changes the paid amount must also set the unpaid one.
     */
    private double mTotalAmount = 0;
    public double getTotalAmount() { return mTotalAmount; }
    public void setTotalAmount(double totalAmount) { mTotalAmount = totalAmount; }

    private double mPaidAmount = 0;
    public double getPaidAmount() { return mPaidAmount; }
    public void setPaidAmount(double paidAmount) { mPaidAmount = paidAmount; }

    private double mUnpaidAmount = 0;
    public double getUnpaidAmount() { return mUnpaidAmount; }
    public void setUnpaidAmount(double unpaidAmount) { mUnpaidAmount = unpaidAmount; }

    /**
     * Each instance gets its own Calendar from getInstance. getDate returns this field itself, so
     * changing the returned Calendar in place alters this charge's date.
     */
    private Calendar mDate = Calendar.getInstance();
    public Calendar getDate() { return mDate; }
    public void setDate(Calendar date) { mDate = date; }

    /**
     * Unlike mDate, the post date starts null.
     */
    private Calendar mPostDate = null;
    public Calendar getPostDate() { return mPostDate; }
    public void setPostDate(Calendar postDate) { mPostDate = postDate; }

    private int mSequence = 0;
    public int getSequence() { return mSequence; }
    public void setSequence(int sequence) { mSequence = sequence; }

    private long mCamChargeId = 0;
    public long getCamChargeId() { return mCamChargeId; }
    public void setCamChargeId(long camChargeId) { mCamChargeId = camChargeId; }

    private String mTypeId = "";
    public String getTypeId() { return mTypeId; }
    public void setTypeId(String typeId) { mTypeId = typeId; }

    private String mCashAccountId = "";
    public String getCashAccountId() { return mCashAccountId; }
    public void setCashAccountId(String cashAccountId) { mCashAccountId = cashAccountId; }

    private long mOregonChargeSequenceWeight = 0;
    public long getOregonChargeSequenceWeight() { return mOregonChargeSequenceWeight; }
    public void setOregonChargeSequenceWeight(long oregonChargeSequenceWeight) { mOregonChargeSequenceWeight = oregonChargeSequenceWeight; }

    private long mMarylandChargeSequenceWeight1 = 0;
    public long getMarylandChargeSequenceWeight1() { return mMarylandChargeSequenceWeight1; }
    public void setMarylandChargeSequenceWeight1(long marylandChargeSequenceWeight1) { mMarylandChargeSequenceWeight1 = marylandChargeSequenceWeight1; }

    private long mMarylandChargeSequenceWeight2 = 0;
    public long getMarylandChargeSequenceWeight2() { return mMarylandChargeSequenceWeight2; }
    public void setMarylandChargeSequenceWeight2(long marylandChargeSequenceWeight2) { mMarylandChargeSequenceWeight2 = marylandChargeSequenceWeight2; }

    /**
     * The selection flag and mAmountToPay are set independently. Nothing clears the amount when
     * the charge is deselected or caps it at the unpaid amount.
     */
    private boolean mIsSelectedToPay = false;
    public boolean isSelectedToPay() { return mIsSelectedToPay; }
    public void setSelectedToPay(boolean isSelectedToPay) { mIsSelectedToPay = isSelectedToPay; }

    private double mAmountToPay = 0;
    public double getAmountToPay() { return mAmountToPay; }
    public void setAmountToPay(double amountToPay) { mAmountToPay = amountToPay; }

    public UnpaidCharge() {
        super();
    }

    @Override
    public String getDropDownText(Context context) {
        // Passes null for the Activity when the context is not an Activity, such as an application
        // context, and leaves it to Common.getCurrencyCode to handle that null. With notes "Rent"
        // and an unpaid amount of 1250.5, the text is "Rent " followed by 1250.5 in the
        // formatter's currency style.
        return mNotes + " " + Formatter.getCurrencyFormatter(Common.getCurrencyCode(context instanceof Activity ? (Activity) context : null)).format(mUnpaidAmount);
    }
}
