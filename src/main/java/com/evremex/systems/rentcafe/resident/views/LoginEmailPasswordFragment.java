/*
 * Shows the user name from the arguments, a password field and two buttons. Sign in refuses an
 * empty password and otherwise calls LoginStepFragment.signIn with the method "password" and the
 * remember-me flag it was created with. Forgot password opens ForgotPasswordActivity.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Sign-in screen asking for the password (tag "login_email_password"). LoginActivity tells it
 * when the user picks another server country.
 */
public class LoginEmailPasswordFragment extends LoginStepFragment {
    public static final String FRAGMENT_NAME = "login_email_password";

    private static final String BUNDLE_KEY_USERNAME = "bundle_key_username";
    private static final String BUNDLE_KEY_REMEMBER_ME = "bundle_key_remember_me";

    public static LoginEmailPasswordFragment newInstance(String username, boolean rememberMe) {
        LoginEmailPasswordFragment fragment = new LoginEmailPasswordFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_USERNAME, username);
        args.putBoolean(BUNDLE_KEY_REMEMBER_ME, rememberMe);
        fragment.setArguments(args);
        return fragment;
    }

    /** Called after the server country changed; nothing shown here depends on it yet. */
    public void onCountryUpdated() {
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.sign_in;
    }

    @Override
    protected void addContent(LinearLayout content) {
        // Expects the arguments that newInstance sets; a missing user name reads as empty.
        String username = getArguments().getString(BUNDLE_KEY_USERNAME, "");
        addText(content, username);
        EditText password = addField(content, R.id.txt_fragment_login_email_password, R.string.login_password, textInput(true));
        addButton(content, R.id.btn_fragment_login_email_password_sign_in, R.string.sign_in).setOnClickListener(v -> {
            // Only an empty field is refused here; anything else, even spaces, is sent as typed.
            if (password.getText().length() == 0) {
                password.setError(getString(R.string.err_msg_login_username_password_missing));
                return;
            }
            // Remember-me comes from the arguments, so it is the choice made on the e-mail step.
            signIn(username, "password", password.getText().toString(), getArguments().getBoolean(BUNDLE_KEY_REMEMBER_ME));
        });
        addButton(content, R.id.btn_fragment_login_email_password_forgot, R.string.login_forgot_password)
                .setOnClickListener(v -> startActivity(new Intent(getActivity(), ForgotPasswordActivity.class)));
    }
}
