/*
 * Asks the server which card brands the property accepts and exposes the answer as fourteen
 * getters, one for each of seven brands as credit and as debit card, each reading a flag from the
 * reply of the last getSupportedCardTypes call.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

/**
 * Which card brands the property accepts, as credit and as debit card (GetSupportedCardTypes).
 * Reply: Is{Visa,MasterCard,Amex,Discover,Diner,Jcb,UnionPay}{Credit,Debit}Supported.
 */
public class PaymentSupportedCardTypesGetWs extends WebServiceUtil
{
    /**
     * The getters reflect the server only after this call has run.
     */
    public void getSupportedCardTypes(Context context) throws Exception
    {
        send(context, request("GetSupportedCardTypes"));
    }

    /**
     * Credit and debit are separate flags, so a brand can be accepted as one kind of card and not
     * the other.
     */
    public boolean isVisaCreditSupported() { return getBoolean("IsVisaCreditSupported"); }
    public boolean isVisaDebitSupported() { return getBoolean("IsVisaDebitSupported"); }
    public boolean isMasterCardCreditSupported() { return getBoolean("IsMasterCardCreditSupported"); }
    public boolean isMasterCardDebitSupported() { return getBoolean("IsMasterCardDebitSupported"); }
    public boolean isAmexCreditSupported() { return getBoolean("IsAmexCreditSupported"); }
    public boolean isAmexDebitSupported() { return getBoolean("IsAmexDebitSupported"); }
    public boolean isDiscoverCreditSupported() { return getBoolean("IsDiscoverCreditSupported"); }
    public boolean isDiscoverDebitSupported() { return getBoolean("IsDiscoverDebitSupported"); }
    public boolean isDinerCreditSupported() { return getBoolean("IsDinerCreditSupported"); }
    public boolean isDinerDebitSupported() { return getBoolean("IsDinerDebitSupported"); }
    public boolean isJcbCreditSupported() { return getBoolean("IsJcbCreditSupported"); }
    public boolean isJcbDebitSupported() { return getBoolean("IsJcbDebitSupported"); }
    public boolean isUnionPayCreditSupported() { return getBoolean("IsUnionPayCreditSupported"); }
    public boolean isUnionPayDebitSupported() { return getBoolean("IsUnionPayDebitSupported"); }
}
