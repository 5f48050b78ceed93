/*
 * Starts a 3-D Secure card payment by sending the common payment parameters plus the card's 3DS
 * fields. On a reply without error, it copies the challenge data, ids and amounts into the
 * PaymentDetail3DS it was given, and get3DSPaymentDetail returns that same object. Its
 * ResPayLogId, TrackingId and PpResponse are what Payment3DSUpdateReceiptWs sends to finish the
 * payment.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.classes.PaymentDetail3DS;

import java.util.List;
import java.util.Locale;

/**
 * Starts a 3-D Secure card payment (Init3DSPayment): the payment's parameters plus PPCardInfoId,
 * IsDebitCard, IsOnlineBanking, PaymentMethod. Reply: CmpiResponse (the issuer's challenge
 * page), PpResponse, ResPayLogId, TrackingId, ServiceFee, TotalPayAmount.
 */
public class Payment3DSInitWs extends WebServiceUtil
{
    /**
     * Starts non-null and is only ever replaced by a non-null object, so the getter never returns
     * null.
     */
    private PaymentDetail3DS mPaymentDetail3DS = new PaymentDetail3DS();

    public void init3DSPayment(Context context, PaymentDetail paymentDetail, PaymentDetail3DS paymentDetail3DS) throws Exception
    {
        // The caller's object is kept and filled in place, so the caller's own reference also sees
        // the reply values; a null argument gets a fresh object with default fields.
        mPaymentDetail3DS = paymentDetail3DS != null ? paymentDetail3DS : new PaymentDetail3DS();
        List<NameValuePair> parameters = request("Init3DSPayment");
        addPaymentParameters(parameters, paymentDetail);
        parameters.add(new NameValuePair("PPCardInfoId", Long.toString(mPaymentDetail3DS.getPpCardInfoId())));
        parameters.add(new NameValuePair("IsDebitCard", mPaymentDetail3DS.isDebitCard() ? "1" : "0"));
        parameters.add(new NameValuePair("IsOnlineBanking", mPaymentDetail3DS.isOnlineBanking() ? "1" : "0"));
        parameters.add(new NameValuePair("PaymentMethod", mPaymentDetail3DS.getPaymentMethod() != null ? mPaymentDetail3DS.getPaymentMethod() : ""));
        send(context, parameters);
        // On an error reply the six reply fields keep whatever values the object held before the
        // call.
        if (getErrorMessage().isEmpty())
        {
            mPaymentDetail3DS.setCmpiResponse(getValue("CmpiResponse"));
            mPaymentDetail3DS.setPpResponse(getValue("PpResponse"));
            mPaymentDetail3DS.setResPayLogId(getValue("ResPayLogId"));
            mPaymentDetail3DS.setTrackingId(getValue("TrackingId"));
            mPaymentDetail3DS.setServiceFee(getDouble("ServiceFee"));
            mPaymentDetail3DS.setTotalPayAmount(getDouble("TotalPayAmount"));
        }
    }

    public PaymentDetail3DS get3DSPaymentDetail()
    {
        return mPaymentDetail3DS;
    }
}
