/*
 * Reads pay-by-text settings: getTextToPaySettings sends the request, and the getters read the
 * default account and the PIN from its reply.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.utils.Common;

/**
 * The resident's pay-by-text settings (GetTextToPaySettings). Reply: DefaultPaymentAccountId,
 * DefaultPaymentAccountType (Common.PaymentType name), Pin.
 */
public class PaymentTextToPaySettingsGetWs extends WebServiceUtil
{
    public void getTextToPaySettings(Context context) throws Exception
    {
        send(context, request("GetTextToPaySettings"));
    }

    public long getDefaultPaymentAccountId() { return getLong("DefaultPaymentAccountId"); }
    public String getPin() { return getValue("Pin"); }

    /**
     * Compares the reply's text with each PaymentType name, ignoring case, so "none" or "NONE"
     * gives NONE; a missing or unknown name also falls back to NONE.
     */
    public Common.PaymentType getDefaultPaymentAccountType()
    {
        for (Common.PaymentType type : Common.PaymentType.values())
        {
            if (type.name().equalsIgnoreCase(getValue("DefaultPaymentAccountType")))
                return type;
        }
        return Common.PaymentType.NONE;
    }
}
