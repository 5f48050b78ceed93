/*
 * Sends the pay-by-text PIN and account description together in one request.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import java.util.List;

/**
 * Saves the pay-by-text PIN and account (SetTextToPaySettings). Parameters: Pin, AccountDesc.
 */
public class PaymentTextToPaySettingsSetWs extends WebServiceUtil
{
    public void setTextToPaySettings(Context context, String pin, String accountDescription) throws Exception
    {
        List<NameValuePair> parameters = request("SetTextToPaySettings");
        // Null inputs are sent as empty strings, so both parameters are always present.
        parameters.add(new NameValuePair("Pin", pin != null ? pin : ""));
        parameters.add(new NameValuePair("AccountDesc", accountDescription != null ? accountDescription : ""));
        send(context, parameters);
    }
}
