package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import java.util.List;

/**
 * Hands the processor page's result for a bank account to the server, which saves the account
 * (PostPaymentProcessorResponseAch). Parameters: Response, AutopaySetupId (0 = none).
 */
public class PaymentProcessorPostResponseAchWs extends WebServiceUtil
{
    public void postPaymentProcessorResponse(Context context, String response, long autopaySetupId) throws Exception
    {
        List<NameValuePair> parameters = request("PostPaymentProcessorResponseAch");
        parameters.add(new NameValuePair("Response", response != null ? response : ""));
        parameters.add(new NameValuePair("AutopaySetupId", Long.toString(autopaySetupId)));
        send(context, parameters);
    }
}
