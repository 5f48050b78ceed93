/*
 * Asks for the e-mail address for a password reset. The Submit handler trims the address and
 * checks it against Patterns.EMAIL_ADDRESS. It then calls ForgotPasswordWs.sendResetLink through
 * runWebService. On success, showConfirmation replaces this screen with the confirmation fragment,
 * carrying the server's message. showConfirmation is static and package-visible, so the
 * new-password screen reuses the same ending.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.ForgotPasswordWs;

/**
 * First screen of ForgotPasswordActivity: the e-mail address to send the reset link to; the
 * server's answer is shown by ForgotPasswordConfirmationFragment.
 */
public class ForgotPasswordEmailFragment extends FormScreenFragment {
    public static ForgotPasswordEmailFragment newInstance() {
        return new ForgotPasswordEmailFragment();
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.forgot_password_title;
    }

    @Override
    protected void addContent(LinearLayout content) {
        EditText email = addField(content, R.id.txt_fragment_forgot_password_email, getString(R.string.registration_email),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        addButton(content, R.id.btn_fragment_forgot_password_email_send, R.string.submit).setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            // An invalid address puts the error on the field and makes no server call.
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                email.setError(getString(R.string.invalid_email));
                return;
            }
            // Each tap gets its own web-service object, so its error fields belong only to that
            // attempt.
            ForgotPasswordWs webService = new ForgotPasswordWs();
            runWebService(webService, () -> webService.sendResetLink(getActivity(), Common.getCountry(getActivity()), address),
                    () -> showConfirmation(this, webService.getMessage()));
        });
    }

    /** Replaces the screen with the confirmation showing the server's message. */
    static void showConfirmation(FormScreenFragment screen, String message) {
        // The answer can arrive after the activity has gone or started finishing; then no
        // transaction is made.
        if (screen.getActivity() == null || screen.getActivity().isFinishing())
            return;
        // Allowing state loss lets the swap happen even if the activity has already saved its
        // state while the call was running.
        screen.getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_activity_forgot_password, ForgotPasswordConfirmationFragment.newInstance(message), ForgotPasswordConfirmationFragment.FRAGMENT_NAME)
                .commitAllowingStateLoss();
    }
}
