/*
 * Sends GetRefundSettings once, after which the three typed getters read their values from that
 * reply.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

/**
 * The resident's deposit-refund settings (GetRefundSettings). Reply: IsRefundSupported,
 * ServiceFee, RefundAccountId (0 = none).
 */
public class PaymentRefundSettingsGetWs extends WebServiceUtil
{
    public void getRefundSettings(Context context) throws Exception
    {
        send(context, request("GetRefundSettings"));
    }

    public boolean isRefundSupported() { return getBoolean("IsRefundSupported"); }
    public double getServiceFee() { return getDouble("ServiceFee"); }
    public long getRefundAccountId() { return getLong("RefundAccountId"); }
}
