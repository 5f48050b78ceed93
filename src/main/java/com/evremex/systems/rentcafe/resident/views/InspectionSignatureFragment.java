package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.InspectionForm;

/**
 * Signing of an inspection form, opened over InspectionTermsFragment.
 */
public class InspectionSignatureFragment extends PlainScreenFragment {
    private static final String BUNDLE_KEY_INSPECTION_FORM = "bundle_key_inspection_form";

    public static InspectionSignatureFragment newInstance(InspectionForm form) {
        InspectionSignatureFragment fragment = new InspectionSignatureFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_INSPECTION_FORM, form);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_inspection_form;
    }
}
