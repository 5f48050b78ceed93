package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * The property's notifications, listed read-only from the server (opened in BlankActivity).
 */
public class PropertyNotificationsFragment extends ItemListFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_property_notifications;
    }

    @Override
    protected String getRequestType() {
        return "GetNotifications";
    }
}
