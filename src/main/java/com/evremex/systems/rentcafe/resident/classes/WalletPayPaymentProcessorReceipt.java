/*
 * Holds the fields of one wallet payment transaction result as a serializable bean, with a getter
 * and setter pair for each; the strings start empty and the amount starts at zero until set.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * One transaction record in a wallet payment processor's reply.
 */
public class WalletPayPaymentProcessorReceipt implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Strings start as empty, not null, so getters give "" for fields the reply never set; the
     * setters store whatever they are given, null included.
     */
    private String mTransactionId = "";
    public String getTransactionId() { return mTransactionId; }
    public void setTransactionId(String transactionId) { mTransactionId = transactionId; }

    private String mStatus = "";
    public String getStatus() { return mStatus; }
    public void setStatus(String status) { mStatus = status; }

    private String mMessage = "";
    public String getMessage() { return mMessage; }
    public void setMessage(String message) { mMessage = message; }

    private String mCardType = "";
    public String getCardType() { return mCardType; }
    public void setCardType(String cardType) { mCardType = cardType; }

    private double mAmount = 0;
    public double getAmount() { return mAmount; }
    public void setAmount(double amount) { mAmount = amount; }

    public WalletPayPaymentProcessorReceipt() {
        super();
    }
}
