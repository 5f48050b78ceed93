/*
 * Holds one card payment's id, debit and online-banking flags, response strings, log and tracking
 * ids, fee, total and method name, each behind a plain getter and setter with no logic between
 * them.
 */
package com.evremex.systems.rentcafe.resident.classes;

/**
 * Unlike PaymentDetail, this class does not implement Serializable, so Java serialization of it,
 * or of any object that holds it, throws NotSerializableException.
 */
public class PaymentDetail3DS {

    private long mPpCardInfoId = 0l;
    public long getPpCardInfoId() { return mPpCardInfoId; }
    public void setPpCardInfoId(long figoId) { mPpCardInfoId = figoId; }

    private boolean mIsDebitCard = false;
    public boolean isDebitCard() { return mIsDebitCard; }
    public void setIsDebitCard(boolean isDebitCard) { mIsDebitCard = isDebitCard; }

    private boolean mIsOnlineBanking = false;
    public boolean isOnlineBanking() { return mIsOnlineBanking; }
    public void setIsOnlineBanking(boolean isOnlineBanking) { mIsOnlineBanking = isOnlineBanking; }

    /**
     * The response strings start as "", but their setters store null if given null.
     */
    private String mCmpiResponse = "";
    public String getCmpiResponse() { return mCmpiResponse; }
    public void setCmpiResponse(String cmpiResponse) { mCmpiResponse = cmpiResponse; }

    private String mPpResponse = "";
    public String getPpResponse() { return mPpResponse; }
    public void setPpResponse(String ppResponse) { mPpResponse = ppResponse; }

    private String mResPayLogId = "";
    public String getResPayLogId() { return mResPayLogId; }
    public void setResPayLogId(String resPayLogId) { mResPayLogId = resPayLogId; }

    private String mTrackingId = "";
    public String getTrackingId() { return mTrackingId; }
    public void setTrackingId(String trackingId) { mTrackingId = trackingId; }

    /**
     * The service fee and the total are stored separately, and the total is not worked out from
     * the fee here, so callers must keep the two consistent.
     */
    private double mServiceFee = 0d;
    public double getServiceFee() { return mServiceFee; }
    public void setServiceFee(double serviceFee) { mServiceFee = serviceFee; }

    private double mTotalPayAmount = 0d;
    public double getTotalPayAmount() { return mTotalPayAmount; }
    public void setTotalPayAmount(double totalPayAmount) { mTotalPayAmount = totalPayAmount; }

    private String mPaymentMethod = "";
    public String getPaymentMethod() { return mPaymentMethod; }
    public void setPaymentMethod(String paymentMethod) { mPaymentMethod = paymentMethod; }

}
