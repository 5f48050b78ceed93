package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Concierge: first step of a new amenity reservation, listed read-only from the server (opened in BlankActivity).
 */
public class ConciergeReservationStepOneFragment extends ItemListFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_concierge_reservation_new;
    }

    @Override
    protected String getRequestType() {
        return "GetAmenities";
    }
}
