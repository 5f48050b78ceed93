package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Concierge: the resident's authorized guests (opened in BlankActivity).
 */
public class ConciergeAuthorizedGuestsFragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_concierge_authorized_guests;
    }
}
