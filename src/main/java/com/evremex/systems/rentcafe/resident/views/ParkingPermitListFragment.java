package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * A tab of parking permits in CommonActivity: the active ones, or all with BUNDLE_KEY_SHOW_ALL.
 */
public class ParkingPermitListFragment extends PlainScreenFragment {
    public static final String BUNDLE_KEY_SHOW_ALL = "bundle_key_show_all";

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_parking_manager;
    }
}
