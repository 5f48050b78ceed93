package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.RSVP;

import java.util.ArrayList;

/**
 * The property's events that take RSVPs (GetRSVPEvents). Reply: RSVP{RSVPId, Name, Description,
 * Location, StartDate, EndDate, HasRSVP, NumOfGuest, MaxGuest}*.
 */
public class PropertyRSVPGetWs extends WebServiceUtil
{
    private final ArrayList<RSVP> mRSVPs = new ArrayList<>();

    public PropertyRSVPGetWs()
    {
        addItemType("RSVP", RSVP::new, mRSVPs::add);
    }

    public void getRSVPEvents(Context context) throws Exception
    {
        mRSVPs.clear();
        send(context, request("GetRSVPEvents"));
    }

    public ArrayList<RSVP> getRSVPs()
    {
        return mRSVPs;
    }
}
