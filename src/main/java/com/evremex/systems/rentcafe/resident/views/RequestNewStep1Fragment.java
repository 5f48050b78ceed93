package com.evremex.systems.rentcafe.resident.views;

import androidx.fragment.app.Fragment;

/**
 * First step of a new request: property, unit, category and description.
 */
public class RequestNewStep1Fragment extends RequestNewFragment {
    @Override
    protected int getSections() {
        return SECTION_LOCATION;
    }

    @Override
    protected Fragment getNextStep() {
        return new RequestNewStep2Fragment();
    }
}
