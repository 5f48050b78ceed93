package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * An autopay's payment details; the payment accounts list returns to the autopay start when this screen opened it.
 */
public class PaymentAutopayPaymentViewFragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_payments_auto_pay;
    }
}
