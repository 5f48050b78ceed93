package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.BankAccount;

/**
 * A bank account: the details of a stored one, or the form for a new one.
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
        if (account != null)
            addText(content, account.getAccountHolderName() + "\n" + account.getAccountNumberMasked());
    }
}
