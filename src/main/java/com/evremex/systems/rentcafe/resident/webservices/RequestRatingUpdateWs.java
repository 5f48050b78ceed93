/*
 * Posts one rating for a request through the base class's send path, which adds the signed-in
 * session and parses the reply, so any Error or ErrorCode element in the reply is recorded on this
 * object.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.Request;

import java.util.List;

/**
 * Saves the resident's rating of a completed request (UpdateMaintenanceRating). Parameters:
 * RequestId, Rating (1-5).
 */
public class RequestRatingUpdateWs extends WebServiceUtil
{
    public void updateRating(Context context, Request request, int rating) throws Exception
    {
        List<NameValuePair> parameters = request("UpdateMaintenanceRating");
        // A null request or null request id is sent as an empty RequestId instead of throwing.
        parameters.add(new NameValuePair("RequestId", request != null && request.getRequestId() != null ? request.getRequestId() : ""));
        parameters.add(new NameValuePair("Rating", Integer.toString(rating)));
        send(context, parameters);
    }
}
