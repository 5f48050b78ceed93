/*
 * Fetches the processor page that completes a wallet checkout and, on success, stores it
 * URL-decoded on the given WalletPayInfo, where the receipt step reads it.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.WalletPayInfo;

import java.net.URLDecoder;
import java.util.List;

/**
 * The payment processor's page that completes a wallet checkout (GetWalletPayRedirect).
 * Parameters: ResPayLogId, TrackingId, PaymentToken. Reply: PpResponse (URL-encoded HTML).
 */
public class PaymentWalletPayRedirectWs extends WebServiceUtil
{
    /**
     * walletPayInfo must not be null: it is read for every parameter and written back after the
     * call.
     */
    public void getWalletPayRedirect(Context context, WalletPayInfo walletPayInfo) throws Exception
    {
        List<NameValuePair> parameters = request("GetWalletPayRedirect");
        parameters.add(new NameValuePair("ResPayLogId", walletPayInfo.getResPayLogId() != null ? walletPayInfo.getResPayLogId() : ""));
        parameters.add(new NameValuePair("TrackingId", walletPayInfo.getTrackingId() != null ? walletPayInfo.getTrackingId() : ""));
        parameters.add(new NameValuePair("PaymentToken", walletPayInfo.getPaymentToken() != null ? walletPayInfo.getPaymentToken() : ""));
        send(context, parameters);
        if (getErrorMessage().isEmpty())
            walletPayInfo.setPpResponse(getPpResponse());
    }

    public String getPpResponse()
    {
        try
        {
            // Decodes UTF-8 form encoding, so "%3Chtml%3E" becomes "<html>" and "+" a space; if
            // decoding throws, the raw text is returned.
            return URLDecoder.decode(getValue("PpResponse"), "UTF-8");
        }
        catch (Exception e)
        {
            return getValue("PpResponse");
        }
    }
}
