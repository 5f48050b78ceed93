package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import java.util.List;

/**
 * Chooses the card that deposit refunds go to (SetRefundSettings). Parameter: RefundAccountId
 * (0 clears it).
 */
public class PaymentRefundSettingsSetWs extends WebServiceUtil
{
    public void setRefundSettings(Context context, long refundAccountId) throws Exception
    {
        List<NameValuePair> parameters = request("SetRefundSettings");
        parameters.add(new NameValuePair("RefundAccountId", Long.toString(refundAccountId)));
        send(context, parameters);
    }
}
