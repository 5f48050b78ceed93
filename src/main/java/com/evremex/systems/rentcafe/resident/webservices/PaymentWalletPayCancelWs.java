/*
 * Cancels a wallet checkout by sending the payment's parameters and the checkout's ids, and marks
 * the given WalletPayInfo cancelled only when the reply reports no error.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.classes.WalletPayInfo;

import java.util.List;

/**
 * Cancels an opened wallet checkout (CancelWalletPay): the payment's parameters plus ResPayLogId,
 * TrackingId.
 */
public class PaymentWalletPayCancelWs extends WebServiceUtil
{
    public void cancelWalletPay(Context context, PaymentDetail paymentDetail, WalletPayInfo walletPayInfo) throws Exception
    {
        List<NameValuePair> parameters = request("CancelWalletPay");
        // A null payment detail or wallet info leaves its parameters out instead of sending empty
        // ones.
        if (paymentDetail != null)
            addPaymentParameters(parameters, paymentDetail);
        if (walletPayInfo != null)
        {
            parameters.add(new NameValuePair("ResPayLogId", walletPayInfo.getResPayLogId() != null ? walletPayInfo.getResPayLogId() : ""));
            parameters.add(new NameValuePair("TrackingId", walletPayInfo.getTrackingId() != null ? walletPayInfo.getTrackingId() : ""));
        }
        send(context, parameters);
        // An empty error message is taken as success; on error the cancelled flag is left as it
        // was.
        if (getErrorMessage().isEmpty() && walletPayInfo != null)
            walletPayInfo.setWalletPayCancelled(true);
    }
}
