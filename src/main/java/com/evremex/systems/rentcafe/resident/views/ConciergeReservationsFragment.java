package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Concierge: the resident's amenity reservations (opened in BlankActivity).
 */
public class ConciergeReservationsFragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_concierge_reservations;
    }
}
