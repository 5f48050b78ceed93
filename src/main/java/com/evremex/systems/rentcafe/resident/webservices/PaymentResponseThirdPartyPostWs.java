/*
 * Posts a third-party payment result in two steps: the setters store the payment and the
 * processor's result, then setThirdPartyResponse builds one request from whichever of them were
 * set and sends it, after which the getters read the receipt fields from the reply.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.classes.PaymentResponseThirdParty;

import java.util.List;

/**
 * Posts a third-party processor's result for a payment (SetThirdPartyPaymentResponse): the
 * payment's parameters plus LogId, Provider, TransId, TranStatus, CartId, FeeAmt, TotAmt.
 * Reply: ReceiptId, SoftDescriptor, CustomNarrative.
 */
public class PaymentResponseThirdPartyPostWs extends WebServiceUtil
{
    private PaymentDetail mPaymentDetail;
    private PaymentResponseThirdParty mResponse;

    public void setPaymentDetail(PaymentDetail paymentDetail)
    {
        mPaymentDetail = paymentDetail;
    }

    public void setThirdPartyPaymentResponse(PaymentResponseThirdParty response)
    {
        mResponse = response;
    }

    public void setThirdPartyResponse(Context context) throws Exception
    {
        List<NameValuePair> parameters = request("SetThirdPartyPaymentResponse");
        // Without a payment detail, the payment's parameters are left out entirely rather than
        // sent empty.
        if (mPaymentDetail != null)
            addPaymentParameters(parameters, mPaymentDetail);
        // All seven processor fields are sent only when a result was set; a null field within it
        // goes as an empty string through text.
        if (mResponse != null)
        {
            parameters.add(new NameValuePair("LogId", text(mResponse.getLogId())));
            parameters.add(new NameValuePair("Provider", text(mResponse.getProvider())));
            parameters.add(new NameValuePair("TransId", text(mResponse.getTransId())));
            parameters.add(new NameValuePair("TranStatus", text(mResponse.getTranStatus())));
            parameters.add(new NameValuePair("CartId", text(mResponse.getCartId())));
            parameters.add(new NameValuePair("FeeAmt", text(mResponse.getFeeAmt())));
            parameters.add(new NameValuePair("TotAmt", text(mResponse.getTotAmt())));
        }
        send(context, parameters);
    }

    private static String text(String value)
    {
        return value != null ? value : "";
    }

    /**
     * Read from the reply of the last setThirdPartyResponse call.
     */
    public String getReceiptId() { return getValue("ReceiptId"); }
    public String getSoftDescriptor() { return getNarrative("SoftDescriptor"); }
    public String getCustomNarrative() { return getNarrative("CustomNarrative"); }
}
