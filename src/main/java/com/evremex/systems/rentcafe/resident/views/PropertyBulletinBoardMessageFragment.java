/*
 * Lets the resident write a direct message to the author of a bulletin board entry and sends it in
 * the background. The recipient's first name and encrypted id come from the serialized
 * BulletinBoardMessage argument. sendMessage copies them, with the trimmed text, into a fresh
 * message and starts MessageSendTask. That task shows a progress dialog, calls
 * BulletinBoardMessageSendWs and records any failure on the web service object. onPostExecute
 * branches on that recorded error code or message, and only a clean result closes the screen.
 * onResume saves the board's title once, and onDestroyView puts it back.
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
import com.evremex.systems.rentcafe.resident.classes.BulletinBoardMessage;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.BulletinBoardMessageSendWs;
import com.google.android.material.snackbar.Snackbar;

/**
 * A direct message to the author of a bulletin board post or comment (argument
 * bundle_key_bulletin_board_message), sent through the server; the screen closes once it is sent.
 */
public class PropertyBulletinBoardMessageFragment extends Fragment {
    /**
     * Key under which newInstance stores the message and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_MESSAGE = "bundle_key_bulletin_board_message";

    /**
     * The entry being answered. It is never null after onCreate, because a missing argument falls
     * back to an empty BulletinBoardMessage.
     */
    private BulletinBoardMessage mMessage;
    private EditText mMessageField;
    /**
     * The send in flight, if any, kept so that a second tap or onStop can cancel it.
     */
    private MessageSendTask mMessageSendTask;
    /** The board's title, shown again when this screen closes, as the board stays resumed beneath. */
    private String mBoardTitle;

    /**
     * The message goes into the arguments bundle rather than a field, so it is still there when
     * Android recreates the fragment.
     */
    public static PropertyBulletinBoardMessageFragment newInstance(BulletinBoardMessage message) {
        PropertyBulletinBoardMessageFragment fragment = new PropertyBulletinBoardMessageFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessage = getArguments() != null ? (BulletinBoardMessage) getArguments().getSerializable(BUNDLE_KEY_MESSAGE) : null;
        if (mMessage == null)
            mMessage = new BulletinBoardMessage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_property_bulletin_board_message, container, false);
        ((TextView) view.findViewById(R.id.lbl_fragment_bulletin_board_message_to)).setText(getString(R.string.property_bb_message_to, mMessage.getAuthorFirstName()));
        mMessageField = view.findViewById(R.id.txt_fragment_bulletin_board_message_text);
        view.findViewById(R.id.btn_fragment_bulletin_board_message_send).setOnClickListener(v -> sendMessage());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Captured only on the first resume. A later resume would otherwise pick up this screen's
        // own title and later restore that instead of the board's.
        if (mBoardTitle == null)
            mBoardTitle = Common.getCustomTitle(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.property_bb_message_title, mMessage.getAuthorFirstName()), false);
    }

    @Override
    public void onDestroyView() {
        if (mBoardTitle != null)
            Common.setCustomTitle(getActivity(), mBoardTitle, false);
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a send that finishes
        // while the screen is stopped never shows its result or closes the screen.
        if (mMessageSendTask != null)
            mMessageSendTask.cancel(true);
        super.onStop();
    }

    private void sendMessage() {
        // Trimmed so that text of only spaces counts as empty and is refused before any request is
        // made.
        String text = mMessageField.getText().toString().trim();
        if (text.isEmpty()) {
            showError(getString(R.string.property_bb_message_required));
            return;
        }
        // Built fresh from the recipient fields and the current text, so the argument message is
        // never changed. A certificate retry goes through here again and rereads the field.
        BulletinBoardMessage message = new BulletinBoardMessage();
        message.setAuthorFirstName(mMessage.getAuthorFirstName());
        message.setAuthorPmUserExIdEncrypted(mMessage.getAuthorPmUserExIdEncrypted());
        message.setMessage(text);

        Common.hideSoftKeyboard(getActivity());
        // Cancels an earlier send, so only the newest task updates the screen.
        if (mMessageSendTask != null)
            mMessageSendTask.cancel(true);
        mMessageSendTask = new MessageSendTask(message);
        mMessageSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showError(String message) {
        // A Snackbar needs a view to attach to. Once the view is destroyed, getView returns null
        // and the error is dropped.
        if (getView() != null)
            Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }

    private void onMessageSent() {
        Toast.makeText(getActivity(), R.string.property_bb_message_sent, Toast.LENGTH_LONG).show();
        // The screen sits either on the back stack above the board or alone in its activity.
        // Popping returns to the board; otherwise the whole activity finishes.
        if (getParentFragmentManager().getBackStackEntryCount() > 0)
            getParentFragmentManager().popBackStack();
        else if (getActivity() != null)
            getActivity().finish();
    }

    @SuppressLint("StaticFieldLeak")
    private class MessageSendTask extends AsyncTask<Void, Void, Void> {
        /**
         * One web service object per task also holds the result: doInBackground writes any error
         * into it, and onPostExecute reads it back.
         */
        private final BulletinBoardMessageSendWs mWebService = new BulletinBoardMessageSendWs();
        private final BulletinBoardMessage mNewMessage;

        MessageSendTask(BulletinBoardMessage message) {
            mNewMessage = message;
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.sendMessage(getActivity(), mNewMessage);
            } catch (RentCafeResidentException e) {
                // The server's own rejection text is shown to the user as given.
                mWebService.setErrorMessage(e.getMessage());
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
            } catch (Exception e) {
                // Any other failure is logged and replaced by the generic error text.
                Common.logException(e);
                mWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            // Hides the dialog only while the fragment is still attached to its activity.
            if (isAdded())
                Common.hideProgressDialog(getActivity());
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded())
                return;
            Common.hideProgressDialog(getActivity());
            // The checks run in this order: a timeout logs out; a certificate error offers a retry
            // through sendMessage; any error text is shown; only when none of these apply is the
            // message treated as sent.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                Common.timeoutLogout(getActivity());
            else if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                Common.getInvalidCertificateAlertDialog(getActivity(), PropertyBulletinBoardMessageFragment.this::sendMessage).show();
            else if (!mWebService.getErrorMessage().isEmpty())
                showError(mWebService.getErrorMessage());
            else
                onMessageSent();
        }
    }
}
