package com.evremex.systems.rentcafe.resident.classes;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.Serializable;

/**
 * A pseudo payment account standing for one third-party processor (WorldPay, PayPal, SagePay,
 * CCAvenue, iDEAL, UAEPGS, MPGS) or for one online-banking redirect bank. The resident has no
 * stored account there, so the "account number" is the processor's label and the holder name is
 * the processor type, which the payment screens send as the payment account type. The labels
 * CCAv, iDEAL|Wero1 and MPGS are the ones the payment screen shows without a masked suffix.
 * The id is negative, so it never matches a real account id, and stays the same for the same
 * processor and sort value, so a preferred-account choice survives a reload.
 */
public class ThirdPartyPaymentAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long mAccountId;
    private final String mAccountHolderName;
    private final String mAccountNumber;
    private final Common.PaymentThirdPartyType mAccountType;
    private final int mSort;

    public ThirdPartyPaymentAccount(Context context, Common.PaymentThirdPartyType type) {
        this(context, type, "", 0);
    }

    /**
     * @param bankName the redirect bank's name for online banking; "" for none
     * @param sort     the order among the entries of the same processor
     */
    public ThirdPartyPaymentAccount(Context context, Common.PaymentThirdPartyType type, String bankName, int sort) {
        mAccountType = type;
        mSort = sort;
        mAccountHolderName = type.name();
        mAccountId = -((type.ordinal() + 1) * 1000L + sort);

        switch (type) {
            case CCAvenue:
                mAccountNumber = "CCAv";
                break;
            case Ideal:
                mAccountNumber = "iDEAL|Wero1";
                break;
            case YPP_OB:
                mAccountNumber = bankName != null && bankName.length() > 0 ? bankName : "Online Banking";
                break;
            default:
                mAccountNumber = type.name();
                break;
        }
    }

    public long getAccountId() { return mAccountId; }
    public String getAccountHolderName() { return mAccountHolderName; }
    public String getAccountNumber() { return mAccountNumber; }
    public Common.PaymentThirdPartyType getAccountType() { return mAccountType; }
    public int getSort() { return mSort; }
}
