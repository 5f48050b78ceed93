/*
 * Sets up, reviews and deletes the resident's autopay, all through run(), which sends each web
 * service request off the main thread. It then runs a callback only on success. addContent builds
 * the fields and buttons, shows the autopay cached in the profile, and starts three requests
 * together: the autopay info, the fixed monthly charges and the payment accounts. The loaded
 * charges and the chosen account number are shared state. Fixed save, PWIO review and save, and
 * variable review all read them along with the day, percentage and maximum fields. Each save or
 * delete reloads the autopay info, which updates the profile and the activity result before a
 * confirmation is shown.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.classes.AutoPayFixedCharge;
import com.evremex.systems.rentcafe.resident.classes.AutoPayMonthlyCharge;
import com.evremex.systems.rentcafe.resident.classes.AutoPayPwio;
import com.evremex.systems.rentcafe.resident.classes.AutoPayVariableCharge;
import com.evremex.systems.rentcafe.resident.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.webservices.AutoPayNewStyleFixedMonthlyChargesGetWs;
import com.evremex.systems.rentcafe.resident.webservices.AutoPayNewStyleFixedSetWs;
import com.evremex.systems.rentcafe.resident.webservices.AutoPayNewStylePwioDeleteWs;
import com.evremex.systems.rentcafe.resident.webservices.AutoPayNewStylePwioInfoGetWs;
import com.evremex.systems.rentcafe.resident.webservices.AutoPayNewStylePwioMonthlyChargesGetWs;
import com.evremex.systems.rentcafe.resident.webservices.AutoPayNewStylePwioSetWs;
import com.evremex.systems.rentcafe.resident.webservices.AutoPayNewStyleVariableDeleteWs;
import com.evremex.systems.rentcafe.resident.webservices.AutoPayNewStyleVariableInfoGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentAccountsGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentInfoGetWs;
import com.evremex.systems.rentcafe.resident.webservices.WebServiceUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Start of the autopay setup (back stack entry FRAGMENT_NAME). newInstance(true) opens it while
 * adding a bank account. It shows the monthly charges, the account autopay pays from and the
 * resident's monthly autopay, and sets up a fixed autopay (the monthly charges), a pay-what-I-owe
 * one (a percentage, at most a maximum; its review shows the coming charges) or reviews a variable
 * one, showing the terms before saving; a pay-what-I-owe or variable autopay can be deleted.
 */
public class PaymentAutopayStartFragment extends PlainScreenFragment {
    /**
     * Back-stack name other screens can use to return to this screen.
     */
    public static final String FRAGMENT_NAME = "payment_autopay_start";

    /**
     * Argument key for the flag newInstance stores.
     */
    private static final String BUNDLE_KEY_IS_ADDING_BANK_ACCOUNT = "bundle_key_is_adding_bank_account";

    /**
     * One AutoPay object is passed to every fixed, PWIO and variable request this screen sends.
     */
    private final AutoPay mAutoPay = new AutoPay();
    /**
     * Filled once by the fixed monthly charges request. saveFixed sums these charges, and
     * reviewVariable builds one variable charge per entry.
     */
    private final ArrayList<AutoPayMonthlyCharge> mMonthlyCharges = new ArrayList<>();
    /**
     * The unmasked number of the account autopay pays from. It stays null until the accounts
     * request returns, and stays null if the resident has no bank account and no card.
     */
    private String mAccountNumber;
    private TextView mChargesLabel;
    private TextView mAccountLabel;
    private TextView mAutopayLabel;
    private TextView mTermsLabel;
    private EditText mPayOnDayText;
    private EditText mPercentageText;
    private EditText mMaxAmountText;
    private Button mSaveButton;
    private Button mDeleteButton;

    public static PaymentAutopayStartFragment newInstance(boolean isAddingBankAccount) {
        PaymentAutopayStartFragment fragment = new PaymentAutopayStartFragment();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_IS_ADDING_BANK_ACCOUNT, isAddingBankAccount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_payments_auto_pay;
    }

    /**
     * The delete button must exist before showAutopay runs, because showAutopay sets its
     * visibility. The save button starts hidden and appears only after a PWIO review returns its
     * terms.
     */
    @Override
    protected void addContent(LinearLayout content) {
        mChargesLabel = addText(content, "");
        mAccountLabel = addText(content, "");
        mAutopayLabel = addText(content, "");
        mPayOnDayText = addField(content, R.id.txt_fragment_payment_autopay_pay_on_day, R.string.payment_autopay_pay_on_day, InputType.TYPE_CLASS_NUMBER);
        mPercentageText = addField(content, R.id.txt_fragment_payment_autopay_percentage, R.string.payment_autopay_percentage, InputType.TYPE_CLASS_NUMBER);
        mMaxAmountText = addField(content, R.id.txt_fragment_payment_autopay_max_amount, R.string.payment_autopay_max_amount, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        addButton(content, R.id.btn_fragment_payment_autopay_fixed, R.string.payment_autopay_fixed, v -> saveFixed());
        addButton(content, R.id.btn_fragment_payment_autopay_pwio, R.string.payment_autopay_pwio, v -> reviewPwio());
        addButton(content, R.id.btn_fragment_payment_autopay_variable, R.string.payment_autopay_variable, v -> reviewVariable());
        mTermsLabel = addText(content, "");
        mTermsLabel.setId(R.id.lbl_fragment_payment_autopay_terms);
        mSaveButton = addButton(content, R.id.btn_fragment_payment_autopay_save, R.string.payment_autopay_save, v -> savePwio());
        mSaveButton.setVisibility(View.GONE);
        mDeleteButton = addButton(content, R.id.btn_fragment_payment_autopay_delete, R.string.payment_autopay_delete, v -> delete(Common.getResidentProfile(getActivity()).isUsingPWIO()));
        // The cached profile values are shown at once; reloadAutopay then refreshes them from the
        // server. Its completion step does nothing here.
        showAutopay();
        reloadAutopay(() -> { });

        // The charges and accounts requests run at the same time as the autopay reload, each with
        // its own progress dialog and its own error handling.
        AutoPayNewStyleFixedMonthlyChargesGetWs chargesWs = new AutoPayNewStyleFixedMonthlyChargesGetWs();
        PaymentAccountsGetWs accountsWs = new PaymentAccountsGetWs();
        // The charges are added to mMonthlyCharges as well as shown, because the fixed and
        // variable actions read them later.
        run(chargesWs, () -> chargesWs.newStyleAutoPayFixedMonthlyChargesGet(getActivity()), () -> {
            mMonthlyCharges.addAll(chargesWs.getCharges());
            showCharges(chargesWs.getTitle(), mMonthlyCharges);
        });
        run(accountsWs, () -> accountsWs.getPaymentAccounts(getActivity()), () -> {
            // The first bank account is taken, then replaced by any default account after it. For
            // example, with A (not default), B (default) and C (not default), A is taken, B
            // replaces it, and C is skipped, so B is used.
            for (BankAccount account : accountsWs.getBankAccounts()) {
                if (mAccountNumber == null || account.isDefault())
                    mAccountNumber = account.getAccountNumberUnmasked();
            }
            // Cards are used only when there is no bank account. Credit cards come before debit
            // cards, and the first one is taken.
            ArrayList<CreditCardAccount> cards = new ArrayList<>(accountsWs.getCreditCardAccounts());
            cards.addAll(accountsWs.getDebitCardAccounts());
            if (mAccountNumber == null && !cards.isEmpty())
                mAccountNumber = cards.get(0).getCardNumber();
            // Only the last four characters are shown, for example "123456789" becomes
            // "XXXX-6789". A number shorter than four is shown whole, for example "12" becomes
            // "XXXX-12", because the start index is clamped at 0.
            mAccountLabel.setText(mAccountNumber != null
                    ? getString(R.string.payment_autopay_paid_from, "XXXX-" + mAccountNumber.substring(Math.max(0, mAccountNumber.length() - 4)))
                    : getString(R.string.payment_autopay_no_account));
        });
    }

    private String money(double amount) {
        // Formats with the currency code Common holds for the activity.
        return Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(amount);
    }

    private void showCharges(String title, ArrayList<AutoPayMonthlyCharge> charges) {
        // Each charge becomes one line of date and notes, trimmed, then ": " and the amount. The
        // final trim drops the leading newline when the title is empty, as in the PWIO review.
        StringBuilder text = new StringBuilder(title);
        for (AutoPayMonthlyCharge charge : charges)
            text.append('\n').append((charge.getDate() + " " + charge.getNotes()).trim()).append(": ").append(money(charge.getAmount()));
        mChargesLabel.setText(text.toString().trim());
    }

    /**
     * The resident's monthly autopay as the profile holds it, when there is one. Only a
     * pay-what-I-owe or a variable (payment manager) autopay has a delete service.
     */
    private void showAutopay() {
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        double amount = profile.getMonthlyAutoPayment();
        // The amount line is left empty when the amount is zero or negative.
        mAutopayLabel.setText(amount > 0 ? getString(R.string.menu_payments_auto_pay) + ": " + money(amount) : "");
        // The button is shown for PWIO or payment manager; delete() then picks the PWIO service
        // only when the profile is using PWIO.
        mDeleteButton.setVisibility(profile.isUsingPWIO() || profile.isUsingPaymentManager() ? View.VISIBLE : View.GONE);
    }

    /** Reloads the monthly autopay into the profile, which goes back to the screen that opened this one, then runs done. */
    private void reloadAutopay(Runnable done) {
        PaymentInfoGetWs ws = new PaymentInfoGetWs();
        // The reloaded values are written into the shared profile before showAutopay reads them.
        run(ws, () -> ws.accountInfoGet(getActivity()), () -> {
            ResidentProfile profile = Common.getResidentProfile(getActivity());
            profile.setMonthlyAutoPayment(ws.getMonthlyAutoPayAmount());
            profile.setIsUsingPWIO(ws.isUsingPWIO());
            profile.setIsUsingPaymentManager(ws.isUsingPaymentManager());
            showAutopay();
            // The updated profile is passed as the activity result under
            // "bundle_key_selected_profile", so the screen that opened this one receives the new
            // values.
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("bundle_key_selected_profile", profile));
            done.run();
        });
    }

    /**
     * Builds a hinted EditText with the given id and input type and appends it to content.
     */
    private EditText addField(LinearLayout content, int id, int hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setId(id);
        field.setHint(hint);
        field.setInputType(inputType);
        content.addView(field);
        return field;
    }

    /**
     * Builds a button with the given id, text and click handler, appends it to content and returns
     * it for later visibility changes.
     */
    private Button addButton(LinearLayout content, int id, int text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        content.addView(button);
        return button;
    }

    /**
     * An empty or non-numeric day gives 0, for example "" or "abc" gives 0, instead of an
     * exception.
     */
    private int payOnDay() {
        try {
            return Integer.parseInt(mPayOnDayText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Parses the trimmed text, for example " 12.5 " gives 12.5. Empty or invalid text gives 0.
     */
    private double amount(EditText field) {
        try {
            return Double.parseDouble(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Built anew from the current fields on each call. savePwio therefore sends the values present
     * at save time, not those that were reviewed.
     */
    private AutoPayPwio pwio() {
        // The start date is now, and the roommate list is always empty.
        AutoPayPwio pwio = new AutoPayPwio();
        pwio.setSelectedAccountUnmasked(mAccountNumber);
        pwio.setPayOnDay(payOnDay());
        pwio.setPercentage(amount(mPercentageText));
        pwio.setMaxAmount(amount(mMaxAmountText));
        pwio.setStartDate(Calendar.getInstance());
        pwio.setRoommates(new ArrayList<>());
        return pwio;
    }

    private void saveFixed() {
        AutoPayFixedCharge charge = new AutoPayFixedCharge();
        // The fixed amount is the sum of the loaded monthly charges, for example 1200.00 and 50.00
        // give 1250.00. Before the charges request returns, the list is empty and the total is 0.
        double total = 0;
        for (AutoPayMonthlyCharge monthlyCharge : mMonthlyCharges)
            total += monthlyCharge.getAmount();
        charge.setAmount(total);
        charge.setSelectedAccountUnmasked(mAccountNumber);
        charge.setPayOnDay(payOnDay());
        charge.setStartDate(Calendar.getInstance());
        AutoPayNewStyleFixedSetWs ws = new AutoPayNewStyleFixedSetWs();
        // After a successful save, the autopay is reloaded first, and only then is the
        // confirmation shown with the service's card and email messages.
        run(ws, () -> ws.saveNewStyleAutoPayFixed(getActivity(), charge, mAutoPay),
                () -> reloadAutopay(() -> showSaved(ws.getCreditCardPaymentMessage(), ws.getConfirmationEmailMessage())));
    }

    private void reviewPwio() {
        // The PWIO charges replace the fixed charges in the charges label, with no title. This
        // request and the info request below run at the same time.
        AutoPayNewStylePwioMonthlyChargesGetWs chargesWs = new AutoPayNewStylePwioMonthlyChargesGetWs();
        run(chargesWs, () -> chargesWs.newStyleAutoPayPwioMonthlyChargesGet(getActivity()), () -> showCharges("", chargesWs.getCharges()));
        AutoPayNewStylePwioInfoGetWs ws = new AutoPayNewStylePwioInfoGetWs();
        // The save button appears only after the info request succeeds, so a PWIO autopay can be
        // saved only after its terms have been shown.
        run(ws, () -> ws.newStyleAutoPayPwioInfoGet(getActivity(), pwio(), mAutoPay), () -> {
            showTerms(ws.getTermMessage(), ws.getWarnings());
            mSaveButton.setVisibility(View.VISIBLE);
        });
    }

    private void savePwio() {
        AutoPayNewStylePwioSetWs ws = new AutoPayNewStylePwioSetWs();
        run(ws, () -> ws.saveNewStyleAutoPayPWIO(getActivity(), pwio(), mAutoPay), () -> {
            // The save button is hidden again, so a new save needs a fresh review.
            mSaveButton.setVisibility(View.GONE);
            reloadAutopay(() -> showSaved(ws.getCreditCardPaymentMessage(), ws.getConfirmationEmailMessage()));
        });
    }

    private void reviewVariable() {
        ArrayList<AutoPayVariableCharge> charges = new ArrayList<>();
        // One variable charge per loaded monthly charge, with ids starting at 1. For example,
        // three charges give ids 1, 2 and 3, all with the same account, day, percentage and
        // maximum. With no charges loaded the list is empty.
        for (int i = 0; i < mMonthlyCharges.size(); i++) {
            AutoPayVariableCharge charge = new AutoPayVariableCharge();
            charge.setChargeId(i + 1);
            charge.setSelectedAccountUnmasked(mAccountNumber);
            charge.setPayOnDay(payOnDay());
            // The percentage is truncated to an int, for example 12.9 becomes 12.
            charge.setPercentage((int) amount(mPercentageText));
            charge.setMaxAmount(amount(mMaxAmountText));
            charge.setStartDate(Calendar.getInstance());
            charges.add(charge);
        }
        AutoPayNewStyleVariableInfoGetWs ws = new AutoPayNewStyleVariableInfoGetWs();
        run(ws, () -> ws.getNewStyleAutoPayVariableInfo(getActivity(), charges, mAutoPay), () -> showTerms(ws.getTermMessage(), ws.getWarnings()));
    }

    private void delete(boolean isPwio) {
        // Both services are built, but run() gets only the one matching isPwio, so errors are read
        // from the service that was actually called.
        AutoPayNewStylePwioDeleteWs pwioWs = new AutoPayNewStylePwioDeleteWs();
        AutoPayNewStyleVariableDeleteWs variableWs = new AutoPayNewStyleVariableDeleteWs();
        run(isPwio ? pwioWs : variableWs, () -> {
            if (isPwio)
                pwioWs.deleteNewStyleAutoPayPwio(getActivity());
            else
                variableWs.deleteNewStyleAutoPayVariable(getActivity());
        }, () -> reloadAutopay(() ->
                Common.showConfirmationDialog(getActivity(), new SpannableString(getString(R.string.payment_autopay_deleted)), null, "", true,
                        null, null, getString(R.string.done), null)));
    }

    private void showTerms(String terms, ArrayList<String> warnings) {
        // A null terms message counts as empty. Each warning goes on its own line, and the trim
        // removes the leading newline when there are no terms.
        StringBuilder text = new StringBuilder(terms != null ? terms : "");
        for (String warning : warnings)
            text.append('\n').append(warning);
        mTermsLabel.setText(text.toString().trim());
    }

    private void showSaved(String cardMessage, String emailMessage) {
        // Either message may be null. With only one present, the trim leaves just that message
        // without the joining newline.
        String message = ((cardMessage != null ? cardMessage : "") + "\n" + (emailMessage != null ? emailMessage : "")).trim();
        Common.showConfirmationDialog(getActivity(), new SpannableString(getString(R.string.payment_autopay_saved)), message, "", true,
                null, null, getString(R.string.done), null);
    }

    /**
     * A request body that may throw, so run() can sort its exceptions into error states.
     */
    private interface Request {
        void send() throws Exception;
    }

    /** Sends a request off the main thread; on success runs done, else shows the reply's error. */
    private void run(WebServiceUtil webService, Request request, Runnable done) {
        // Each call creates and starts a new task on the thread pool.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Several run() calls can be in progress at once, as in addContent; each shows the
                // progress dialog here and hides it in onPostExecute.
                Common.showProgressDialog(getActivity());
            }

            @Override
            protected Void doInBackground(Void... params) {
                // A resident exception keeps its message, a certificate exception sets
                // CERTIFICATE_ERROR, and any other exception is logged and replaced by the
                // try-again text.
                try {
                    request.send();
                } catch (RentCafeResidentException e) {
                    webService.setErrorMessage(e.getMessage());
                } catch (RentCafeCertificateException e) {
                    webService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                } catch (Exception e) {
                    Common.logException(e);
                    webService.setErrorMessage(getString(R.string.err_msg_general_try_again));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // After detachment, done is not run and the screen is left untouched.
                if (getActivity() == null || !isAdded())
                    return;
                Common.hideProgressDialog(getActivity());
                // Timeout is checked first and logs out. A certificate error offers a retry that
                // calls run() again with the same service object, request and callback. Next a
                // non-empty error message is shown. Only when none of these applies is done run.
                if (webService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (webService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> run(webService, request, done)).show();
                else if (!webService.getErrorMessage().isEmpty())
                    Common.showErrorMessage(getActivity(), webService.getErrorMessage());
                else
                    done.run();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
