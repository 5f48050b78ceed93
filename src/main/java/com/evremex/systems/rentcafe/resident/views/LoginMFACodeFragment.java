package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Sign-in screen asking for the verification code that was sent by the chosen MFA method.
 */
public class LoginMFACodeFragment extends PlainScreenFragment {
    private static final String BUNDLE_KEY_USERNAME = "bundle_key_username";
    private static final String BUNDLE_KEY_MFA_METHOD = "bundle_key_mfa_method";
    private static final String BUNDLE_KEY_REMEMBER_ME = "bundle_key_remember_me";

    public static LoginMFACodeFragment newInstance(String username, String mfaMethod, boolean rememberMe) {
        LoginMFACodeFragment fragment = new LoginMFACodeFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_USERNAME, username);
        args.putString(BUNDLE_KEY_MFA_METHOD, mfaMethod);
        args.putBoolean(BUNDLE_KEY_REMEMBER_ME, rememberMe);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.sign_in;
    }

    @Override
    protected void addContent(LinearLayout content) {
        String username = getArguments() != null ? getArguments().getString(BUNDLE_KEY_USERNAME) : null;
        if (username != null && !username.isEmpty())
            addText(content, username);
    }
}
