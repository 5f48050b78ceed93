package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import java.util.List;

/**
 * Authorizes the contactless pickup of a package for the resident (AuthorizeContactlessPickup).
 * Parameter: PackageId.
 */
public class ConciergePackageAuthorizePickupWs extends WebServiceUtil
{
    public void authorizeContactlessPickup(Context context, long packageId) throws Exception
    {
        List<NameValuePair> parameters = request("AuthorizeContactlessPickup");
        parameters.add(new NameValuePair("PackageId", Long.toString(packageId)));
        send(context, parameters);
    }
}
