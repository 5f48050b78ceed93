package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Concierge: the resident's authorized guests, listed read-only from the server (opened in BlankActivity).
 */
public class ConciergeAuthorizedGuestsFragment extends ItemListFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_concierge_authorized_guests;
    }

    @Override
    protected String getRequestType() {
        return "GetAuthorizedGuests";
    }
}
