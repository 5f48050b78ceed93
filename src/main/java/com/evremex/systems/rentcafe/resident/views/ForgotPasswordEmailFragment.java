package com.evremex.systems.rentcafe.resident.views;

/**
 * First screen of ForgotPasswordActivity: the e-mail address to send the reset link to.
 */
public class ForgotPasswordEmailFragment extends PlainScreenFragment {
    public static ForgotPasswordEmailFragment newInstance() {
        return new ForgotPasswordEmailFragment();
    }

    @Override
    protected int getDefaultTitle() {
        return 0;
    }
}
