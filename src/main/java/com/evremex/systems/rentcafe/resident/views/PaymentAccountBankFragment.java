package com.evremex.systems.rentcafe.resident.views;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.PaymentBankAccountDefaultWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentBankAccountDeleteWs;
import com.evremex.systems.rentcafe.resident.webservices.WebServiceUtil;

/**
 * A bank account: the details of a stored one, which can be made the default or deleted
 * (PaymentBankAccountDefaultWs, PaymentBankAccountDeleteWs); the accounts screen reloads when it
 * shows again.
 */
public class PaymentAccountBankFragment extends PlainScreenFragment {
    private static final String BUNDLE_KEY_BANK_ACCOUNT = "bundle_key_bank_account";

    /**
     * @param bankAccount the stored account, or null for a new one
     */
    public static PaymentAccountBankFragment newInstance(BankAccount bankAccount) {
        PaymentAccountBankFragment fragment = new PaymentAccountBankFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_BANK_ACCOUNT, bankAccount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_payments_accounts;
    }

    @Override
    protected void addContent(LinearLayout content) {
        BankAccount account = getArguments() != null ? (BankAccount) getArguments().getSerializable(BUNDLE_KEY_BANK_ACCOUNT) : null;
        if (account == null)
            return;
        addText(content, account.getAccountHolderName() + "\n" + account.getAccountNumberMasked());
        addText(content, getString(account.getAccountType() == Common.PaymentBankAccountType.Saving ? R.string.payment_account_ach_saving : R.string.payment_account_ach_checking)
                + (account.getBankName() != null && !account.getBankName().isEmpty() ? " - " + account.getBankName() : ""));
        if (account.isDefault()) {
            addText(content, getString(R.string.payment_account_is_default));
        } else {
            Button defaultButton = new Button(getContext());
            defaultButton.setId(R.id.btn_fragment_payment_account_bank_default);
            defaultButton.setText(R.string.payment_account_make_default);
            defaultButton.setOnClickListener(v -> new BankAccountTask(account, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
            content.addView(defaultButton);
        }
        Button deleteButton = new Button(getContext());
        deleteButton.setId(R.id.btn_fragment_payment_account_bank_delete);
        deleteButton.setText(R.string.delete);
        deleteButton.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                .setMessage(R.string.payment_account_delete_confirm)
                .setPositiveButton(R.string.delete, (dialog, which) -> new BankAccountTask(account, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR))
                .setNegativeButton(android.R.string.cancel, null)
                .show());
        content.addView(deleteButton);
    }

    /** Makes the account the default, or deletes it; then returns to the accounts. */
    private class BankAccountTask extends AsyncTask<Void, Void, Void> {
        private final BankAccount mAccount;
        private final boolean mDelete;
        private final WebServiceUtil mWebService;

        BankAccountTask(BankAccount account, boolean delete) {
            mAccount = account;
            mDelete = delete;
            mWebService = delete ? new PaymentBankAccountDeleteWs() : new PaymentBankAccountDefaultWs();
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (mDelete)
                    ((PaymentBankAccountDeleteWs) mWebService).deleteBankAccount(getActivity(), mAccount);
                else
                    ((PaymentBankAccountDefaultWs) mWebService).saveDefaultBankAccount(getActivity(), mAccount);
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
            if (getActivity() == null || !isAdded())
                return;
            Common.hideProgressDialog(getActivity());
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                Common.timeoutLogout(getActivity());
            else if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                Common.getInvalidCertificateAlertDialog(getActivity(), () -> new BankAccountTask(mAccount, mDelete).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)).show();
            else if (!mWebService.getErrorMessage().isEmpty())
                Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
            else if (mDelete)
                getParentFragmentManager().popBackStack();
            else
                Common.showConfirmationDialog(getActivity(), new SpannableString(getString(R.string.payment_account_ach_default_success)), null, "", true, null, null,
                        getString(R.string.done), view -> getParentFragmentManager().popBackStack());
        }
    }
}
