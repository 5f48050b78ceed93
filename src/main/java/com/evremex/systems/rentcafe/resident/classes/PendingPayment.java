package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A payment that is made but not yet posted to the ledger.
 */
public class PendingPayment implements Serializable {
    private static final long serialVersionUID = 1L;

    private Calendar mPaymentDate = null;
    public Calendar getPaymentDate() { return mPaymentDate; }
    public void setPaymentDate(Calendar paymentDate) { mPaymentDate = paymentDate; }

    private String mNotes = "";
    public String getNotes() { return mNotes; }
    public void setNotes(String notes) { mNotes = notes; }

    private double mAmount = 0;
    public double getAmount() { return mAmount; }
    public void setAmount(double amount) { mAmount = amount; }

    public PendingPayment() {
        super();
    }
}
