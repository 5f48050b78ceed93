package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.WalletPayInfo;

import java.util.List;

/**
 * The card fees and totals of an opened wallet checkout (GetWalletPayConfig). Parameters:
 * WalletPayType, ResPayLogId, TrackingId. Reply: ServiceFeeRequired, ServiceFeeDescription,
 * Fee{Visa,MC,Amex,Discover,Diners,Jcb,UnionPay}, PaymentAmount{...}, Total{...},
 * {Visa,MC,Amex,Discover,Jcb,UnionPay}Supported, each set on the WalletPayInfo of the same name.
 */
public class PaymentWalletPayConfigGetWs extends WebServiceUtil
{
    private WalletPayInfo mWalletPayInfo = new WalletPayInfo();

    public void getWalletPayConfig(Context context, WalletPayInfo walletPayInfo) throws Exception
    {
        mWalletPayInfo = walletPayInfo != null ? walletPayInfo : new WalletPayInfo();
        List<NameValuePair> parameters = request("GetWalletPayConfig");
        parameters.add(new NameValuePair("WalletPayType", mWalletPayInfo.getWalletPayType() != null ? mWalletPayInfo.getWalletPayType().name() : ""));
        parameters.add(new NameValuePair("ResPayLogId", mWalletPayInfo.getResPayLogId() != null ? mWalletPayInfo.getResPayLogId() : ""));
        parameters.add(new NameValuePair("TrackingId", mWalletPayInfo.getTrackingId() != null ? mWalletPayInfo.getTrackingId() : ""));
        send(context, parameters);
        if (getErrorMessage().isEmpty())
        {
            applyValues(mWalletPayInfo);
            mWalletPayInfo.setWalletPayConfigRetrieved(true);
        }
    }

    public WalletPayInfo getWalletPayInfo()
    {
        return mWalletPayInfo;
    }
}
