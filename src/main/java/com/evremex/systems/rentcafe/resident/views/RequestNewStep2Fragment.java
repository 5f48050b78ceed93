package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Second step of a new maintenance request when work orders go through Virtuoso.
 */
public class RequestNewStep2Fragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_wo_new;
    }
}
