package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.ResidentItem;

import java.util.ArrayList;

/**
 * A read-only list of the resident's or the property's items of one kind, by request type
 * (GetAuthorizedGuests, GetAwayNotices, GetKeyTrackings, GetReservations, GetAmenities, GetFAQs,
 * GetNotifications, GetAdvocacyTopics). Reply: Item{Title, Detail}*.
 */
public class ResidentItemsGetWs extends WebServiceUtil
{
    private final ArrayList<ResidentItem> mItems = new ArrayList<>();

    public ResidentItemsGetWs()
    {
        addItemType("Item", ResidentItem::new, mItems::add);
    }

    public void getItems(Context context, String requestType) throws Exception
    {
        mItems.clear();
        send(context, request(requestType));
    }

    public ArrayList<ResidentItem> getItems()
    {
        return mItems;
    }
}
