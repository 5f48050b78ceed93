package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Push notification settings (opened in BlankActivity).
 */
public class PushNotificationSettingsFragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_push_notifications;
    }
}
