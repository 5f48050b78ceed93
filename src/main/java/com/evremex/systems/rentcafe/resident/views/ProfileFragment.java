package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * The resident's profile (opened in BlankActivity for result 7: it may return
 * bundle_key_selected_profile or bundle_key_log_out).
 */
public class ProfileFragment extends PlainScreenFragment {
    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_profile;
    }
}
