package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Concierge: first step of a new amenity reservation (opened in BlankActivity).
 */
public class ConciergeReservationStepOneFragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_concierge_reservation_new;
    }
}
