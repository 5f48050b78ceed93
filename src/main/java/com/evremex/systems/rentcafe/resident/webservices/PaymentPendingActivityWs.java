/*
 * Fetches the resident's pending, not yet posted payments into a list, along with a narrative
 * text.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.PendingPayment;

import java.util.ArrayList;

/**
 * The resident's payments not posted yet (GetPendingActivity). Reply: PendingPayment{PaymentDate,
 * Notes, Amount}*, CustomNarrative.
 */
public class PaymentPendingActivityWs extends WebServiceUtil
{
    private final ArrayList<PendingPayment> mPendingPayments = new ArrayList<>();

    public PaymentPendingActivityWs()
    {
        // Each PendingPayment element of the reply is appended to mPendingPayments.
        addItemType("PendingPayment", PendingPayment::new, mPendingPayments::add);
    }

    public void getPendingActivity(Context context) throws Exception
    {
        // Cleared so payments from an earlier fetch are not listed twice.
        mPendingPayments.clear();
        send(context, request("GetPendingActivity"));
    }

    /**
     * Returns the list itself, so it reflects the latest fetch.
     */
    public ArrayList<PendingPayment> getPendingPayments() { return mPendingPayments; }
    public String getCustomNarrative() { return getNarrative("CustomNarrative"); }
}
