package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Screen for a new maintenance request (opened in CommonActivity).
 */
public class RequestNewFragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_wo_new;
    }
}
