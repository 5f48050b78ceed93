package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Start of the autopay setup (back stack entry FRAGMENT_NAME). newInstance(true) opens it while
 * adding a bank account.
 */
public class PaymentAutopayStartFragment extends PlainScreenFragment {
    public static final String FRAGMENT_NAME = "payment_autopay_start";

    private static final String BUNDLE_KEY_IS_ADDING_BANK_ACCOUNT = "bundle_key_is_adding_bank_account";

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
}
