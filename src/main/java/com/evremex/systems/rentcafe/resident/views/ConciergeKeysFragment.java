package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Concierge: key tracking (opened in BlankActivity).
 */
public class ConciergeKeysFragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_concierge_key_trackings;
    }
}
