package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One line of the resident's ledger (recent activity): a charge or a payment. A type of "Pay"
 * marks a payment.
 */
public class ResidentLedger implements Serializable {
    private static final long serialVersionUID = 1L;

    private Calendar mDate = null;
    public Calendar getDate() { return mDate; }
    public void setDate(Calendar date) { mDate = date; }

    private String mDescription = "";
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }

    private String mType = "";
    public String getType() { return mType; }
    public void setType(String type) { mType = type; }

    private double mAmount = 0;
    public double getAmount() { return mAmount; }
    public void setAmount(double amount) { mAmount = amount; }

    private double mChargeAmount = 0;
    public double getChargeAmount() { return mChargeAmount; }
    public void setChargeAmount(double chargeAmount) { mChargeAmount = chargeAmount; }

    private double mPaymentAmount = 0;
    public double getPaymentAmount() { return mPaymentAmount; }
    public void setPaymentAmount(double paymentAmount) { mPaymentAmount = paymentAmount; }

    private boolean mIsPendingActivity = false;
    public boolean isPendingActivity() { return mIsPendingActivity; }
    public void setIsPendingActivity(boolean isPendingActivity) { mIsPendingActivity = isPendingActivity; }

    public ResidentLedger() {
        super();
    }
}
