package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.ResidentLedger;

import java.util.ArrayList;

/**
 * The resident's ledger together with the payments not posted yet (GetRecentPendingActivity).
 * Reply: Ledger{Date, Description, Type, Amount, ChargeAmount, PaymentAmount,
 * IsPendingActivity}*, CustomNarrative.
 */
public class PaymentRecentPendingActivityGetWs extends WebServiceUtil
{
    private final ArrayList<ResidentLedger> mResidentLedgers = new ArrayList<>();

    public PaymentRecentPendingActivityGetWs()
    {
        addItemType("Ledger", ResidentLedger::new, mResidentLedgers::add);
    }

    public void getRecentPendingActivity(Context context) throws Exception
    {
        mResidentLedgers.clear();
        send(context, request("GetRecentPendingActivity"));
    }

    public ArrayList<ResidentLedger> getResidentLedgers() { return mResidentLedgers; }
    public String getCustomNarrative() { return getNarrative("CustomNarrative"); }
}
