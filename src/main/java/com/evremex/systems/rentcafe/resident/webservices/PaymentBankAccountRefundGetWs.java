package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.BankAccountForRefund;

/**
 * The bank account deposit refunds are paid to (GetBankAccountForRefund). Reply:
 * BankAccountForRefund{AccountId, AccountHolderName, AccNumber}, absent when there is none.
 */
public class PaymentBankAccountRefundGetWs extends WebServiceUtil
{
    private BankAccountForRefund mBankAccountForRefund = null;

    public PaymentBankAccountRefundGetWs()
    {
        addItemType("BankAccountForRefund", BankAccountForRefund::new, account -> mBankAccountForRefund = account);
    }

    public void getBankAccountForRefund(Context context) throws Exception
    {
        mBankAccountForRefund = null;
        send(context, request("GetBankAccountForRefund"));
    }

    /** The account, or null when there is none. */
    public BankAccountForRefund getBankAccountForRefund()
    {
        return mBankAccountForRefund;
    }
}
