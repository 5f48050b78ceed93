/*
 * Takes the resident's typed name as the signature and submits the inspection form. newInstance
 * stores the form as a Serializable argument, and onCreate reads it back. submit requires a
 * non-empty trimmed name, cancels any earlier SubmitTask and starts a new one. The task calls
 * submitInspectionForm with the form and name. Its result leads to a timeout logout, a certificate
 * dialog that runs submit again, an error snackbar, or a confirmation dialog whose button finishes
 * the activity. mSubmitTask is shared by submit and onDestroy.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.InspectionSubmitWs;
import com.google.android.material.snackbar.Snackbar;

/**
 * Signing of an inspection form, opened over InspectionTermsFragment: the resident types their
 * name and the signed form is submitted; the screen's activity closes after the confirmation.
 */
public class InspectionSignatureFragment extends Fragment {
    private static final String BUNDLE_KEY_INSPECTION_FORM = "bundle_key_inspection_form";

    private InspectionForm mInspectionForm;
    private EditText mSignatureField;
    private SubmitTask mSubmitTask;

    public static InspectionSignatureFragment newInstance(InspectionForm form) {
        InspectionSignatureFragment fragment = new InspectionSignatureFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_INSPECTION_FORM, form);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments or no stored form, an empty InspectionForm is used, so the submit call
        // always gets a non-null form.
        mInspectionForm = getArguments() != null ? (InspectionForm) getArguments().getSerializable(BUNDLE_KEY_INSPECTION_FORM) : null;
        if (mInspectionForm == null)
            mInspectionForm = new InspectionForm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inspection_signature, container, false);
        // The screen is added over the terms: it takes the touches that would reach them.
        view.setClickable(true);
        mSignatureField = view.findViewById(R.id.txt_fragment_inspection_signature_name);
        view.findViewById(R.id.btn_fragment_inspection_signature_submit).setOnClickListener(v -> submit());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is fixed here, unlike the home screen, which takes it from the arguments.
        Common.setCustomTitle(getActivity(), getString(R.string.inspection_sign));
    }

    @Override
    public void onDestroy() {
        // Cancelled only when the fragment is destroyed, so a submission keeps running while the
        // screen is merely stopped.
        if (mSubmitTask != null)
            mSubmitTask.cancel(true);
        super.onDestroy();
    }

    private void submit() {
        // Trimmed first, so a name made only of spaces counts as empty.
        String signature = mSignatureField.getText().toString().trim();
        if (signature.isEmpty()) {
            if (getView() != null)
                Snackbar.make(getView(), getString(R.string.inspection_signature_required), Snackbar.LENGTH_LONG).show();
            return;
        }
        Common.hideSoftKeyboard(getActivity());
        // A cancelled task never reaches onPostExecute, so only the newest task's result is shown.
        if (mSubmitTask != null)
            mSubmitTask.cancel(true);
        mSubmitTask = new SubmitTask(signature);
        mSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private class SubmitTask extends AsyncTask<Void, Void, Void> {
        private final InspectionSubmitWs mWebService = new InspectionSubmitWs();
        private final String mSignature;

        /**
         * The signature is fixed when the task is made, so edits to the field during the call do
         * not change what is sent.
         */
        SubmitTask(String signature) {
            mSignature = signature;
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.submitInspectionForm(getActivity(), mInspectionForm, mSignature);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
            } catch (Exception e) {
                Common.logException(e);
                mWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the view is gone, the result is dropped.
            if (getView() == null)
                return;
            Common.hideProgressDialog(getActivity());
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
            } else if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                // The retry goes through submit, which reads the field again and starts a new task
                // with a fresh web-service object.
                Common.getInvalidCertificateAlertDialog(getActivity(), InspectionSignatureFragment.this::submit).show();
            } else if (!mWebService.getErrorMessage().isEmpty()) {
                Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
            } else {
                // The activity closes only from the dialog's Done button, not when the submission
                // succeeds.
                Common.showConfirmationDialog(getContext(), new SpannableString(getString(R.string.inspection_submitted_title)),
                        getString(R.string.inspection_submitted), null, true, null, null,
                        getString(R.string.done).toUpperCase(), view -> {
                            // The activity may already be gone when the button is tapped.
                            if (getActivity() != null)
                                getActivity().finish();
                        });
            }
        }
    }
}
