/*
 * Lists bank accounts with their verification status. newInstance puts the list into the
 * arguments, and addContent adds one text row per account: holder, masked number and a status
 * title. statusTitle maps each status to a string resource.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.util.ArrayList;

/**
 * The bank accounts whose verification is not finished, one row each with its status.
 */
public class PaymentAccountBankVerificationStatusFragment extends PlainScreenFragment {
    /**
     * Argument key under which the account list is stored and read back.
     */
    private static final String BUNDLE_KEY_BANK_ACCOUNTS = "bundle_key_bank_accounts";

    public static PaymentAccountBankVerificationStatusFragment newInstance(ArrayList<BankAccount> bankAccounts) {
        PaymentAccountBankVerificationStatusFragment fragment = new PaymentAccountBankVerificationStatusFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_BANK_ACCOUNTS, bankAccounts);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_payments_accounts;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void addContent(LinearLayout content) {
        // The list comes back from the arguments with an unchecked cast; with no arguments, or a
        // null list, nothing is shown.
        ArrayList<BankAccount> accounts = getArguments() != null ? (ArrayList<BankAccount>) getArguments().getSerializable(BUNDLE_KEY_BANK_ACCOUNTS) : null;
        if (accounts == null)
            return;
        // The rows follow the list order, three lines each, for example holder, then masked
        // number, then the status title.
        for (BankAccount account : accounts)
            addText(content, account.getAccountHolderName() + "\n" + account.getAccountNumberMasked() + "\n" + getString(statusTitle(account.getVerificationStatus())));
    }

    private static int statusTitle(Common.PaymentBankVerificationStatus status) {
        // Failed, InProgress and Locked each have their own title. Any other status falls to the
        // default and shows the verification-required title.
        switch (status) {
            case Failed:
                return R.string.payment_account_ach_verify_failed_title;
            case InProgress:
                return R.string.payment_account_ach_verify_in_progress_title;
            case Locked:
                return R.string.payment_account_ach_verify_locked_title;
            default:
                return R.string.payment_account_ach_verify_required_title;
        }
    }
}
