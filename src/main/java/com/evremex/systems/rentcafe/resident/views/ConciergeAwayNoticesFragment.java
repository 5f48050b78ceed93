package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Concierge: the resident's away notices, listed read-only from the server (opened in BlankActivity).
 */
public class ConciergeAwayNoticesFragment extends ItemListFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_concierge_away_notices;
    }

    @Override
    protected String getRequestType() {
        return "GetAwayNotices";
    }
}
