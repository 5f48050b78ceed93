package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.BankAccountForRefund;

/**
 * The bank account that refunds are paid to: the stored one, or the form for a new one.
 */
public class PaymentAccountBankForRefundFragment extends PlainScreenFragment {
    private static final String BUNDLE_KEY_BANK_ACCOUNT = "bundle_key_bank_account_for_refund";

    /**
     * @param bankAccount the stored account, or null for a new one
     */
    public static PaymentAccountBankForRefundFragment newInstance(BankAccountForRefund bankAccount) {
        PaymentAccountBankForRefundFragment fragment = new PaymentAccountBankForRefundFragment();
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
        BankAccountForRefund account = getArguments() != null ? (BankAccountForRefund) getArguments().getSerializable(BUNDLE_KEY_BANK_ACCOUNT) : null;
        if (account != null)
            addText(content, account.getAccountHolderName() + "\n" + account.getAccNumber());
    }
}
