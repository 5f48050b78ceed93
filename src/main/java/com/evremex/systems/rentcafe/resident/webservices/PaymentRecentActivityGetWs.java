/*
 * Loads the resident's ledger: the constructor maps each Ledger element of the reply to a
 * ResidentLedger in a kept list, and getRecentActivity empties and refills that list.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.ResidentLedger;

import java.util.ArrayList;

/**
 * The resident's ledger (GetRecentActivity). Reply: Ledger{Date, Description, Type, Amount,
 * ChargeAmount, PaymentAmount, IsPendingActivity}*, CustomNarrative.
 */
public class PaymentRecentActivityGetWs extends WebServiceUtil
{
    private final ArrayList<ResidentLedger> mResidentLedgers = new ArrayList<>();

    public PaymentRecentActivityGetWs()
    {
        addItemType("Ledger", ResidentLedger::new, mResidentLedgers::add);
    }

    public void getRecentActivity(Context context) throws Exception
    {
        // Emptied first so rows from an earlier reply don't remain; getResidentLedgers returns
        // this same list object, so a caller holding it sees it refilled.
        mResidentLedgers.clear();
        send(context, request("GetRecentActivity"));
    }

    public ArrayList<ResidentLedger> getResidentLedgers() { return mResidentLedgers; }
    public String getCustomNarrative() { return getNarrative("CustomNarrative"); }
}
