package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import java.util.List;

/**
 * Hands the processor page's result for a card to the server, which saves the card
 * (PostPaymentProcessorResponse). Parameters: Response, IsNewCard.
 */
public class PaymentProcessorPostResponseWs extends WebServiceUtil
{
    public void postPaymentProcessorResponse(Context context, String response, boolean isNewCard) throws Exception
    {
        List<NameValuePair> parameters = request("PostPaymentProcessorResponse");
        parameters.add(new NameValuePair("Response", response != null ? response : ""));
        parameters.add(new NameValuePair("IsNewCard", isNewCard ? "1" : "0"));
        send(context, parameters);
    }
}
