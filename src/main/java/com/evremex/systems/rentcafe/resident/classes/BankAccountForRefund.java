/*
 * Holds the refund account's id, holder name and number as plain fields, starting at 0 and "".
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * The bank account a resident registered to receive refunds.
 */
public class BankAccountForRefund implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The id is a long here, whereas BankAccount keeps its id as an int.
     */
    private long mAccountId = 0;
    public long getAccountId() { return mAccountId; }
    public void setAccountId(long accountId) { mAccountId = accountId; }

    private String mAccountHolderName = "";
    public String getAccountHolderName() { return mAccountHolderName; }
    public void setAccountHolderName(String accountHolderName) { mAccountHolderName = accountHolderName; }

    private String mAccNumber = "";
    public String getAccNumber() { return mAccNumber; }
    public void setAccNumber(String accNumber) { mAccNumber = accNumber; }

    public BankAccountForRefund() {
        super();
    }
}
