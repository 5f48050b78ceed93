/*
 * Renders the confirmation step of a one-time payment. onCreateView reads the account proxy,
 * payment detail and resident profile from the hosting PaymentMakeOneTimeActivity, styles the
 * selected payment source tile, builds the fee narrative and hands it to the activity, then wires
 * the confirm, info and terms controls. initBalances runs at the end of onCreateView and again on
 * each onResume; it fills the amount, discount, fee and total labels and relabels the confirm
 * button and terms text with the total. The host must be a PaymentMakeOneTimeActivity, because
 * getActivity() is cast to it without a check. Of the listener callbacks, only OnPaymentComplete
 * does anything: it hides the progress dialog.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.utils.LinkMovementMethodExtension;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Class that represents the one time payment screen three.
 */

public class PaymentMakeOneTimeStepThreeFrag extends Fragment implements Common.PaymentActivityListener  {
    /**
     * Assigned in onCreateView and rewritten by initBalances, so initBalances can only run after
     * onCreateView has looked these views up.
     */
    private TextView mAccountBalanceLabel, mTotalBalanceLabel, mServiceChargeLabel, mTermsLabel;
    private View mServiceChargeSection;
    private Button mConfirmBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment manager would not call onCreateOptionsMenu,
        // onPrepareOptionsMenu or onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the returned view is attached by the fragment manager.
        LinearLayout v = (LinearLayout)inflater.inflate(R.layout.fragment_payment_make_one_time_step_three,
                container, false);

        ((TextView)v.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_header))
                .setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        // Accessibility identifiers are set only in QA builds; the same pattern recurs for the
        // account tile, labels and confirm button.
        if (Common.IS_QA) {
            v.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_subheader).
                    setContentDescription(getString(R.string.acc_id_general_header_detail));

            v.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_header).
                    setContentDescription(getString(R.string.acc_id_general_header_title));
        }

        final PaymentMakeOneTimeActivity activity = (PaymentMakeOneTimeActivity) getActivity();
        // The fee word is "service" for PP2 profiles and "convenience" otherwise, lowercased with
        // Locale.US; serviceStr appends the lowercased fee string after a space.
        String service = getString(Common.getResidentProfile(getActivity()).isPP2() ? R.string.service :
                R.string.convenience).toLowerCase(Locale.US);

        String serviceStr = service + " " + getString(R.string.fee).toLowerCase();
        final PaymentMakeOneTimeActivity.PaymentAccountProxy account = activity.getPaymentAccountProxy();
        final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        View separatorLine = v.findViewById(R.id.section_fragment_payment_make_one_time_step_three_fee);

        // This is the same view later held in mServiceChargeSection, so initBalances may hide it
        // again when there is no service charge.
        separatorLine.setVisibility(View.VISIBLE);

        // isReadNote is set only in the 3DS branch; it makes the narrative dialog open as soon as
        // the screen is built.
        String notes = "" ;
        boolean isReadNote = false;

        PaymentDetail paymentDetail = activity.getPaymentDetail();
        // A payment counts as 3DS only when the profile supports it, a payment detail exists and
        // its selected third-party account is of type YPP_OB; initBalances repeats this test.
        boolean is3DS = Common.getResidentProfile(getActivity())
                .is3DSPaymentSupported() && paymentDetail != null &&
                paymentDetail.getSelectedThirdPartyAccount() != null
                && paymentDetail.getSelectedThirdPartyAccount().getAccountType() ==
                Common.PaymentThirdPartyType.YPP_OB ;

        // Branch order matters: 3DS wins over everything, then ACH, then PP2, then the generic
        // footnote. An ACH payment with no extra fee leaves notes empty. Within the ACH branch,
        // international profiles show the activity's service charge in local currency. Otherwise
        // the profile's formatted ACH fee is used, then its fee message, and else nothing.
        if (is3DS) {
            notes = Formatter.formatCustomNarrative(getString(R.string.payment_pay_ypp));
            isReadNote = true;
        } else if (account != null && account.paymentType == Common.PaymentType.ACH) {
            if (paymentDetail.getExtraFeeAmount() > 0) {
                if (residentProfile.isInternational()) {
                    notes = Formatter.formatCustomNarrative(getString(R.string.payment_pay_ach_fee,
                            Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(activity.getServiceCharge())));
                } else if (residentProfile.getAchFeeFormatted() != null && !residentProfile.getAchFeeFormatted().isEmpty()) {
                    notes = Formatter.formatCustomNarrative(getString(R.string.payment_pay_ach_fee, residentProfile.getAchFeeFormatted()));
                } else if (residentProfile.getAchFeeMessage() != null && !residentProfile.getAchFeeMessage().isEmpty()) {
                    notes = Formatter.formatCustomNarrative(residentProfile.getAchFeeMessage());
                }
            }
        } else if (residentProfile.isPP2()) {
            notes = Formatter
                    .formatCustomNarrative(getString(R.string.payment_fee_footnote_pp2, serviceStr));
        } else {
            notes = Formatter
                    .formatCustomNarrative(getString(R.string.payment_fee_footnote, serviceStr));
        }

        // A newline is inserted only when notes already has text, so an empty notes string yields
        // just the bottom bar's narrative.
        notes = (notes != null && !notes.isEmpty() ? notes + "\n" : notes)
                + activity.getBottomMenuBar().getNarrativeText();
        IconTextView source = (IconTextView)v.findViewById(R.id.fragment_payment_step_three_account);
        if (account != null) {
            boolean isBankAccountType = account.paymentType == Common.PaymentType.ACH;

            // Only bank accounts carry a checking/savings type
            boolean isChecking = isBankAccountType && ((BankAccount)account.mSource).getAccountType() ==
                    Common.PaymentBankAccountType.Checking;

            // Each branch sets a two-colour diagonal gradient with a corner radius of 10 pixels
            // and an icon. Debit and credit cards share one look. Any other payment type falls to
            // the default branch with the add-account icon.
            switch (account.paymentType) {
                case ACH:
                    int [] achColors = {Color.parseColor("#1b5663"),Color.parseColor("#113f58")};
                    GradientDrawable achGradientDrawable = new GradientDrawable(
                            GradientDrawable.Orientation.TL_BR, achColors);
                    achGradientDrawable.setCornerRadius(10);
                    source.setBackground(achGradientDrawable);

                    // Inside the ACH case isBankAccountType is already true, so the icon depends
                    // only on isChecking.
                    source.setIcon(isBankAccountType && isChecking ? R.drawable.ic_accounts_bank_checking : R.drawable.ic_accounts_bank);
                    break;
                case DebitCard:
                case CreditCard:
                    int [] creditDebitColors = {Color.parseColor("#1a7c59"),Color.parseColor("#0b5546")};
                    GradientDrawable dcGradientDrawable = new GradientDrawable(
                            GradientDrawable.Orientation.TL_BR, creditDebitColors);
                    dcGradientDrawable.setCornerRadius(10);
                    source.setBackground(dcGradientDrawable);

                    source.setIcon(R.drawable.ic_menu_payment);
                    break;
                default:
                    int [] payMethodColors = {Color.parseColor("#1A7C59"),Color.parseColor("#0B5546")};
                    GradientDrawable payMethodDrawable = new GradientDrawable(
                            GradientDrawable.Orientation.TL_BR, payMethodColors);
                    payMethodDrawable.setCornerRadius(10);
                    source.setBackground(payMethodDrawable);

                    source.setIcon(R.drawable.ic_account_add);
                    break;
            }

            // With an empty account name, the account number moves up into the header and the
            // subtext is cleared. For example, name "" and number "x1234" show "x1234" alone.
            String header = account.accountName.toUpperCase();
            String sub = account.accountNumber;
            if (header == null || header.length() == 0) {
                header = sub;
                sub = "";
            }

            source.setHeaderText(header);
            source.setSubText(sub);
            source.setSubTextVisible(View.VISIBLE);

            // Tapping the selected source returns to the previous step, where another account can
            // be chosen.
            source.setOnClickListener((View view) -> {
                    getActivity().onBackPressed();
            });

            if (Common.IS_QA) {
                source.setContentDescription(getString(R.string.acc_id_one_time_payment_confirm_account));
                source.getHeader().setContentDescription(String.format(getString(R.string.acc_id_payment_account_selected_name), 0));
            }

            // The legal label and the extra legal narrative appear only for ACH; the legal text is
            // appended to notes without a separating newline.
            v.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_legal)
                    .setVisibility(account.paymentType == Common.PaymentType.ACH ? View.VISIBLE : View.GONE);
            if (account.paymentType == Common.PaymentType.ACH) {
                notes += Formatter.formatCustomNarrative(getString(R.string.payment_legal_one_time_2));
            }
        }

        // The activity owns the narrative; the info icon and the 3DS auto-open both display it
        // through the bottom menu bar.
        activity.setNarrativeText(notes);

        if (isReadNote) {
            activity.getBottomMenuBar().showNarrativeDialog();
        }

        // Kept in fields so initBalances can refresh them on every resume.
        mAccountBalanceLabel = (TextView)v.findViewById(R.id.fragment_payment_make_one_time_step_three_account_balance);
        mTotalBalanceLabel = (TextView)v.findViewById(R.id.fragment_payment_make_one_time_step_three_total_balance);
        mServiceChargeLabel = (TextView)v.findViewById(R.id.fragment_payment_make_one_time_step_three_service_charge);
        mServiceChargeSection = v.findViewById(R.id.section_fragment_payment_make_one_time_step_three_fee);

        if (Common.IS_QA) {
            mTotalBalanceLabel.setContentDescription(getString(R.string.acc_id_one_time_payment_confirm_total));
            mAccountBalanceLabel.setContentDescription(getString(R.string.acc_id_one_time_payment_confirm_amount));
            mServiceChargeLabel.setContentDescription(getString(R.string.acc_id_one_time_payment_confirm_fee));
        }

        ((TextView)v.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_service_charge))
                .setText(Formatter.capitalizeFirstLetter(serviceStr));

        mConfirmBtn = v.findViewById(R.id.btn_fragment_payment_make_one_time_confirm_payment);

        if (Common.IS_QA) {
            mConfirmBtn.setContentDescription(getString(R.string.acc_id_submit));
        }

        // SRC_IN replaces the background's colour with the theme secondary colour while keeping
        // its shape.
        mConfirmBtn.getBackground().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary),
                android.graphics.PorterDuff.Mode.SRC_IN);

        // The progress dialog is shown only when an account exists and is not a third-party type;
        // makeOneTimePayment runs in every case, and OnPaymentComplete hides the dialog.
        mConfirmBtn.setOnClickListener((View view) -> {

            if (account != null && account.paymentType != Common.PaymentType.ThirdParty ) {
                activity.showProgressDialog(false);
            }

            activity.makeOneTimePayment();
        });

        ImageView infoImg = (ImageView)v.findViewById(R.id.btn_fragment_payment_make_one_time_step_three_service_info);

        infoImg.setColorFilter( ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        // Re-checks the host type at click time rather than reusing the captured activity
        // reference.
        infoImg.setOnClickListener((View view) -> {
            if (getActivity() instanceof PaymentMakeOneTimeActivity) {
                ((PaymentMakeOneTimeActivity)getActivity()).getBottomMenuBar().showNarrativeDialog();
            }
        });

        // This first terms text uses the plain "pay" word; the initBalances call at the end of
        // this method replaces it with one that names the total.
        String builtStr = getString(R.string.by_clicking_i_agree_to, getString(R.string.pay), getString(R.string.terms_and_conditions));
        SpannableStringBuilder infoBuilder = new SpannableStringBuilder(builtStr);

        // Opens InformationActivity with the resident profile passed as a Serializable extra under
        // "bundle_key_selected_profile".
        ClickableSpan infoClick = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                final Intent informationActivity = new Intent(getActivity(), InformationActivity.class);
                Bundle bundle = new Bundle();

                bundle.putSerializable("bundle_key_selected_profile",
                        Common.getResidentProfile(getActivity()));
                informationActivity.putExtras(bundle);

                startActivity(informationActivity);
            }
        };

        // The span starts at the first occurrence of the terms-and-conditions phrase and runs to
        // the end of the string, so any text after the phrase is clickable too.
        if (infoBuilder.length() > 0) {
            int first = builtStr.indexOf(getString(R.string.terms_and_conditions));
            int last =  builtStr.length();
            infoBuilder.setSpan(infoClick, first, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mTermsLabel = (TextView)v.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_terms);
        mTermsLabel.setText(infoBuilder);
        // Without a link movement method, the ClickableSpan would not receive taps.
        mTermsLabel.setMovementMethod(LinkMovementMethodExtension.getInstance());

        initBalances();
        return v;
    }

    /**
     * Hides the progress dialog whether or not a confirmation is to be shown.
     */
    @Override
    public void OnPaymentComplete(boolean shouldShowConfirmation) {
        Common.hideProgressDialog(getActivity());
    }



    /**
     * The remaining listener callbacks are deliberate no-ops on this step.
     */
    @Override
    public void OnGetPaymentAccountComplete(boolean isSuccessful) {}

    @Override
    public void OnGetAccountBalanceComplete(boolean isSuccessful) {}

    @Override
    public void OnPaymentConfigComplete(boolean isSuccessful) {}

    @Override
    public void OnGetPaymentFeeComplete(boolean isSuccessful) {}

    @Override
    public void OnCancelWebservice() {}

    @Override
    public void OnErrorMessage(String errMsg) {}

    /**
     * Logs an analytics content view named after this class with the Payment content type, then
     * passes 2 to the activity's setPaymentStep.
     */
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView (getActivity(),
                getClass().getSimpleName(),
                Common.AnalyticsContentType.Payment.name());
        ((PaymentMakeOneTimeActivity)getActivity()).setPaymentStep(2);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the totals when returning to this step, so that changes made elsewhere in the
        // flow (balance, fee, reward points) show up.
        initBalances();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back one step; close asks for confirmation and then finishes the whole
        // activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.action_close) {
            Common.showConfirmCancelDialog(getContext(), view -> getActivity().finish());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The close item is looked up defensively because the menu may not contain it; its icon is
        // wrapped so the tint does not alter the shared drawable's original colour state.
        MenuItem close = menu.findItem(R.id.action_close);

        if (close != null) {
            MenuItemCompat.setContentDescription(close, getString(Common.IS_QA ? R.string.acc_id_close : R.string.action_close));
            Drawable closeIcon = DrawableCompat.wrap(close.getIcon());
            DrawableCompat.setTint(closeIcon, ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
            close.setIcon(closeIcon);
        }

        super.onPrepareOptionsMenu(menu);
    }


    /**
     * Derives the displayed amounts from the activity's selected balance and service charge and
     * the payment detail's reward points, then rewrites the labels, confirm button and terms text.
     */
    private void initBalances() {
        NumberFormat formatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
        PaymentMakeOneTimeActivity activity = (PaymentMakeOneTimeActivity)getActivity();
        PaymentDetail pd = activity.getPaymentDetail();
        boolean is3DSSupport = Common.getResidentProfile(getActivity())
                .is3DSPaymentSupported();
        boolean is3DS = is3DSSupport && pd != null &&
                pd.getSelectedThirdPartyAccount() != null
                && pd.getSelectedThirdPartyAccount().getAccountType() ==
                Common.PaymentThirdPartyType.YPP_OB ;
        double rewardPointDiscount = 0.00d;

        // The discount is points times the value per point; for example, 500 points at 0.01 each
        // give 5.00. Without points, the discount stays 0.
        if (pd != null && pd.getRewardPointsForPayment() > 0) {
            rewardPointDiscount = pd.getRewardPointsForPayment() * pd.getRewardPointValue();
        }
        // The total is balance plus service charge, less the reward discount.
        // With a 100.00 balance, 2.95 charge and 5.00 discount, the amount label shows 95.00 and
        // the total shows 97.95.
        double totalBalance = activity.getSelectedAccountBalance() - rewardPointDiscount + activity.getServiceCharge();
        mAccountBalanceLabel.setText(formatter.format(activity.getSelectedAccountBalance() - rewardPointDiscount));
        mTotalBalanceLabel.setText(formatter.format(totalBalance));

        TextView txtDiscount;
        View discountSection;
        // During the call from onCreateView the view has not yet been returned, so getView() is
        // null and the reward section is only updated on later calls such as onResume.
        if(this.getView()!=null){
            discountSection = this.getView().findViewById(R.id.section_fragment_payment_make_one_time_step_three_reward_points);
            txtDiscount = this.getView().findViewById(R.id.fragment_payment_make_one_time_step_three_reward_points_value);

            if (pd != null && pd.getRewardPointsForPayment() > 0 && discountSection != null && txtDiscount != null) {
                discountSection.setVisibility(View.VISIBLE);
                txtDiscount.setText(formatter.format(rewardPointDiscount));
            } else if (discountSection != null) {
                discountSection.setVisibility(View.GONE);
            }
        }

        // For 3DS, the fee label shows a text note in a smaller size and the section is always
        // visible. Otherwise, it shows the formatted charge and the section is hidden when the
        // charge is zero or less.
        if (is3DS) {
            mServiceChargeLabel.setText(getString(R.string.payment_pay_ypp));
            mServiceChargeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.txt_size_small));
            mServiceChargeSection.setVisibility(View.VISIBLE);
        } else {
            mServiceChargeLabel.setText(formatter.format(activity.getServiceCharge()));
            mServiceChargeSection.setVisibility(activity.getServiceCharge() > 0 ?
                    View.VISIBLE : View.GONE);
        }

        // The total is formatted, inserted into the pay-amount string and uppercased; a 97.95
        // total is built into the button label this way.
        String payAmount = getString(R.string.pay_amount ,
                formatter.format(totalBalance)).toUpperCase();
        mConfirmBtn.setText(payAmount);

        // The terms text names the confirm button's current label
        String builtStr = getString(R.string.by_clicking_i_agree_to, payAmount,
                getString(R.string.terms_and_conditions));
        SpannableStringBuilder infoBuilder = new SpannableStringBuilder(builtStr);

        // Same target as the span built in onCreateView; it is rebuilt because the terms string
        // now embeds the pay amount.
        ClickableSpan infoClick = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                final Intent informationActivity = new Intent(getActivity(),
                        InformationActivity.class);
                Bundle bundle = new Bundle();

                bundle.putSerializable("bundle_key_selected_profile",
                        Common.getResidentProfile(getActivity()));
                informationActivity.putExtras(bundle);
                startActivity(informationActivity);
            }
        };

        // As in onCreateView, the clickable range runs from the terms phrase to the end of the
        // text.
        if (infoBuilder.length() > 0) {
            int first = builtStr.indexOf(getString(R.string.terms_and_conditions));
            int last = builtStr.length();
            infoBuilder.setSpan(infoClick, first, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mTermsLabel.setText(infoBuilder);
    }

    /**
     * Payment detail updates are not acted on here; the totals refresh only when initBalances
     * runs.
     */
    @Override
    public void OnPaymentDetailUpdate() {

    }
}
