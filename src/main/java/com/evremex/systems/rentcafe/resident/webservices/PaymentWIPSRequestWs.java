package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

/**
 * Requests a walk-in payment number for the resident (RequestWIPS).
 */
public class PaymentWIPSRequestWs extends WebServiceUtil
{
    public void requestWIPS(Context context) throws Exception
    {
        send(context, request("RequestWIPS"));
    }
}
