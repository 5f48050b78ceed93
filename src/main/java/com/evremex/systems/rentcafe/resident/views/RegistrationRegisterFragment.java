/*
 * Second registration step: builds the chosen property's form from its validation rules and moves
 * on to the verify step. addContent first fetches RegistrationValidationInfoGetWs through
 * runWebService and keeps the result in mRules; a view rebuilt later reuses it without refetching.
 * Seven parallel static arrays describe the optional fields, shown() and required() read the rules
 * in the same order, and the password field is always added. onNext checks the form, collects the
 * values in field order and, when the rules call for a phone code, requests one with
 * RegistrationVerificationCodeGetWs before opening RegistrationVerifyFragment.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.Property;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.RegistrationValidationInfoGetWs;
import com.evremex.systems.rentcafe.resident.webservices.RegistrationVerificationCodeGetWs;

import java.util.LinkedHashMap;

/**
 * Second step of RegistrationActivity: the chosen property's registration form. Its validation
 * info decides which fields show and which must be filled in; where the property verifies the
 * phone, a code is sent to it before the verify step.
 */
public class RegistrationRegisterFragment extends FormScreenFragment {
    /**
     * Key under which newInstance stores the property and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_PROPERTY = "bundle_key_property";

    /** Form field names as the server takes them, with their hints, view ids and input types. */
    private static final String[] FIELD_NAMES = {"FirstName", "LastName", "Email", "PhoneNumber", "DateOfBirth", "RegistrationCode", "ApartmentNumber"};
    /**
     * Index i means the same field in every one of these arrays and in shown() and required().
     * Reordering any one array alone pairs a field with the wrong hint, id, input type or rule.
     */
    private static final int[] FIELD_HINTS = {R.string.registration_first_name, R.string.registration_last_name, R.string.registration_email,
            R.string.registration_phone, R.string.registration_date_of_birth, R.string.registration_code, R.string.registration_apartment};
    private static final int[] FIELD_IDS = {R.id.txt_fragment_registration_first_name, R.id.txt_fragment_registration_last_name, R.id.txt_fragment_registration_email,
            R.id.txt_fragment_registration_phone, R.id.txt_fragment_registration_date_of_birth, R.id.txt_fragment_registration_code, R.id.txt_fragment_registration_apartment};
    private static final int[] FIELD_INPUT_TYPES = {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT};
    /**
     * Index of "PhoneNumber" in FIELD_NAMES.
     */
    private static final int PHONE = 3;
    /**
     * Index of "RegistrationCode" in FIELD_NAMES.
     */
    private static final int REGISTRATION_CODE = 5;

    private Property mProperty;
    /**
     * Null until the validation info has been fetched. Once set, addContent builds the form at
     * once, for example when the view is recreated on returning from the verify step.
     */
    private RegistrationValidationInfoGetWs mRules;
    /**
     * An entry stays null for each field the rules hide; value() and onNext test for that.
     */
    private final EditText[] mFields = new EditText[FIELD_NAMES.length];
    /**
     * Always created, whatever the rules say.
     */
    private EditText mPassword;

    public static RegistrationRegisterFragment newInstance(Property property) {
        RegistrationRegisterFragment fragment = new RegistrationRegisterFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_PROPERTY, property);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The property whose name heads the form and whose id goes with both requests.
        mProperty = (Property) getArguments().getSerializable(BUNDLE_KEY_PROPERTY);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the second step, index 1, in the activity's step indicator.
        if (getActivity() instanceof RegistrationActivity)
            ((RegistrationActivity) getActivity()).getStepView().setSelectedIndex(1);
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.registration_register;
    }

    @Override
    protected void addContent(LinearLayout content) {
        addText(content, mProperty.getPropertyName());
        // With the rules already loaded, the form is added straight away and no request is made.
        if (mRules != null) {
            addForm(content);
            return;
        }
        RegistrationValidationInfoGetWs rules = new RegistrationValidationInfoGetWs();
        rules.setPropertyId(mProperty.getPropertyId());
        // runWebService is given the fetch and a follow-up. mRules is assigned only in the
        // follow-up, so a fetch that does not reach it leaves the form unbuilt.
        runWebService(rules, () -> rules.getValidationInfo(getActivity(), Common.getCountry(getActivity())), () -> {
            mRules = rules;
            addForm(content);
        });
    }

    /**
     * Flags in FIELD_NAMES order, so shown()[i] belongs to mFields[i].
     */
    private boolean[] shown() {
        return new boolean[]{mRules.getShowFirstName(), mRules.getShowLastName(), mRules.getShowEmail(), mRules.getShowPhoneNumber(),
                mRules.getShowDateOfBirth(), mRules.getShowRegistrationCode(), mRules.getShowApartmentNumber()};
    }

    /**
     * Flags in FIELD_NAMES order; they only matter for fields that are shown.
     */
    private boolean[] required() {
        return new boolean[]{mRules.getValidateFirstName(), mRules.getValidateLastName(), mRules.getValidateEmail(), mRules.getValidatePhoneNumber(),
                mRules.getValidateDateOfBirth(), mRules.getValidateRegistrationCode(), mRules.getValidateApartmentNumber()};
    }

    private void addForm(LinearLayout content) {
        // The property's custom narrative, if any, appears above the fields.
        if (mRules.getCustomNarrative() != null && !mRules.getCustomNarrative().isEmpty())
            addText(content, mRules.getCustomNarrative());
        boolean[] shown = shown();
        for (int i = 0; i < FIELD_NAMES.length; i++)
            mFields[i] = shown[i] ? addField(content, FIELD_IDS[i], getString(FIELD_HINTS[i]), FIELD_INPUT_TYPES[i]) : null;
        mPassword = addField(content, R.id.txt_fragment_registration_password, getString(R.string.login_password),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addButton(content, R.id.btn_fragment_registration_register_next, R.string.next).setOnClickListener(v -> onNext());
    }

    private String value(int index) {
        // A hidden field reads as "", so the checks below treat it as blank.
        return mFields[index] != null ? mFields[index].getText().toString().trim() : "";
    }

    /** Refuses a missing required field with its message, else goes on to the verify step. */
    private void onNext() {
        boolean[] required = required();
        for (int i = 0; i < FIELD_NAMES.length; i++) {
            // Only the first missing required field, in FIELD_NAMES order, is flagged. For
            // example, with both Email and PhoneNumber required and empty, only Email gets the
            // error.
            if (mFields[i] != null && required[i] && value(i).isEmpty()) {
                refuse(mFields[i], getString(R.string.registration_field_required, getString(FIELD_HINTS[i])));
                return;
            }
        }
        // The password is not trimmed, so a password of only spaces passes and is sent as typed.
        if (mPassword.getText().length() == 0) {
            refuse(mPassword, getString(R.string.registration_field_required, getString(R.string.login_password)));
            return;
        }
        // Keeps the digits only, so "(555) 123-4567" becomes "5551234567"; this is the form sent
        // for the code.
        String phone = value(PHONE).replaceAll("[^0-9]", "");
        boolean noRegistrationCode = value(REGISTRATION_CODE).isEmpty();
        // Under the either-or rule, the form is refused only when both the registration code and
        // the phone are missing.
        if (mRules.getValidateEitherRegistrationCodeOrPhoneNumber() && noRegistrationCode && phone.isEmpty()) {
            Common.createInformationDialog(getActivity(), "", getString(R.string.err_msg_registration_missing_code));
            return;
        }

        // A LinkedHashMap keeps the FIELD_NAMES order. Hidden fields are left out entirely, while
        // shown but empty ones are put in as "".
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i < FIELD_NAMES.length; i++) {
            if (mFields[i] != null)
                fields.put(FIELD_NAMES[i], value(i));
        }
        fields.put("Password", mPassword.getText().toString());

        // The rules ask for a phone code when they verify the phone, or when the phone stands in
        // for a missing registration code.
        boolean needsCode = mRules.getValidatePhoneNumber() || (mRules.getValidateEitherRegistrationCodeOrPhoneNumber() && noRegistrationCode);
        // With no code needed, the verify step opens straight away, with needsCode false.
        if (!needsCode) {
            openVerifyStep(fields, false);
            return;
        }
        RegistrationVerificationCodeGetWs codeWs = new RegistrationVerificationCodeGetWs();
        // Requests a code for the digits-only phone; the verify step opens with needsCode true.
        runWebService(codeWs, () -> codeWs.getVerificationCode(getActivity(), Common.getCountry(getActivity()), mProperty.getPropertyId(), phone),
                () -> openVerifyStep(fields, true));
    }

    private void refuse(EditText field, String message) {
        // Shows the message on the field itself and moves focus there.
        field.setError(message);
        field.requestFocus();
    }

    private void openVerifyStep(LinkedHashMap<String, String> fields, boolean needsCode) {
        FragmentActivity activity = getActivity();
        // Skips the transaction when the activity is gone or finishing.
        if (activity == null || activity.isFinishing())
            return;
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_activity_registration, RegistrationVerifyFragment.newInstance(mProperty, fields, needsCode), "registration_verify")
                .addToBackStack("registration_verify")
                .commitAllowingStateLoss();
    }
}
