package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Instructions shown before scanning a check (opened in BlankActivity).
 */
public class CheckScanInstructionsFragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_checkscan_scan_checks;
    }
}
