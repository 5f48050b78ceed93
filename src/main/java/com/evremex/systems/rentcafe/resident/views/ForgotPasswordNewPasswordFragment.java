package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;

/**
 * Screen opened from the password-reset link: the new password, for the link's key.
 */
public class ForgotPasswordNewPasswordFragment extends PlainScreenFragment {
    private static final String BUNDLE_KEY_RESET_KEY = "bundle_key_reset_key";

    public static ForgotPasswordNewPasswordFragment newInstance(String resetKey) {
        ForgotPasswordNewPasswordFragment fragment = new ForgotPasswordNewPasswordFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_RESET_KEY, resetKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getDefaultTitle() {
        return 0;
    }
}
