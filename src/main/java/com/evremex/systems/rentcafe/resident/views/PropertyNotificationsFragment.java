package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * The property's notifications (opened in BlankActivity).
 */
public class PropertyNotificationsFragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_property_notifications;
    }
}
