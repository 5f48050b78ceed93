package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * First step of resident advocacy, listed read-only from the server (opened in BlankActivity, from the announcement popup and from
 * a deep link).
 */
public class PropertyResAdvocacyStepOneFragment extends ItemListFragment {
    public static PropertyResAdvocacyStepOneFragment newInstance() {
        return new PropertyResAdvocacyStepOneFragment();
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_res_advocacy;
    }

    @Override
    protected String getRequestType() {
        return "GetAdvocacyTopics";
    }
}
