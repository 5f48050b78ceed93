package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Adding a bank account by linking it through the bank-linking service. The host (the target
 * fragment or activity) learns the outcome through AccountPaymentBankFinicityCallback.
 */
public class PaymentAccountBankFinicityFragment extends PlainScreenFragment {
    public interface AccountPaymentBankFinicityCallback {
        void onFinicityCompleted();

        void onFinicityCanceled();
    }

    public static PaymentAccountBankFinicityFragment newInstance() {
        return new PaymentAccountBankFinicityFragment();
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_payments_accounts;
    }
}
