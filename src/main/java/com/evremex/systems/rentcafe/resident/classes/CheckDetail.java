/*
 * Holds one check deposit entry as plain fields: the id and the check and control numbers, the
 * received date as display text, the amount, and processed and deleted flags with a deletion
 * reason. A new entry has a zero id and amount, empty strings and both flags false.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * One scanned check deposit as the deposit summary lists it.
 */
public class CheckDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private long mCheckId = 0;
    public long getCheckId() { return mCheckId; }
    public void setCheckId(long checkId) { mCheckId = checkId; }

    private String mCheckNo = "";
    public String getCheckNo() { return mCheckNo; }
    public void setCheckNo(String checkNo) { mCheckNo = checkNo; }

    /**
     * The received date is kept as a String, not a Calendar, so it cannot be compared as a date
     * without parsing.
     */
    private String mDateReceived = "";
    public String getDateReceived() { return mDateReceived; }
    public void setDateReceived(String dateReceived) { mDateReceived = dateReceived; }

    private double mDepositAmount = 0;
    public double getDepositAmount() { return mDepositAmount; }
    public void setDepositAmount(double depositAmount) { mDepositAmount = depositAmount; }

    private String mCtrlNo = "";
    public String getCtrlNo() { return mCtrlNo; }
    public void setCtrlNo(String ctrlNo) { mCtrlNo = ctrlNo; }

    private boolean mIsProcessed = false;
    public boolean getIsProcessed() { return mIsProcessed; }
    public void setIsProcessed(boolean isProcessed) { mIsProcessed = isProcessed; }

    /**
     * The deleted flag and its reason are set separately; the reason stays "" unless set.
     */
    private boolean mIsDeleted = false;
    public boolean getIsDeleted() { return mIsDeleted; }
    public void setIsDeleted(boolean isDeleted) { mIsDeleted = isDeleted; }

    private String mDeletedReason = "";
    public String getDeletedReason() { return mDeletedReason; }
    public void setDeletedReason(String deletedReason) { mDeletedReason = deletedReason; }

    public CheckDetail() {
        super();
    }
}
