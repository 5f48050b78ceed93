/*
 * Final screen of registration, with an optional code check. newInstance puts the property and the
 * field map into the arguments. addContent shows them with an optional numeric code field, and the
 * submit button sends them with RegistrationAccountCreateWs. When the call succeeds,
 * onAccountCreated shows a dialog; its OK opens LoginActivity with the e-mail as auto-login extras
 * and finishes the current activity. The needsCode flag alone decides whether a code is asked for
 * and checked.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.Property;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.RegistrationAccountCreateWs;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Last step of RegistrationActivity: the phone code, where the property's rules asked for one, and
 * the account's creation from the register step's fields. Once created, the new resident signs in
 * on the sign-in screen, which goes on with the new e-mail address.
 */
public class RegistrationVerifyFragment extends FormScreenFragment {
    private static final String BUNDLE_KEY_PROPERTY = "bundle_key_property";
    private static final String BUNDLE_KEY_FIELDS = "bundle_key_fields";
    private static final String BUNDLE_KEY_NEEDS_CODE = "bundle_key_needs_code";

    /**
     * The property and the field map travel as Serializable arguments, so they survive the
     * fragment being recreated. fields must hold the key "Email", and also "PhoneNumber" when
     * needsCode is true, because addContent reads both.
     */
    public static RegistrationVerifyFragment newInstance(Property property, LinkedHashMap<String, String> fields, boolean needsCode) {
        RegistrationVerifyFragment fragment = new RegistrationVerifyFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_PROPERTY, property);
        args.putSerializable(BUNDLE_KEY_FIELDS, fields);
        args.putBoolean(BUNDLE_KEY_NEEDS_CODE, needsCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The instanceof guard lets the fragment run under another host. Here it sets the step
        // view to index 2 each time the screen comes back to the front.
        if (getActivity() instanceof RegistrationActivity)
            ((RegistrationActivity) getActivity()).getStepView().setSelectedIndex(2);
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.registration_verify;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void addContent(LinearLayout content) {
        Property property = (Property) getArguments().getSerializable(BUNDLE_KEY_PROPERTY);
        HashMap<String, String> fields = (HashMap<String, String>) getArguments().getSerializable(BUNDLE_KEY_FIELDS);
        addText(content, property.getPropertyName() + "\n" + fields.get("Email"));
        // Stays null when no code is needed, and the click handler tests for null to skip
        // validation.
        EditText code = null;
        if (getArguments().getBoolean(BUNDLE_KEY_NEEDS_CODE)) {
            addText(content, getString(R.string.login_mfa_code_sent, fields.get("PhoneNumber")));
            code = addField(content, R.id.txt_fragment_registration_verify_code, getString(R.string.login_mfa_code), InputType.TYPE_CLASS_NUMBER);
        }
        // A lambda can only capture an effectively final local, and code is assigned twice, so it
        // is copied here.
        EditText codeField = code;
        addButton(content, R.id.btn_fragment_registration_verify_submit, R.string.submit).setOnClickListener(v -> {
            // Without a code field an empty string is sent as the code. With one, a blank entry
            // stops at the error on the field.
            String verificationCode = codeField != null ? codeField.getText().toString().trim() : "";
            if (codeField != null && verificationCode.isEmpty()) {
                codeField.setError(getString(R.string.login_mfa_code_missing));
                return;
            }
            RegistrationAccountCreateWs createWs = new RegistrationAccountCreateWs();
            // The first lambda makes the create call with the country from Common. The second,
            // also passed to runWebService, carries the e-mail on to onAccountCreated.
            runWebService(createWs, () -> createWs.createAccount(getActivity(), Common.getCountry(getActivity()), property.getPropertyId(), fields, verificationCode),
                    () -> onAccountCreated(fields.get("Email")));
        });
    }

    /**
     * Tells the new resident to sign in; OK closes registration and hands the new account to the
     * sign-in screen (LoginActivity.onNewIntent's auto-login), which goes on with that e-mail address.
     */
    private void onAccountCreated(String email) {
        // Read once so the dialog's click handler starts LoginActivity from, and finishes, the
        // activity the dialog was shown on.
        Activity activity = getActivity();
        Common.createWarningDialog(activity, "", getString(R.string.registration_success), getString(android.R.string.ok), null,
                (dialog, which) -> {
                    activity.startActivity(new Intent(activity, LoginActivity.class)
                            .putExtra(LoginActivity.BUNDLE_KEY_AUTO_LOGIN, true)
                            .putExtra(LoginActivity.BUNDLE_KEY_AUTO_LOGIN_USERNAME, email));
                    activity.finish();
                }, null);
    }
}
