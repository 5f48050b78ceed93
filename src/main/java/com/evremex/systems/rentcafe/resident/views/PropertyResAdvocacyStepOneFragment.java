package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * First step of resident advocacy (opened in BlankActivity, from the announcement popup and from
 * a deep link).
 */
public class PropertyResAdvocacyStepOneFragment extends PlainScreenFragment {
    public static PropertyResAdvocacyStepOneFragment newInstance() {
        return new PropertyResAdvocacyStepOneFragment();
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_res_advocacy;
    }
}
