/*
 * Records a wallet checkout's outcome as the payment: the constructor fixes which checkout and
 * payment are reported, updateReceipt sends the payment's parameters with the checkout's ids and
 * the processor page stored earlier, and the getters read the receipt, state and autopay details
 * from that reply.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.classes.WalletPayInfo;

import java.util.List;

/**
 * Records the processor's result of a wallet checkout as the payment (UpdateWalletPayReceipt):
 * the payment's parameters plus ResPayLogId, TrackingId, PpResponse. Reply: PaymentReceiptId,
 * CustomNarrative, SoftDescription, IsInProgress, WasPaymentDeclined, HasAutopaySetup, RentDueDay.
 */
public class PaymentWalletPayUpdateReceiptWs extends WebServiceUtil
{
    private final WalletPayInfo mWalletPayInfo;
    private final PaymentDetail mPaymentDetail;

    public PaymentWalletPayUpdateReceiptWs(WalletPayInfo walletPayInfo, PaymentDetail paymentDetail)
    {
        // A null wallet info is replaced with an empty one, so updateReceipt sends the three
        // checkout fields as empty strings instead of failing on the getter calls.
        mWalletPayInfo = walletPayInfo != null ? walletPayInfo : new WalletPayInfo();
        mPaymentDetail = paymentDetail;
    }

    public void updateReceipt(Context context) throws Exception
    {
        List<NameValuePair> parameters = request("UpdateWalletPayReceipt");
        // The payment detail may be null, in which case its parameters are omitted.
        if (mPaymentDetail != null)
            addPaymentParameters(parameters, mPaymentDetail);
        parameters.add(new NameValuePair("ResPayLogId", mWalletPayInfo.getResPayLogId() != null ? mWalletPayInfo.getResPayLogId() : ""));
        parameters.add(new NameValuePair("TrackingId", mWalletPayInfo.getTrackingId() != null ? mWalletPayInfo.getTrackingId() : ""));
        parameters.add(new NameValuePair("PpResponse", mWalletPayInfo.getPpResponse() != null ? mWalletPayInfo.getPpResponse() : ""));
        send(context, parameters);
    }

    /**
     * Each getter reads the reply of the last updateReceipt call.
     */
    public String getPaymentReceiptId() { return getValue("PaymentReceiptId"); }
    public String getCustomNarrative() { return getNarrative("CustomNarrative"); }
    public String getSoftDescription() { return getNarrative("SoftDescription"); }
    public boolean isInProgress() { return getBoolean("IsInProgress"); }
    public boolean wasPaymentDeclined() { return getBoolean("WasPaymentDeclined"); }
    public boolean hasAutopaySetup() { return getBoolean("HasAutopaySetup"); }
    public int getRentDueDay() { return getInt("RentDueDay"); }
}
