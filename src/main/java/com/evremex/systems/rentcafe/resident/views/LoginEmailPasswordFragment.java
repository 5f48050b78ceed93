package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Sign-in screen asking for the password (tag "login_email_password"). LoginActivity tells it
 * when the user picks another server country.
 */
public class LoginEmailPasswordFragment extends PlainScreenFragment {
    public static final String FRAGMENT_NAME = "login_email_password";

    /** Called after the server country changed; nothing shown here depends on it yet. */
    public void onCountryUpdated() {
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.sign_in;
    }
}
