package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.Package;

import java.util.ArrayList;

/**
 * The resident's concierge packages (GetPackages). Reply: Package{PackageId, IsInbound, Quantity,
 * Source, Barcode, BarcodeTrackingURL, Location, Status, PackageDate, PickedUpBy,
 * IsAuthorizedForPickup, AuthorizedForPickupBy, AuthorizedForPickupDate}*.
 */
public class ConciergePackagesGetWs extends WebServiceUtil
{
    private final ArrayList<Package> mPackages = new ArrayList<>();

    public ConciergePackagesGetWs()
    {
        addItemType("Package", Package::new, mPackages::add);
    }

    public void getPackages(Context context) throws Exception
    {
        mPackages.clear();
        send(context, request("GetPackages"));
    }

    public ArrayList<Package> getPackages()
    {
        return mPackages;
    }
}
