/*
 * Fetches scanned check deposits: the constructor registers CheckDetail items into mCheckDetails,
 * and getCheckDepositsWs clears that list, sends the id and leaves the parsed rows for
 * getCheckDetails.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.CheckDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * The resident's scanned check deposits (GetCheckDeposits). Parameter: CheckId (0 = all).
 * Reply: CheckDetail{CheckId, CheckNo, DateReceived, DepositAmount, CtrlNo, IsProcessed,
 * IsDeleted, DeletedReason}*.
 */
public class CheckScanDepositSummaryGetWs extends WebServiceUtil
{
    private final ArrayList<CheckDetail> mCheckDetails = new ArrayList<>();

    public CheckScanDepositSummaryGetWs()
    {
        addItemType("CheckDetail", CheckDetail::new, mCheckDetails::add);
    }

    public void getCheckDepositsWs(Context context, int checkId) throws Exception
    {
        // Cleared before each request so a reused instance holds only the latest reply.
        mCheckDetails.clear();
        List<NameValuePair> parameters = request("GetCheckDeposits");
        parameters.add(new NameValuePair("CheckId", Integer.toString(checkId)));
        send(context, parameters);
    }

    public ArrayList<CheckDetail> getCheckDetails()
    {
        // Returns the live list, which the next request clears.
        return mCheckDetails;
    }
}
