/*
 * Sets the new password for a reset link. newInstance stores the link's key in the fragment
 * arguments, which the framework keeps when it recreates the fragment. Submit requires a non-empty
 * password that equals the confirmation, then calls ForgotPasswordWs.setNewPassword through
 * runWebService. On success, ForgotPasswordEmailFragment.showConfirmation shows the server's
 * message.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.ForgotPasswordWs;

/**
 * Screen opened from the password-reset link: the new password, twice, set for the link's key; the
 * server's answer is shown by ForgotPasswordConfirmationFragment.
 */
public class ForgotPasswordNewPasswordFragment extends FormScreenFragment {
    /**
     * Argument key under which newInstance stores the reset key and the Submit handler reads it.
     */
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
        return R.string.forgot_password_title;
    }

    @Override
    protected void addContent(LinearLayout content) {
        // Both fields use the masked text-password type.
        int passwordInput = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        EditText password = addField(content, R.id.txt_fragment_forgot_password_new_password, getString(R.string.forgot_password_new_password), passwordInput);
        EditText confirm = addField(content, R.id.txt_fragment_forgot_password_confirm_password, getString(R.string.forgot_password_confirm_password), passwordInput);
        addButton(content, R.id.btn_fragment_forgot_password_new_password_save, R.string.submit).setOnClickListener(v -> {
            // Not trimmed, so spaces count: "abc " and "abc" do not match.
            String newPassword = password.getText().toString();
            // Only the first field is checked for emptiness. An empty confirmation is then caught
            // by the equality check below as a mismatch.
            if (newPassword.isEmpty()) {
                password.setError(getString(R.string.registration_field_required, getString(R.string.forgot_password_new_password)));
                return;
            }
            if (!newPassword.equals(confirm.getText().toString())) {
                confirm.setError(getString(R.string.forgot_password_mismatch));
                return;
            }
            ForgotPasswordWs webService = new ForgotPasswordWs();
            // Read at tap time from the arguments set by newInstance.
            String key = getArguments().getString(BUNDLE_KEY_RESET_KEY);
            runWebService(webService, () -> webService.setNewPassword(getActivity(), Common.getCountry(getActivity()), key, newPassword),
                    () -> ForgotPasswordEmailFragment.showConfirmation(this, webService.getMessage()));
        });
    }
}
