/*
 * Shows a stored card as two lines, the card association above the card number, taken from the
 * card newInstance put into the arguments.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.CreditCardAccount;

/**
 * The details of a stored credit or debit card.
 */
public class PaymentAccountCardViewFragment extends PlainScreenFragment {
    /**
     * Argument key for the card object.
     */
    private static final String BUNDLE_KEY_CARD = "bundle_key_card";

    public static PaymentAccountCardViewFragment newInstance(CreditCardAccount card) {
        PaymentAccountCardViewFragment fragment = new PaymentAccountCardViewFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_CARD, card);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_payments_accounts;
    }

    @Override
    protected void addContent(LinearLayout content) {
        // With no arguments, or a null card, the screen stays empty.
        CreditCardAccount card = getArguments() != null ? (CreditCardAccount) getArguments().getSerializable(BUNDLE_KEY_CARD) : null;
        if (card != null)
            addText(content, card.getCardAssociation() + "\n" + card.getCardNumber());
    }
}
