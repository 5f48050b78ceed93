package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;

import com.evremex.systems.rentcafe.resident.R;

/**
 * The details of one deposited check, picked in CheckScanDepositSummaryFragment.
 */
public class CheckScanDetailReviewFragment extends PlainScreenFragment {
    private static final String BUNDLE_KEY_CHECK_ID = "bundle_key_check_id";

    public static CheckScanDetailReviewFragment newInstance(long checkId) {
        CheckScanDetailReviewFragment fragment = new CheckScanDetailReviewFragment();
        Bundle args = new Bundle();
        args.putLong(BUNDLE_KEY_CHECK_ID, checkId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_checkscan_check_deposit_summary;
    }
}
