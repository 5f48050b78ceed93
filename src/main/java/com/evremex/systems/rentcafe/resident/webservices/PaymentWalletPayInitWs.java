package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.classes.WalletPayInfo;

import java.util.List;

/**
 * Opens a wallet checkout for a payment (InitWalletPay): the payment's parameters plus
 * WalletPayType. Reply: AuthenticationToken, PaymentToken, ResPayLogId, TrackingId, each set on
 * the WalletPayInfo of the same name.
 */
public class PaymentWalletPayInitWs extends WebServiceUtil
{
    private WalletPayInfo mWalletPayInfo = new WalletPayInfo();

    public void initWalletPay(Context context, PaymentDetail paymentDetail, WalletPayInfo walletPayInfo) throws Exception
    {
        mWalletPayInfo = walletPayInfo != null ? walletPayInfo : new WalletPayInfo();
        List<NameValuePair> parameters = request("InitWalletPay");
        addPaymentParameters(parameters, paymentDetail);
        parameters.add(new NameValuePair("WalletPayType", mWalletPayInfo.getWalletPayType() != null ? mWalletPayInfo.getWalletPayType().name() : ""));
        send(context, parameters);
        if (getErrorMessage().isEmpty() && !getValue("ResPayLogId").isEmpty())
        {
            applyValues(mWalletPayInfo);
            mWalletPayInfo.setWalletPayInitCompleted(true);
        }
    }

    public WalletPayInfo getWalletPayInfo()
    {
        return mWalletPayInfo;
    }
}
