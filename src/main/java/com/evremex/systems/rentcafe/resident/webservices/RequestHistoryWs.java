package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.Request;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * The resident's maintenance or leasing office requests (GetWorkOrders, GetLeasingOfficeRequests;
 * ShowAll 1 lists every request, else only the open ones) and cancelling one (CancelWorkOrder,
 * RequestId). Reply: Request{RequestId, PropertyId, UnitId, Status, Category, Subcategory,
 * ProblemDescription, FullDescription, IsOkToEnter, HasPet}*.
 */
public class RequestHistoryWs extends WebServiceUtil
{
    private final ArrayList<Request> mRequests = new ArrayList<>();

    public RequestHistoryWs()
    {
        addItemType("Request", Request::new, mRequests::add);
    }

    public void getRequests(Context context, Common.RequestType requestType, boolean showAll) throws Exception
    {
        mRequests.clear();
        List<NameValuePair> parameters = request(requestType == Common.RequestType.LeasingOffice ? "GetLeasingOfficeRequests" : "GetWorkOrders");
        parameters.add(new NameValuePair("ShowAll", showAll ? "1" : "0"));
        send(context, parameters);
    }

    public void cancelRequest(Context context, Request request) throws Exception
    {
        List<NameValuePair> parameters = request("CancelWorkOrder");
        parameters.add(new NameValuePair("RequestId", request.getRequestId()));
        send(context, parameters);
    }

    public ArrayList<Request> getRequests()
    {
        return mRequests;
    }
}
