/*
 * Finishes a 3-D Secure payment after the challenge by resending the payment parameters with the
 * 3DS ids from the init step, then exposes the receipt fields of the reply.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.classes.PaymentDetail3DS;

import java.util.List;

/**
 * Completes a 3-D Secure payment after the challenge (Update3DSPaymentReceipt): the payment's
 * parameters plus ResPayLogId, TrackingId, PpResponse. Reply: PaymentReceiptId, SoftDescription,
 * CustomNarrative, IsInProgress, ServiceFee.
 */
public class Payment3DSUpdateReceiptWs extends WebServiceUtil
{
    public void updateReceipt(Context context, PaymentDetail paymentDetail, PaymentDetail3DS paymentDetail3DS) throws Exception
    {
        List<NameValuePair> parameters = request("Update3DSPaymentReceipt");
        addPaymentParameters(parameters, paymentDetail);
        // With no 3DS detail the three ids are left out of the request entirely, while a detail
        // whose id is null sends that id as an empty string.
        if (paymentDetail3DS != null)
        {
            parameters.add(new NameValuePair("ResPayLogId", paymentDetail3DS.getResPayLogId() != null ? paymentDetail3DS.getResPayLogId() : ""));
            parameters.add(new NameValuePair("TrackingId", paymentDetail3DS.getTrackingId() != null ? paymentDetail3DS.getTrackingId() : ""));
            parameters.add(new NameValuePair("PpResponse", paymentDetail3DS.getPpResponse() != null ? paymentDetail3DS.getPpResponse() : ""));
        }
        send(context, parameters);
    }

    /**
     * These getters read the last parsed reply: the receipt id, flag and fee through getValue,
     * getBoolean and getDouble, and the two texts through getNarrative.
     */
    public String getPaymentReceiptId() { return getValue("PaymentReceiptId"); }
    public String getSoftDescription() { return getNarrative("SoftDescription"); }
    public String getCustomNarrative() { return getNarrative("CustomNarrative"); }
    public boolean isInProgress() { return getBoolean("IsInProgress"); }
    public double getServiceFee() { return getDouble("ServiceFee"); }
}
