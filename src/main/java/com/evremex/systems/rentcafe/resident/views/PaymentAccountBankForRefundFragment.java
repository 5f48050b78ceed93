/*
 * Shows the bank account that refunds are paid to and lets the resident delete it. newInstance
 * stores the account, or null, in the arguments, and addContent reads it back to show either a
 * prompt or the holder, the number and a Delete button. Delete first asks for confirmation, then a
 * DeleteTask calls PaymentBankAccountRefundDeleteWs off the main thread. On success the task pops
 * this screen and asks the target fragment, when it is a BlankActivity.WebServiceListener, to
 * reload.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.BankAccountForRefund;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.PaymentBankAccountRefundDeleteWs;

/**
 * The bank account that refunds are paid to: the stored one, which can be deleted
 * (PaymentBankAccountRefundDeleteWs); the accounts screen that opened it (the target fragment)
 * then reloads.
 */
public class PaymentAccountBankForRefundFragment extends PlainScreenFragment {
    /**
     * Argument key under which newInstance stores the account and addContent reads it back.
     */
    private static final String BUNDLE_KEY_BANK_ACCOUNT = "bundle_key_bank_account_for_refund";

    /**
     * @param bankAccount the stored account, or null for a new one
     */
    public static PaymentAccountBankForRefundFragment newInstance(BankAccountForRefund bankAccount) {
        // The account goes into the arguments rather than a field, so the fragment gets it back
        // when the system recreates it; a null account is stored as is and read back as null.
        PaymentAccountBankForRefundFragment fragment = new PaymentAccountBankForRefundFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_BANK_ACCOUNT, bankAccount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.payment_account_ach_for_refund_button_title;
    }

    @Override
    protected void addContent(LinearLayout content) {
        // The account is null both when there are no arguments and when newInstance was given
        // null; either case leads to the prompt below.
        BankAccountForRefund account = getArguments() != null ? (BankAccountForRefund) getArguments().getSerializable(BUNDLE_KEY_BANK_ACCOUNT) : null;
        // With no stored account the screen shows only the subtitle prompt and no Delete button,
        // so DeleteTask never runs with a null account.
        if (account == null) {
            addText(content, getString(R.string.payment_account_ach_for_refund_button_subtitle));
            return;
        }
        addText(content, account.getAccountHolderName() + "\n" + account.getAccNumber());
        Button deleteButton = new Button(getContext());
        deleteButton.setText(R.string.delete);
        // Nothing is deleted on the first tap: only the dialog's Delete button starts a DeleteTask
        // on the thread pool, and Cancel just closes the dialog.
        deleteButton.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                .setMessage(R.string.payment_account_delete_confirm)
                .setPositiveButton(R.string.delete, (dialog, which) -> new DeleteTask(account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR))
                .setNegativeButton(android.R.string.cancel, null)
                .show());
        content.addView(deleteButton);
    }

    /** Deletes the refund account; then returns to the accounts, which reload. */
    private class DeleteTask extends AsyncTask<Void, Void, Void> {
        /**
         * Kept so that the certificate retry in onPostExecute can start a new task for the same
         * account.
         */
        private final BankAccountForRefund mAccount;
        /**
         * The web service object also carries the outcome: doInBackground writes an error message
         * or code into it, and onPostExecute reads them on the main thread.
         */
        private final PaymentBankAccountRefundDeleteWs mWebService = new PaymentBankAccountRefundDeleteWs();

        DeleteTask(BankAccountForRefund account) {
            mAccount = account;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog shown here is hidden in onPostExecute, but only while the
            // fragment is still attached.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each failure becomes state on mWebService instead of being thrown. A resident
            // exception keeps its own message, a certificate exception sets CERTIFICATE_ERROR, and
            // anything else is logged and replaced by the generic try-again text.
            try {
                mWebService.deleteBankAccountForRefund(getActivity(), mAccount);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
            } catch (Exception e) {
                Common.logException(e);
                mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment has been detached while the request ran, nothing on screen is
            // touched.
            if (getActivity() == null || !isAdded())
                return;
            Common.hideProgressDialog(getActivity());
            // The outcomes are checked in a fixed order: a timeout code logs the resident out; a
            // certificate code offers a retry through a fresh DeleteTask; a non-empty message is
            // shown as an error; only when all three are absent does the delete count as done.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                Common.timeoutLogout(getActivity());
            else if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                Common.getInvalidCertificateAlertDialog(getActivity(), () -> new DeleteTask(mAccount).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)).show();
            else if (!mWebService.getErrorMessage().isEmpty())
                Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
            else {
                // The target fragment is read before the pop, while this fragment is still in
                // place; it is kept only if it can take a refresh request.
                BlankActivity.WebServiceListener accounts = getTargetFragment() instanceof BlankActivity.WebServiceListener ? (BlankActivity.WebServiceListener) getTargetFragment() : null;
                // The immediate pop completes the back-stack change synchronously, so the accounts
                // screen is back before refreshRequest is called on it.
                getParentFragmentManager().popBackStackImmediate();
                if (accounts != null)
                    accounts.refreshRequest();
            }
        }
    }
}
