package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Start of the move-in inspection (opened in BlankActivity and from the announcement popup).
 */
public class InspectionHomeFragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_inspection_form;
    }
}
