package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Third step of a new maintenance request when work orders go through Virtuoso.
 */
public class RequestNewStep3Fragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_wo_new;
    }
}
