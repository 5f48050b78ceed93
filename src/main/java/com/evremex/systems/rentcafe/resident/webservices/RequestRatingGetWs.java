package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.Request;

import java.util.ArrayList;

/**
 * Completed maintenance requests the resident has not rated yet (GetMaintenanceForRating).
 * Reply: Request{RequestId, PropertyId, UnitId, Status, Category, Subcategory,
 * ProblemDescription, FullDescription, ...}*.
 */
public class RequestRatingGetWs extends WebServiceUtil
{
    private final ArrayList<Request> mRequests = new ArrayList<>();

    public RequestRatingGetWs()
    {
        addItemType("Request", Request::new, mRequests::add);
    }

    public void getMaintenanceForRating(Context context) throws Exception
    {
        mRequests.clear();
        send(context, request("GetMaintenanceForRating"));
    }

    public ArrayList<Request> getRequests()
    {
        return mRequests;
    }
}
