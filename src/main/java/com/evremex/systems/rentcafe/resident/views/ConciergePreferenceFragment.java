package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Concierge: the resident's concierge preferences (opened in BlankActivity).
 */
public class ConciergePreferenceFragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_concierge_preferences;
    }
}
