/*
 * Makes a one-time payment from a PaymentDetail set beforehand and exposes the receipt and
 * follow-up flags of the reply.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.PaymentDetail;

import java.util.List;

/**
 * Makes a one-time payment (MakeOneTimePayment) with the parameters of addPaymentParameters.
 * Reply: PaymentReceiptId, SoftDescriptor, CustomNarrative, ReferenceId, IsInProgress,
 * HasAutopaySetup, IsUsingPaymentAgent, RentDueDay, TotalPaymentAmount and, for a third-party
 * processor, ThirdPartyPaymentResponse (its URL-encoded HTML page).
 */
public class PaymentMakeOneTimeWs extends WebServiceUtil
{
    /**
     * Held across calls, so makeOneTimePayment resends the same detail until setPaymentDetail
     * replaces it.
     */
    private PaymentDetail mPaymentDetail;

    public void setPaymentDetail(PaymentDetail paymentDetail)
    {
        mPaymentDetail = paymentDetail;
    }

    /**
     * setPaymentDetail has to be called first, because the stored detail is what
     * addPaymentParameters turns into request parameters.
     */
    public void makeOneTimePayment(Context context) throws Exception
    {
        List<NameValuePair> parameters = request("MakeOneTimePayment");
        addPaymentParameters(parameters, mPaymentDetail);
        send(context, parameters);
    }

    public String getPaymentReceiptId() { return getValue("PaymentReceiptId"); }
    public String getSoftDescriptor() { return getNarrative("SoftDescriptor"); }
    public String getCustomNarrative() { return getNarrative("CustomNarrative"); }
    public String getReferenceId() { return getValue("ReferenceId"); }
    public boolean isInProgress() { return getBoolean("IsInProgress"); }
    public boolean hasAutopaySetup() { return getBoolean("HasAutopaySetup"); }
    public boolean isUsingPaymentAgent() { return getBoolean("IsUsingPaymentAgent"); }
    public int getRentDueDay() { return getInt("RentDueDay"); }
    public double getTotalPaymentAmount() { return getDouble("TotalPaymentAmount"); }
    /**
     * Returned through getValue with no decoding here, unlike PaymentProcessorPageGetWs, which
     * URL-decodes its page HTML.
     */
    public String getThirdPartyPaymentResponse() { return getValue("ThirdPartyPaymentResponse"); }
}
