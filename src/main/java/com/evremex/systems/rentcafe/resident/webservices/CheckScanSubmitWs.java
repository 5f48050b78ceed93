package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import java.util.List;

/**
 * Submits a scanned check for deposit (SubmitCheckDeposit). Parameters: CheckNo, DepositAmount,
 * FrontImage, BackImage (the Base64 JPEG text CheckScanActivity keeps in CheckImageSingleton).
 * Reply: CheckId of the new deposit, which CheckScanDepositSummaryGetWs then lists.
 */
public class CheckScanSubmitWs extends WebServiceUtil
{
    public void submitCheck(Context context, String checkNo, String depositAmount, String frontImage, String backImage) throws Exception
    {
        List<NameValuePair> parameters = request("SubmitCheckDeposit");
        parameters.add(new NameValuePair("CheckNo", checkNo));
        parameters.add(new NameValuePair("DepositAmount", depositAmount));
        parameters.add(new NameValuePair("FrontImage", frontImage));
        parameters.add(new NameValuePair("BackImage", backImage));
        send(context, parameters);
    }
}
