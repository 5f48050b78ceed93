package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * First step of a new maintenance request when work orders go through Virtuoso (opened in CommonActivity).
 */
public class RequestNewStep1Fragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_wo_new;
    }
}
