package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Concierge: key tracking, listed read-only from the server (opened in BlankActivity).
 */
public class ConciergeKeysFragment extends ItemListFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_concierge_key_trackings;
    }

    @Override
    protected String getRequestType() {
        return "GetKeyTrackings";
    }
}
