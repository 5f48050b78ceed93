package com.evremex.systems.rentcafe.resident.views;

import androidx.fragment.app.Fragment;

/**
 * Last step of a new request: photos and voice notes; submits the request.
 */
public class RequestNewStep3Fragment extends RequestNewFragment {
    @Override
    protected int getSections() {
        return SECTION_ATTACHMENTS;
    }

    @Override
    protected Fragment getNextStep() {
        return null;
    }
}
