package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.RSVP;

import java.util.List;

/**
 * Registers the resident for an event with a number of guests, or unregisters with 0 (SaveRSVP).
 * Parameters: RSVPId, NumOfGuest.
 */
public class PropertyRSVPSaveWs extends WebServiceUtil
{
    public void saveRSVP(Context context, RSVP rsvp) throws Exception
    {
        List<NameValuePair> parameters = request("SaveRSVP");
        parameters.add(new NameValuePair("RSVPId", Long.toString(rsvp.getRSVPId())));
        parameters.add(new NameValuePair("NumOfGuest", Integer.toString(rsvp.getNumOfGuest())));
        send(context, parameters);
    }
}
