/*
 * Fetches maintenance notices without any session, so it works before sign-in. Each
 * MaintenanceMessage element becomes a SystemMaintenanceMessage in the kept list, and its child
 * elements fill the object's setters.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.SystemMaintenanceMessage;

import java.util.ArrayList;

/**
 * Reads the system maintenance notices shown before sign-in (GetSystemMaintenanceMessages, no
 * session). Reply: MaintenanceMessage{Message, StartDate, EndDate}*.
 */
public class SystemMaintenanceMessageGetWs extends WebServiceUtil
{
    private final ArrayList<SystemMaintenanceMessage> mMaintenanceMessages = new ArrayList<>();

    public SystemMaintenanceMessageGetWs()
    {
        addItemType("MaintenanceMessage", SystemMaintenanceMessage::new, mMaintenanceMessages::add);
    }

    public void getSystemMaintenanceMessages(Context context) throws Exception
    {
        mMaintenanceMessages.clear();
        // Passing false skips setUsernamePassword, so no username, access token or
        // pmUserExResXRefId is added; httpPost still appends the country and device fields.
        send(context, request("GetSystemMaintenanceMessages"), false);
    }

    public ArrayList<SystemMaintenanceMessage> getMaintenanceMessages()
    {
        return mMaintenanceMessages;
    }
}
