/*
 * Shows a FAQ screen where tapping any of seven question labels shows or hides the answer beneath
 * it. onCreateView inflates the layout and gives each question its own listener for its matching
 * answer. Once the activity exists, the fragment hides the keyboard and logs a content view. Each
 * resume re-checks inactivity, resets the title and tints the status bar. No fields hold state, so
 * whether an answer is open lives only in the view tree and is lost when the view is recreated.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;

public class PaymentAccountBankVerifyInstantFAQFragment extends Fragment {

    public static final String FRAGMENT_NAME = "payment_accounts_bank_verify_instant_faq";

    /**
     * Fragment needs a public no-argument constructor so the system can recreate it after a
     * configuration change or process restore.
     */
    public PaymentAccountBankVerifyInstantFAQFragment() {
    }


    /**
     * No arguments Bundle is set, so nothing from the caller survives recreation.
     */
    public static PaymentAccountBankVerifyInstantFAQFragment newInstance() {
        return new PaymentAccountBankVerifyInstantFAQFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        // The title is set again in onResume, so it is restored whenever the fragment returns to
        // the foreground.
        Common.setCustomTitle(getActivity(), getString(R.string.payment_account_ach_verify_dual_faq_title));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_payment_accounts_bank_verify_instant_faq, container,
                false);

        // Each tap looks up the answer again and flips it: VISIBLE becomes GONE, and any other
        // state, GONE or INVISIBLE, becomes VISIBLE. GONE also frees the answer's space, so the
        // list below closes up.
        view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_1_q).setOnClickListener((v) -> {
            View answer = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_1_a);
            answer.setVisibility(answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_2_q).setOnClickListener((v) -> {
            View answer = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_2_a);
            answer.setVisibility(answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_3_q).setOnClickListener((v) -> {
            View answer = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_3_a);
            answer.setVisibility(answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_4_q).setOnClickListener((v) -> {
            View answer = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_4_a);
            answer.setVisibility(answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_5_q).setOnClickListener((v) -> {
            View answer = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_5_a);
            answer.setVisibility(answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_6_q).setOnClickListener((v) -> {
            View answer = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_6_a);
            answer.setVisibility(answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_7_q).setOnClickListener((v) -> {
            View answer = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_7_a);
            answer.setVisibility(answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clears any keyboard left open by the previous screen.
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.payment_account_ach_verify_dual_faq_title));
        Window window = getActivity().getWindow();
        // setStatusBarColor only takes effect while the window draws its own system bar
        // backgrounds, so the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

}
