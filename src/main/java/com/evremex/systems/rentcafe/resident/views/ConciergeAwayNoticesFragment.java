package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Concierge: the resident's away notices (opened in BlankActivity).
 */
public class ConciergeAwayNoticesFragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_concierge_away_notices;
    }
}
