/*
 * Shows where the code was sent, a numeric field and a sign-in button that passes the trimmed code
 * to LoginStepFragment.signIn, with the stored method name as the login method.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Sign-in screen asking for the verification code that was sent by the chosen MFA method; the
 * server checks it (LoginWithMFA with that method and the code as payload).
 */
public class LoginMFACodeFragment extends LoginStepFragment {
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
        String username = getArguments().getString(BUNDLE_KEY_USERNAME, "");
        String method = getArguments().getString(BUNDLE_KEY_MFA_METHOD, "");
        // For the method "otpEmail", in any letter case, the message names the user's address;
        // every other method names the phone instead.
        addText(content, getString(R.string.login_mfa_code_sent, method.equalsIgnoreCase("otpEmail") ? username : getString(R.string.login_mfa_code_phone)));
        // Numeric input only; the code is still sent as a string, so leading zeros are kept.
        EditText code = addField(content, R.id.txt_fragment_login_mfa_code, R.string.login_mfa_code, InputType.TYPE_CLASS_NUMBER);
        addButton(content, R.id.btn_fragment_login_mfa_code_sign_in, R.string.sign_in).setOnClickListener(v -> {
            // Blank or spaces-only input is refused before any request; the trimmed text is what
            // gets sent.
            if (code.getText().toString().trim().isEmpty()) {
                code.setError(getString(R.string.login_mfa_code_missing));
                return;
            }
            signIn(username, method, code.getText().toString().trim(), getArguments().getBoolean(BUNDLE_KEY_REMEMBER_ME));
        });
    }
}
