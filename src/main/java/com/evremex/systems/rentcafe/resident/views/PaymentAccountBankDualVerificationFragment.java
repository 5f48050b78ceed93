package com.evremex.systems.rentcafe.resident.views;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.utils.Common;

/**
 * Adding a bank account that is verified in two ways: instantly, through the bank-linking flow,
 * or by hand; with the instant verification's FAQ. The screen that opened it (the target
 * fragment) stays the target of the flow chosen.
 */
public class PaymentAccountBankDualVerificationFragment extends PlainScreenFragment {
    public static PaymentAccountBankDualVerificationFragment newInstance() {
        return new PaymentAccountBankDualVerificationFragment();
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_payments_accounts;
    }

    @Override
    protected void addContent(LinearLayout content) {
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        TextView instant = addText(content, profile.getDualVerificationInstantMessage());
        instant.setOnClickListener(v -> open(PaymentAccountBankFinicityFragment.newInstance(), "payment_accounts_bank_finicity"));
        Button faqButton = new Button(getContext());
        faqButton.setText(R.string.payment_account_ach_verify_dual_faq_title);
        faqButton.setOnClickListener(v -> open(PaymentAccountBankVerifyInstantFAQFragment.newInstance(), PaymentAccountBankVerifyInstantFAQFragment.FRAGMENT_NAME));
        content.addView(faqButton);
        TextView manual = addText(content, profile.getDualVerificationManualMessage());
        manual.setOnClickListener(v -> open(PaymentAccountBankFragment.newInstance(null), "fragment_payment_account_bank"));
    }

    /** Opens the screen in this screen's container, on the back stack. */
    private void open(Fragment fragment, String tag) {
        fragment.setTargetFragment(getTargetFragment(), 0);
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right)
                .replace(getId(), fragment)
                .addToBackStack(tag)
                .commit();
    }
}
