package com.evremex.systems.rentcafe.resident.views;

import androidx.fragment.app.Fragment;

/**
 * Second step of a new request: permission to enter, pet and the property's own fields.
 */
public class RequestNewStep2Fragment extends RequestNewFragment {
    @Override
    protected int getSections() {
        return SECTION_ENTRY;
    }

    @Override
    protected Fragment getNextStep() {
        return new RequestNewStep3Fragment();
    }
}
