package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Concierge: the resident's amenity reservations, listed read-only from the server (opened in BlankActivity).
 */
public class ConciergeReservationsFragment extends ItemListFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_concierge_reservations;
    }

    @Override
    protected String getRequestType() {
        return "GetReservations";
    }
}
