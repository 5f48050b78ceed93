/*
 * Composes an e-mail to one property contact and sends it through the server in the background.
 * The contact comes from the "bundle_key_contact" argument. sendEmail requires a non-empty
 * message, while the subject may be blank, and hands both, trimmed, to EmailSendTask. That task
 * calls ContactUsEmailSendWs.sendEmail with the contact. Unlike the bulletin board screens, the
 * task is cancelled only in onDestroy, so a send keeps running while the screen is stopped.
 * Success shows a toast naming the contact and finishes the whole activity.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.ResidentContact;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.ContactUsEmailSendWs;
import com.google.android.material.snackbar.Snackbar;

/**
 * An e-mail to a property contact that has no phone number (argument bundle_key_contact), sent
 * through the server; the screen closes once it is sent.
 */
public class PropertyContactUsEmailComposeFragment extends Fragment {
    /**
     * Never null after onCreate, because a missing argument falls back to an empty
     * ResidentContact.
     */
    private ResidentContact mContact;
    private EditText mSubjectField;
    private EditText mMessageField;
    /**
     * The send in flight, if any, cancelled by a new send or by onDestroy.
     */
    private EmailSendTask mEmailSendTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContact = getArguments() != null ? (ResidentContact) getArguments().getSerializable("bundle_key_contact") : null;
        if (mContact == null)
            mContact = new ResidentContact();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_property_contact_us_email_compose, container, false);
        ((TextView) view.findViewById(R.id.lbl_fragment_contact_us_email_to)).setText(getString(R.string.contact_us_email_to, mContact.getName()));
        mSubjectField = view.findViewById(R.id.txt_fragment_contact_us_email_subject);
        mMessageField = view.findViewById(R.id.txt_fragment_contact_us_email_message);
        view.findViewById(R.id.btn_fragment_contact_us_email_send).setOnClickListener(v -> sendEmail());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the title on every resume and saves no earlier title to restore.
        Common.setCustomTitle(getActivity(), getString(R.string.menu_contact_us));
    }

    @Override
    public void onDestroy() {
        // Cancelled only on destroy, so a result can arrive while the screen is stopped;
        // onPostExecute then relies on its getView check.
        if (mEmailSendTask != null)
            mEmailSendTask.cancel(true);
        super.onDestroy();
    }

    private void sendEmail() {
        // Only the message is required; the subject is read later and may be empty.
        String message = mMessageField.getText().toString().trim();
        if (message.isEmpty()) {
            if (getView() != null)
                Snackbar.make(getView(), getString(R.string.property_bb_message_required), Snackbar.LENGTH_LONG).show();
            return;
        }
        Common.hideSoftKeyboard(getActivity());
        // Cancels an earlier send, so only the newest task reports back.
        if (mEmailSendTask != null)
            mEmailSendTask.cancel(true);
        mEmailSendTask = new EmailSendTask(mSubjectField.getText().toString().trim(), message);
        mEmailSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private class EmailSendTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the outcome: doInBackground records any error here, and onPostExecute reads it.
         */
        private final ContactUsEmailSendWs mWebService = new ContactUsEmailSendWs();
        private final String mSubject;
        private final String mMessage;

        EmailSendTask(String subject, String message) {
            mSubject = subject;
            mMessage = message;
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.sendEmail(getActivity(), mContact, mSubject, mMessage);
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
            // Once the view is gone, the result is dropped before the progress dialog or any views
            // are touched.
            if (getView() == null)
                return;
            Common.hideProgressDialog(getActivity());
            // The checks run in this order: a timeout logs out; a certificate error offers a retry
            // through sendEmail; any error text goes into a Snackbar; only otherwise is the e-mail
            // treated as sent.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
            } else if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                Common.getInvalidCertificateAlertDialog(getActivity(), PropertyContactUsEmailComposeFragment.this::sendEmail).show();
            } else if (!mWebService.getErrorMessage().isEmpty()) {
                Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
            } else {
                // Success closes the whole activity rather than popping a back-stack entry.
                Toast.makeText(getActivity(), getString(R.string.contact_us_email_sent, mContact.getName()), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }
}
