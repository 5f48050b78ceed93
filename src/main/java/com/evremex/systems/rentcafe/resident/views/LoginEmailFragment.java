package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Sign-in screen asking for the e-mail address (tag and back stack entry "login_email").
 */
public class LoginEmailFragment extends PlainScreenFragment {
    public static final String FRAGMENT_NAME = "login_email";

    private static final String BUNDLE_KEY_AUTO_LOGIN = "bundle_key_auto_login";
    private static final String BUNDLE_KEY_USERNAME = "bundle_key_username";
    private static final String BUNDLE_KEY_HIDE_BIOMETRIC = "flag_key_hide_biometric";

    /**
     * @param autoLogin     whether the sign-in starts at once with the given username
     * @param username      the e-mail address to start with, or empty
     * @param hideBiometric whether biometric sign-in is not offered
     */
    public static LoginEmailFragment newInstance(boolean autoLogin, String username, boolean hideBiometric) {
        LoginEmailFragment fragment = new LoginEmailFragment();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_AUTO_LOGIN, autoLogin);
        args.putString(BUNDLE_KEY_USERNAME, username);
        args.putBoolean(BUNDLE_KEY_HIDE_BIOMETRIC, hideBiometric);
        fragment.setArguments(args);
        return fragment;
    }

    public void setHideBiometric(boolean hideBiometric) {
        if (getArguments() != null)
            getArguments().putBoolean(BUNDLE_KEY_HIDE_BIOMETRIC, hideBiometric);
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
