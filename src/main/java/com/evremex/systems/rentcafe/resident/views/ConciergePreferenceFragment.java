package com.evremex.systems.rentcafe.resident.views;

import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.Resident;

/**
 * Concierge: the resident's concierge preferences (opened in BlankActivity): whether concierge
 * e-mails go to the profile's e-mail, saved with the profile.
 */
public class ConciergePreferenceFragment extends ProfileSettingsFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_concierge_preferences;
    }

    @Override
    protected void addSettings(LinearLayout content, Resident resident) {
        addSwitch(content, getString(R.string.profile_email_concierge_notes), resident.shouldUpdateConciergePreferenceEmail(), resident::setShouldUpdateConciergePreferenceEmail);
    }
}
