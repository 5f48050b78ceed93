package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.net.URLDecoder;
import java.util.List;

/**
 * The payment processor's page for entering or editing a card or bank account
 * (GetPaymentProcessorPage). Parameters: CardId, PaymentType, AchDataId (0 for a new one). Reply:
 * PaymentProcessorPageHtml (URL-encoded HTML).
 */
public class PaymentProcessorPageGetWs extends WebServiceUtil
{
    public void paymentProcessorPageGet(Context context, long cardId, Common.PaymentType paymentType, long achDataId) throws Exception
    {
        List<NameValuePair> parameters = request("GetPaymentProcessorPage");
        parameters.add(new NameValuePair("CardId", Long.toString(cardId)));
        parameters.add(new NameValuePair("PaymentType", paymentType != null ? paymentType.name() : ""));
        parameters.add(new NameValuePair("AchDataId", Long.toString(achDataId)));
        send(context, parameters);
    }

    public String getPaymentProcessorPageHtml()
    {
        try
        {
            return URLDecoder.decode(getValue("PaymentProcessorPageHtml"), "UTF-8");
        }
        catch (Exception e)
        {
            return getValue("PaymentProcessorPageHtml");
        }
    }
}
