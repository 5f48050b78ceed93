/*
 * Push notification settings, built on ProfileSettingsFragment. addSettings adds three switches
 * for announcements, events and the bulletin board. Each switch is given its label, the Resident's
 * current flag and a setter method reference, so toggling a switch writes straight into that
 * Resident object.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.Resident;

/**
 * Push notification settings (opened in BlankActivity): the profile's subscriptions to
 * announcement, event and bulletin-board notifications, saved with the profile.
 */
public class PushNotificationSettingsFragment extends ProfileSettingsFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_push_notifications;
    }

    @Override
    protected void addSettings(LinearLayout content, Resident resident) {
        // The method references are bound to this resident instance, so each switch changes only
        // its own flag on it.
        addSwitch(content, getString(R.string.menu_property_announcements), resident.isSubscribeToAnnouncementNotification(), resident::setSubscribeToAnnouncementNotification);
        addSwitch(content, getString(R.string.menu_property_events), resident.isSubscribeToEventsNotification(), resident::setSubscribeToEventsNotification);
        addSwitch(content, getString(R.string.menu_property_bulletin_board), resident.isSubscribeToBulletinBoardNotification(), resident::setSubscribeToBulletinBoardNotification);
    }
}
