/*
 * Shows one bank account, or a form for a new one, chosen by whether newInstance was given an
 * account. For a stored account it shows the holder, the masked number, the type and the bank. For
 * an international resident it also fills in the transit and institution numbers through
 * InternationalDetailsTask. It offers Make default (unless the account already is the default) and
 * Delete, both handled by BankAccountTask. The form sends its values through AddBankAccountTask. A
 * successful add, a successful delete, or closing the default confirmation all end in close(),
 * which either calls the activity's card-edit callback or pops the back stack.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.PaymentBankAccountAddWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentBankAccountDefaultWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentBankAccountDeleteWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentAccountGetInternationalWs;
import com.evremex.systems.rentcafe.resident.webservices.WebServiceUtil;

/**
 * A bank account: the details of a stored one, which can be made the default or deleted
 * (PaymentBankAccountDefaultWs, PaymentBankAccountDeleteWs), or the form of a new one
 * (PaymentBankAccountAddWs); the accounts screen reloads when it shows again.
 */
public class PaymentAccountBankFragment extends PlainScreenFragment {
    /**
     * Argument key shared by newInstance and addContent.
     */
    private static final String BUNDLE_KEY_BANK_ACCOUNT = "bundle_key_bank_account";

    /**
     * @param bankAccount the stored account, or null for a new one
     */
    public static PaymentAccountBankFragment newInstance(BankAccount bankAccount) {
        // A null account is stored as is; addContent reads that null as a request for the
        // new-account form.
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
        // The account is null when there are no arguments or when newInstance was given null; both
        // lead to the form.
        BankAccount account = getArguments() != null ? (BankAccount) getArguments().getSerializable(BUNDLE_KEY_BANK_ACCOUNT) : null;
        if (account == null) {
            addNewAccountForm(content);
            return;
        }
        // The first line is the holder name and the second the masked number, so the full number
        // is not shown here.
        addText(content, account.getAccountHolderName() + "\n" + account.getAccountNumberMasked());
        // The type line is Savings only for PaymentBankAccountType.Saving; any other type reads as
        // Checking. The bank name is added after " - " only when it is non-null and non-empty, so
        // an account with a blank bank name shows just the type.
        addText(content, getString(account.getAccountType() == Common.PaymentBankAccountType.Saving ? R.string.payment_account_ach_saving : R.string.payment_account_ach_checking)
                + (account.getBankName() != null && !account.getBankName().isEmpty() ? " - " + account.getBankName() : ""));
        // For international residents an empty label is added now and filled in later by
        // InternationalDetailsTask, which keeps its place above the buttons; other residents get
        // no such label.
        if (Common.getResidentProfile(getActivity()).isInternational())
            new InternationalDetailsTask(account, addText(content, "")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // A default account shows a note instead of the Make default button, so BankAccountTask
        // with delete=false runs only for accounts that are not yet the default.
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
        // Delete is confirmed first; only the dialog's Delete button starts BankAccountTask with
        // delete=true.
        deleteButton.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                .setMessage(R.string.payment_account_delete_confirm)
                .setPositiveButton(R.string.delete, (dialog, which) -> new BankAccountTask(account, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR))
                .setNegativeButton(android.R.string.cancel, null)
                .show());
        content.addView(deleteButton);
    }

    /** The form of a new bank account: holder, routing and account number, checking or savings. */
    private void addNewAccountForm(LinearLayout content) {
        // Each field is given a fixed id, so its view can be found by that id.
        FormEditText holder = addField(content, R.id.txt_fragment_payment_account_bank_holder, R.string.payment_account_ach_holder_name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        FormEditText routing = addField(content, R.id.txt_fragment_payment_account_bank_routing, R.string.payment_account_ach_routing_number, InputType.TYPE_CLASS_NUMBER);
        FormEditText number = addField(content, R.id.txt_fragment_payment_account_bank_number, R.string.payment_account_ach_account_number, InputType.TYPE_CLASS_NUMBER);
        RadioGroup type = new RadioGroup(getContext());
        // Checking is selected from the start, and the two buttons share one RadioGroup, so
        // exactly one type is always chosen.
        RadioButton checking = new RadioButton(getContext());
        checking.setText(R.string.payment_account_ach_checking);
        checking.setChecked(true);
        type.addView(checking);
        RadioButton saving = new RadioButton(getContext());
        saving.setId(R.id.rb_fragment_payment_account_bank_saving);
        saving.setText(R.string.payment_account_ach_saving);
        type.addView(saving);
        content.addView(type);
        Button saveButton = new Button(getContext());
        saveButton.setId(R.id.btn_fragment_payment_account_bank_save);
        saveButton.setText(R.string.save);
        // The values are read at the moment of the tap, not when the form is built. The type is
        // Saving only if the Savings button is checked, otherwise Checking.
        saveButton.setOnClickListener(v -> new AddBankAccountTask(holder.getValue(), routing.getValue(), number.getValue(),
                saving.isChecked() ? Common.PaymentBankAccountType.Saving : Common.PaymentBankAccountType.Checking).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        content.addView(saveButton);
    }

    /**
     * Builds a titled FormEditText with the given id and input type, appends it to content and
     * returns it, so the Save handler can read its value.
     */
    private FormEditText addField(LinearLayout content, int id, int title, int inputType) {
        FormEditText field = new FormEditText(getContext());
        field.setId(id);
        field.setTitle(getString(title));
        field.getEditText().setInputType(inputType);
        content.addView(field);
        return field;
    }

    /** Saves a new bank account; then the host returns to the accounts, which reload. */
    private class AddBankAccountTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the outcome of the add request: an error message or code set in doInBackground,
         * then read in onPostExecute.
         */
        private final PaymentBankAccountAddWs mWebService = new PaymentBankAccountAddWs();
        /**
         * The form values are copied into the task, so a certificate retry sends exactly what was
         * first submitted, even if the fields have changed since.
         */
        private final String mHolder;
        private final String mRouting;
        private final String mNumber;
        private final Common.PaymentBankAccountType mType;

        AddBankAccountTask(String holder, String routing, String number, Common.PaymentBankAccountType type) {
            mHolder = holder;
            mRouting = routing;
            mNumber = number;
            mType = type;
        }

        @Override
        protected void onPreExecute() {
            // The keyboard is hidden before the progress dialog appears, so it does not stay over
            // the dialog while the request runs.
            Common.hideSoftKeyboard(getActivity());
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A resident exception keeps its message, a certificate exception sets
            // CERTIFICATE_ERROR, and any other exception is logged and replaced by the generic
            // try-again message.
            try {
                mWebService.addBankAccount(getActivity(), mHolder, mRouting, mNumber, mType);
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
            // A detached fragment gets no UI updates from the finished request.
            if (getActivity() == null || !isAdded())
                return;
            Common.hideProgressDialog(getActivity());
            // The checks run in order: timeout logs out; a certificate error offers a retry with a
            // fresh task built from the same values; a non-empty message is shown as an error;
            // otherwise the account counts as created, the analytics event is logged and the
            // screen closes.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                Common.timeoutLogout(getActivity());
            else if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                Common.getInvalidCertificateAlertDialog(getActivity(), () -> new AddBankAccountTask(mHolder, mRouting, mNumber, mType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)).show();
            else if (!mWebService.getErrorMessage().isEmpty())
                Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
            else {
                Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAccountCreated.name());
                close();
            }
        }
    }

    /** Reads an international account's details (PaymentAccountGetInternationalWs) into the label. */
    private class InternationalDetailsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Its transit number, institution number and notes are read after the request returns.
         */
        private final BankAccount mAccount;
        /**
         * The label addContent added as a placeholder; its text is replaced in onPostExecute.
         */
        private final TextView mLabel;
        /**
         * Not final, because it is created inside doInBackground with the activity rather than
         * when the task is built.
         */
        private PaymentAccountGetInternationalWs mWebService;

        InternationalDetailsTask(BankAccount account, TextView label) {
            mAccount = account;
            mLabel = label;
        }

        /**
         * There is no progress dialog and no separate certificate branch here: a certificate
         * exception falls into the general branch and gives the try-again text.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService = new PaymentAccountGetInternationalWs(getActivity());
                mWebService.getInternationalPaymentAccount(mAccount);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
            } catch (Exception e) {
                Common.logException(e);
                mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment has been detached, the label is left as it is.
            if (getActivity() == null || !isAdded())
                return;
            // Errors are written into the label itself rather than shown in a dialog, so the rest
            // of the screen stays usable. On success the notes line is added only when the notes
            // are non-empty, for example "Transit number: …\nInstitution number: …" with no third
            // line.
            if (!mWebService.getErrorMessage().isEmpty())
                mLabel.setText(mWebService.getErrorMessage());
            else
                mLabel.setText(getString(R.string.payment_account_ach_transit_number) + ": " + mAccount.getTransitNumber() + "\n"
                        + getString(R.string.payment_account_ach_institution_number) + ": " + mAccount.getInstitutionNumber()
                        + (mAccount.getNotes() != null && !mAccount.getNotes().isEmpty() ? "\n" + mAccount.getNotes() : ""));
        }
    }

    /** Makes the account the default, or deletes it; then returns to the accounts. */
    private class BankAccountTask extends AsyncTask<Void, Void, Void> {
        private final BankAccount mAccount;
        private final boolean mDelete;
        /**
         * Declared as the base type so onPostExecute can read errors the same way for both
         * actions; the constructor picks the class matching mDelete, and doInBackground relies on
         * that pairing for its casts.
         */
        private final WebServiceUtil mWebService;

        BankAccountTask(BankAccount account, boolean delete) {
            mAccount = account;
            mDelete = delete;
            // delete=true uses the delete service; delete=false uses the make-default service.
            mWebService = delete ? new PaymentBankAccountDeleteWs() : new PaymentBankAccountDefaultWs();
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The cast follows mDelete, the same flag that chose the service class in the
            // constructor.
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
            // A detached fragment is left untouched.
            if (getActivity() == null || !isAdded())
                return;
            Common.hideProgressDialog(getActivity());
            // Timeout, then certificate (retry with the same account and action), then an error
            // message are checked in order. On success a delete closes the screen right away,
            // while make-default first shows a confirmation whose Done button closes it.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                Common.timeoutLogout(getActivity());
            else if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                Common.getInvalidCertificateAlertDialog(getActivity(), () -> new BankAccountTask(mAccount, mDelete).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)).show();
            else if (!mWebService.getErrorMessage().isEmpty())
                Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
            else if (mDelete)
                close();
            else
                Common.showConfirmationDialog(getActivity(), new SpannableString(getString(R.string.payment_account_ach_default_success)), null, "", true, null, null,
                        getString(R.string.done), view -> close());
        }
    }

    /** Leaves this screen after a change to the accounts, through the host's edit callback, which reloads the accounts. */
    private void close() {
        // When the host activity implements the card-edit callback, it decides what happens next;
        // otherwise this screen simply pops off the back stack.
        if (getActivity() instanceof PaymentAccountCardEditFragment.AccountPaymentCreditCardEditCallback)
            ((PaymentAccountCardEditFragment.AccountPaymentCreditCardEditCallback) getActivity()).onCreditCardEditCompleted();
        else
            getParentFragmentManager().popBackStack();
    }
}
