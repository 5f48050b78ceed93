package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Adding a bank account that is verified in two ways (instant or by deposits).
 */
public class PaymentAccountBankDualVerificationFragment extends PlainScreenFragment {
    public static PaymentAccountBankDualVerificationFragment newInstance() {
        return new PaymentAccountBankDualVerificationFragment();
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_payments_accounts;
    }
}
