/*
 * Lets a resident choose how much to pay in the first step of a one-time payment: the full
 * balance, a typed amount, a percentage of the balance, or a chosen set of unpaid charges.
 * onCreateView reads the host activity's PaymentDetail and the resident profile to decide which
 * options are visible or disabled. It then wires the radio views, text formatters and listeners
 * that copy the chosen amount into the activity. A shared skipDistribution flag on the payment
 * detail decides whether per-charge amounts picked in the charge dialog are kept or zeroed on the
 * next option click. The Next button pushes the payment-accounts fragment only after an option is
 * checked and the activity accepts the amount, while side panels offer an alternative pay page, a
 * deferral dialog and a background impression post.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.IconActionDropDownItem;
import com.evremex.systems.rentcafe.resident.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.controls.RadioBalanceView;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * This fragment is used to show the balance amount and prompt the user for
 * a custom balance amount and/or percentage of the balance they would like to pay.
 */

public class PaymentMakeOneTimeStepOneFrag extends Fragment implements Common.PaymentActivityListener {

    /**
     * Copied from the payment detail in onCreateView; together they pick which options are
     * enabled, which note text appears and which branch the Next button takes. Both stay false
     * when no payment detail is available.
     */
    private boolean mPartialPaymentsAllowed;
    private boolean mPrePaymentsAllowed;

    private TextView mTitleLabel;
    private TextView mErrorLabel;
    /**
     * Four radio options; the first is the full balance, which is never editable here. Their
     * checked states are read together by the click command and by onResume to decide whether Next
     * is active.
     */
    private RadioBalanceView mCurrentBalanceView;
    private RadioBalanceView mCustomBalanceView;
    private RadioBalanceView mPercentageView;
    private RadioBalanceView mChargeSelectView;
    private View mAlternativeContainer;
    private ImageView mAlternativeView;
    private Button mAlternativePayButton;
    private Button mNextBtn;
    /**
     * Taken from the host activity and shared with it, so the per-charge amounts and the
     * skipDistribution flag set here are the ones the activity holds.
     */
    private PaymentDetail mPaymentDetail;

    //Bundle Keys
    private final static String BUNDLE_KEY_TITLE = "bundle_key_fragment_title";

    /**
     * Null unless a non-empty title was passed in the arguments; forwarded unchanged to the
     * payment-accounts fragment.
     */
    private String mTitle;

    /**
     * Stores the title in the arguments bundle so it survives fragment re-creation; onCreate reads
     * it back under the same key.
     */
    public static PaymentMakeOneTimeStepOneFrag newInstance (String Title) {

        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TITLE, Title);
        PaymentMakeOneTimeStepOneFrag fragment = new PaymentMakeOneTimeStepOneFrag();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them, which
     * is why state arrives only through the arguments set by newInstance.
     */
    public PaymentMakeOneTimeStepOneFrag () {}    //mandatory empty constructor.

    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected below to be called for this
        // fragment.
        setHasOptionsMenu(true);

        // An absent or empty title leaves mTitle null rather than storing an empty string.
        if (getArguments() != null && getArguments().getString(BUNDLE_KEY_TITLE) != null && !getArguments().getString(BUNDLE_KEY_TITLE).isEmpty())
            mTitle = getArguments().getString(BUNDLE_KEY_TITLE);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        // Kept as the concrete activity type because the balance, custom-amount, validation and
        // payment-detail calls below live on it.
        final PaymentMakeOneTimeActivity mActivity = (PaymentMakeOneTimeActivity)getActivity();

        final LinearLayout view = (LinearLayout)inflater.inflate(R.layout.fragment_payment_make_one_time_step_one, container, false);

        if (getActivity() instanceof PaymentMakeOneTimeActivity) {
            ((PaymentMakeOneTimeActivity)getActivity()).setPaymentStep(0);
            mPaymentDetail = ((PaymentMakeOneTimeActivity)getActivity()).getPaymentDetail();
        }

        if (mPaymentDetail != null) {
            mPartialPaymentsAllowed = mPaymentDetail.isPartialPaymentAllowed();
            mPrePaymentsAllowed = mPaymentDetail.isPrepaymentAllowed();
        }

        mErrorLabel = (TextView) view.findViewById(R.id.lbl_fragment_payment_make_onetime_step_one_error);

        mTitleLabel = (TextView)view.findViewById(R.id.lbl_fragment_payment_make_one_time_step_one_title);

        // Moving focus to the focusable title means the screen opens with focus off the amount
        // fields; the current-balance click does the same after hiding the keyboard.
        mTitleLabel.setFocusable(true);

        mTitleLabel.setFocusableInTouchMode(true);

        mTitleLabel.requestFocus();

        mTitleLabel.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));

        mCurrentBalanceView = (RadioBalanceView)view.findViewById(R.id.rbv_CurrentBalance);
        mCurrentBalanceView.getRadioButton().setContentDescription(getString(R.string.acc_id_payment_pay_total_balance));
        mCurrentBalanceView.setCurrencyCode(Common.getCurrencyCode(getActivity()));
        mCurrentBalanceView.setText(getString(R.string.payment_pay_total));
        // The full-balance option only displays the activity's balance; setBalanceEditable(false)
        // keeps it read-only, and its accessibility text carries the raw amount.
        mCurrentBalanceView.setBalance(mActivity.getAccountBalance());
        mCurrentBalanceView.setBalanceEditable(false);
        mCurrentBalanceView.getEditText().setContentDescription(getString(R.string.payment_pay_total) + " " + mActivity.getAccountBalance());

        // Choosing the full balance clears skipDistribution, so the click command below zeroes any
        // amounts picked per charge.
        mCurrentBalanceView.addOnClickEvent(() -> {
            mPaymentDetail.setDoesSkipDistribution(false);
            Common.hideSoftKeyboard(getActivity());
            mTitleLabel.requestFocus();
        });

        final ResidentProfile residentProfile = Common.getResidentProfile(mActivity);

        // Charge selection comes in two exclusive modes keyed on whether partial payments are
        // allowed, each needing a positive balance, a profile or payment-detail setting and at
        // least one unpaid charge. Example: partial payments off, balance 800, profile flag on and
        // three charges make showChargeSelectOption true and the partial variant false.
        final boolean showChargeSelectOption = !mPartialPaymentsAllowed
                && mActivity.getAccountBalance() > 0
                && (residentProfile.shouldShowPaymentChargeSelect())
                && mPaymentDetail.getUnpaidCharges() != null
                && !mPaymentDetail.getUnpaidCharges().isEmpty();

        // In this mode the custom-amount and percentage options are hidden and disabled below, so
        // charge selection is the only alternative to the full balance.
        final boolean showPartialPayChargeSelectOption = mPartialPaymentsAllowed
                && mActivity.getAccountBalance() > 0
                && (residentProfile.shouldShowPaymentChargeSelectInApp() || mPaymentDetail.shouldShowPaymentChargeSelectInApp())
                && mPaymentDetail.getUnpaidCharges() != null
                && !mPaymentDetail.getUnpaidCharges().isEmpty();

        // The percentage option needs partial payments, a positive balance and the profile switch;
        // the same value also controls the percent label under the custom amount.
        final boolean showPercentagePaymentContainer = mPartialPaymentsAllowed
                && mActivity.getAccountBalance() > 0
                && residentProfile.shouldShowPaymentPercentageBox();

        final boolean showAlternativePayOptions = residentProfile.showAlternativePayOptions();

        mCustomBalanceView = (RadioBalanceView)view.findViewById(R.id.rbv_CustomBalance);
        mCustomBalanceView.getRadioButton().setContentDescription(getString(R.string.acc_id_payment_pay_custom_amount));
        mCustomBalanceView.setCurrencyCode(Common.getCurrencyCode(getActivity()));
        mCustomBalanceView.setText(getString(R.string.payment_pay_custom_amount));
        mCustomBalanceView.setPlaceholder(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(0.0));
        // This detail label shows the typed amount as a share of the balance, so it is only shown
        // when the percentage option is available too.
        mCustomBalanceView.getBalanceDetailLabel().setVisibility(showPercentagePaymentContainer ? View.VISIBLE : View.GONE);

        // Like every option other than charge selection, a click clears skipDistribution.
        mCustomBalanceView.addOnClickEvent(() -> mPaymentDetail.setDoesSkipDistribution(false));

        // When neither partial payment nor prepayment is allowed, the option stays visible but
        // disabled and a click explains that the full amount is required; in partial charge-select
        // mode it is hidden outright.
        if (showPartialPayChargeSelectOption) {
            mCustomBalanceView.setVisibility(View.GONE);
            mCustomBalanceView.getEditText().setFocusableInTouchMode(false);
            mCustomBalanceView.getEditText().setFocusable(false);
            mCustomBalanceView.getRadioButton().setEnabled(false);
            mCustomBalanceView.setEnabled(false);
        } else if (!mPartialPaymentsAllowed && !mPrePaymentsAllowed) {
            mCustomBalanceView.getEditText().setFocusableInTouchMode(false);
            mCustomBalanceView.getEditText().setFocusable(false);
            mCustomBalanceView.getRadioButton().setEnabled(false);
            mCustomBalanceView.setEnabled(false);
            mCustomBalanceView.addOnClickEvent(() -> Common.createInformationDialog(getActivity(), "", getString(R.string.payment_pay_invalid_full)));
        }

        // Two fixed fraction digits; reused for the percentage placeholder and by the percentage
        // text watcher, which captures this instance.
        DecimalFormat decimalFormatter = new DecimalFormat();
        decimalFormatter.setMinimumFractionDigits(2);
        decimalFormatter.setMaximumFractionDigits(2);

        mPercentageView = (RadioBalanceView)view.findViewById(R.id.rbv_percentage);
        mPercentageView.setInputMode(RadioBalanceView.InputMode.Percentage);
        mPercentageView.setText(getString(R.string.payment_pay_percentage));
        mPercentageView.setVisibility(showPercentagePaymentContainer ? View.VISIBLE : View.GONE);
        mPercentageView.setPlaceholder(String.format("%s%%", decimalFormatter.format(0.0)));
        mPercentageView.getBalanceDetailLabel().setVisibility(View.VISIBLE);

        mPercentageView.addOnClickEvent(() -> mPaymentDetail.setDoesSkipDistribution(false));

        // Same visibility and enable rules as the custom-amount option above.
        if (showPartialPayChargeSelectOption) {
            mPercentageView.setVisibility(View.GONE);
            mPercentageView.getEditText().setFocusableInTouchMode(false);
            mPercentageView.getEditText().setFocusable(false);
            mPercentageView.getRadioButton().setEnabled(false);
            mPercentageView.setEnabled(false);
        } else if (!mPartialPaymentsAllowed && !mPrePaymentsAllowed) {
            mPercentageView.getEditText().setFocusableInTouchMode(false);
            mPercentageView.getEditText().setFocusable(false);
            mPercentageView.getRadioButton().setEnabled(false);
            mPercentageView.setEnabled(false);
            mPercentageView.addOnClickEvent(() -> Common.createInformationDialog(getActivity(), "", getString(R.string.payment_pay_invalid_full)));
        }

        mChargeSelectView = (RadioBalanceView) view.findViewById(R.id.rbv_charge_select);
        // When the payment detail already carries skipDistribution, the placeholder starts at the
        // sum of the charges' amountToPay; otherwise it shows zero. Example: amounts of 300 and
        // 150 give a placeholder of 450.
        double accumulativeAmount = 0.0;
        if (mPaymentDetail.skipDistribution()) {
            for (UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges()) {
                accumulativeAmount += unpaidCharge.getAmountToPay();
            }
        }
        mChargeSelectView.getRadioButton().setContentDescription(getString(R.string.acc_id_payment_pay_select_charges));
        mChargeSelectView.setInputMode(RadioBalanceView.InputMode.Currency);
        mChargeSelectView.setText(getString(R.string.payment_pay_select_charges));
        mChargeSelectView.setVisibility((showChargeSelectOption || showPartialPayChargeSelectOption) ? View.VISIBLE : View.GONE);
        mChargeSelectView.setPlaceholder(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(accumulativeAmount));
        mChargeSelectView.getBalanceDetailLabel().setVisibility(View.VISIBLE);
        // The amount is never typed here; it changes only through the charge dialog, which writes
        // the running total into the placeholder.
        mChargeSelectView.setBalanceEditable(false);

        mChargeSelectView.addOnClickEvent(() -> {
            // With no unpaid charges the click opens nothing.
            if(mPaymentDetail == null || mPaymentDetail.getUnpaidCharges() == null || mPaymentDetail.getUnpaidCharges().size() == 0) {
                return;
            }

            // Only charges with an unpaid amount above zero are offered, and those already
            // carrying a positive amountToPay start selected, so reopening the dialog restores the
            // previous choice.
            List<UnpaidCharge> payingUnpaidCharges = new ArrayList<>(), unpaidCharges = new ArrayList<>();
            for (UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges()) {
                if (unpaidCharge.getUnpaidAmount() > 0) {
                    unpaidCharges.add(unpaidCharge);
                }
                if (unpaidCharge.getAmountToPay() > 0) {
                    payingUnpaidCharges.add(unpaidCharge);
                }
            }
            IconActionDropDown dropDown = view.findViewById(R.id.dd_fragment_payment_charge_select);
            dropDown.setTitle(getString(R.string.payment_pay_select_charges));
            dropDown.setValidationMode(0);
            dropDown.setShowSearchBar(false);
            dropDown.setEnabled(true);
            dropDown.setIsMultiSelect(true);
            dropDown.setDismissOnSelect(false);
            dropDown.setObjects(unpaidCharges);
            dropDown.selectObjects(payingUnpaidCharges);

            // Each change rebuilds the amounts from the whole selection: a selected charge,
            // matched by charge id, pays its full unpaid amount and every other charge pays zero.
            // Example: charges A (unpaid 500) and B (unpaid 250) with only B selected give B 250,
            // A 0 and a placeholder of 250.
            dropDown.setOnOptionSelectedListener((dropDown1, value, option) -> {
                // The dialog can outlive this fragment's view, so nothing is updated once the view
                // is gone.
                if (getView() == null)
                    return;
                try {
                    List<IconActionDropDownItem> selectedUnpaidCharges = dropDown.getSelectedOptionObjects();
                    if (selectedUnpaidCharges == null) {
                        selectedUnpaidCharges = new ArrayList<>();
                    }
                    double amountToPay = 0;
                    for (UnpaidCharge eachUnpaidCharge : mPaymentDetail.getUnpaidCharges()) {
                        boolean chargeFound = false;
                        for (IconActionDropDownItem eachSelectedUnpaidCharge : selectedUnpaidCharges) {
                            if (eachSelectedUnpaidCharge instanceof UnpaidCharge && ((UnpaidCharge) eachSelectedUnpaidCharge).getChargeId() == eachUnpaidCharge.getChargeId()) {
                                eachUnpaidCharge.setSelectedToPay(true);
                                eachUnpaidCharge.setAmountToPay(eachUnpaidCharge.getUnpaidAmount());
                                amountToPay += eachUnpaidCharge.getUnpaidAmount();
                                chargeFound = true;
                                break;
                            }
                        }
                        if (!chargeFound) {
                            eachUnpaidCharge.setSelectedToPay(false);
                            eachUnpaidCharge.setAmountToPay(0.0);
                        }
                    }
                    mChargeSelectView.setPlaceholder(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(amountToPay));
                } catch (Exception e) {
                    Common.logException(e);
                }

            });

            dropDown.showOptionsDialog();
            // While this flag is true the click command leaves the per-charge amounts alone; every
            // other option's own click handler clears it again.
            mPaymentDetail.setDoesSkipDistribution(true);
        });

        // Trimmed caption, or empty when the profile has none; an empty caption falls back to
        // stock strings for both the page title and the button text.
        String alternativeTitle = residentProfile.getAlternativePayOptionsCaption() != null ? residentProfile.getAlternativePayOptionsCaption().trim() : "";

        mAlternativeContainer =  view.findViewById(R.id.container_fragment_payment_make_one_time_alternative);
        mAlternativeView = (ImageView)view.findViewById(R.id.rbv_alternative);
        mAlternativePayButton = (Button) view.findViewById(R.id.btn_fragment_payment_make_one_time_alternative_pay);

        // Opens the alternative pay URL in a WebViewFragment hosted by BlankActivity, passing the
        // fragment name, its arguments and the selected profile; back navigation and cancel are
        // turned off inside that page.
        View.OnClickListener alternativePayOptionListener = v -> {
            mPaymentDetail.setDoesSkipDistribution(false);

            Bundle argument = new Bundle();
            argument.putString("bundle_key_url", residentProfile.getAlternativePayOptionsUrl());
            argument.putString("bundle_key_title", !alternativeTitle.isEmpty() ? alternativeTitle : getString(R.string.payment_pay_alternative));
            argument.putBoolean("bundle_key_can_go_back", false);
            argument.putBoolean("bundle_key_show_cancel", false);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            bundle.putParcelable("bundle_key_start_fragment_with_args", argument);
            bundle.putString("bundle_key_fragment_title", getString(R.string.payment_pay_alternative));
            bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));

            Intent newIntent = new Intent(getActivity(), BlankActivity.class);
            newIntent.putExtras(bundle);
            startActivity(newIntent);
        };

        if (showAlternativePayOptions) {
            // The type is compared trimmed and without regard to case; a match shows a tinted text
            // button in place of the image.
            boolean isZenbaseOption =
                    residentProfile.getAlternativePayOptionsType() != null &&
                    residentProfile.getAlternativePayOptionsType().trim().equalsIgnoreCase("Zenbase");
            mAlternativeContainer.setVisibility(View.VISIBLE);

            if (isZenbaseOption) {
                mAlternativeView.setVisibility(View.GONE);
                mAlternativePayButton.setVisibility(View.VISIBLE);
                mAlternativePayButton.setText(alternativeTitle.isEmpty() ? getString(R.string.payment_pay_alternative_split_rent) : alternativeTitle);
                // mutate() gives this button its own drawable state, so the colour filter does not
                // tint other views sharing the same background drawable.
                mAlternativePayButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.alternative_pay_split_rent_button), PorterDuff.Mode.SRC_IN);
            } else {
                mAlternativeView.setVisibility(View.VISIBLE);
                mAlternativePayButton.setVisibility(View.GONE);
            }
            // Both controls get the same listener whichever one is visible, and an impression is
            // sent each time the alternative options are shown.
            mAlternativeView.setOnClickListener(alternativePayOptionListener);
            mAlternativePayButton.setOnClickListener(alternativePayOptionListener);
            sendFlexImpression(residentProfile);
        } else {
            // Besides hiding the container, both controls are disabled so neither can be
            // triggered.
            mAlternativeContainer.setVisibility(View.GONE);
            mAlternativeView.setEnabled(false);
            mAlternativePayButton.setEnabled(false);
        }

        mCurrentBalanceView.linkView(mCustomBalanceView);
        mCurrentBalanceView.linkView(mPercentageView);
        mCurrentBalanceView.linkView(mChargeSelectView);
        mCustomBalanceView.linkView(mPercentageView);

        // The deferral section needs the feature flag, a non-empty URL and a known status; the
        // same value also guards the click handler, so a hidden section never opens the dialog.
        final boolean showDeferralView = residentProfile.isPaymentDeferralEnabled() && residentProfile.getPaymentDeferralUrl() != null && !residentProfile.getPaymentDeferralUrl().isEmpty() && residentProfile.getPaymentDeferralStatus() != Common.PaymentDeferralStatus.Unknown;
        View sectionDeferral = view.findViewById(R.id.section_fragment_payment_make_one_time_step_one_deferral);
        sectionDeferral.setVisibility(showDeferralView ? View.VISIBLE : View.GONE);

        IconTextView deferralView = view.findViewById(R.id.lbl_fragment_payment_step_one_deferral);
        deferralView.setIconVisibility(View.GONE);
        deferralView.getHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
        deferralView.setHeaderText(getString(R.string.payment_pay_deferral_title));
        deferralView.getSubHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x2));
        deferralView.setSubText(getString(R.string.payment_pay_deferral_message));
        deferralView.setSubTextVisible(View.VISIBLE);

        View colorDeferralView = view.findViewById(R.id.color_fragment_payment_step_one_deferral);
        colorDeferralView.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary), PorterDuff.Mode.SRC_IN);

        deferralView.setOnClickListener(v -> {
            if (!showDeferralView)
                return;

            // The dialog fills the screen; tapping its background area or the info bar cancels it,
            // as does the back key because it is cancelable.
            Dialog dialog = new Dialog(mActivity, R.style.PaymentConfirmationDialog);
            {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_narrative_view);
                dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                View touchOutside = dialog.findViewById(R.id.section_dialog_narrative_view_background);
                touchOutside.setOnClickListener(v1 -> dialog.cancel());

                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);

                TextView lblTitle = dialog.findViewById(R.id.lbl_dialog_narrative_view_title);
                lblTitle.setText(getString(R.string.payment_pay_deferral_title));

                String actionButtonText = "";
                StringBuilder narrativeBuilder = new StringBuilder();
                // The blank line separating the profile's narrative from the status text is added
                // only when something was already appended.
                narrativeBuilder.append(residentProfile.getPaymentDeferralNarrative());
                if (narrativeBuilder.length() > 0)
                    narrativeBuilder.append("\n\n");
                // Each status picks the status message and the action label: Approved offers
                // signing, Requested offers continue and the rest offer viewing. Unknown has no
                // case, and the dialog cannot open for it because showDeferralView excludes that
                // status.
                switch (residentProfile.getPaymentDeferralStatus()) {
                    case Approved:
                        actionButtonText = getString(R.string.payment_pay_deferral_sign);
                        narrativeBuilder.append(getString(R.string.payment_pay_deferral_approved));
                        break;
                    case Denied:
                        actionButtonText = getString(R.string.payment_pay_deferral_view);
                        narrativeBuilder.append(getString(R.string.payment_pay_deferral_denied));
                        break;
                    case InReview:
                        actionButtonText = getString(R.string.payment_pay_deferral_view);
                        narrativeBuilder.append(getString(R.string.payment_pay_deferral_in_review));
                        break;
                    case Posted:
                        actionButtonText = getString(R.string.payment_pay_deferral_view);
                        narrativeBuilder.append(getString(R.string.payment_pay_deferral_posted));
                        break;
                    case ReadyToPost:
                        actionButtonText = getString(R.string.payment_pay_deferral_view);
                        narrativeBuilder.append(getString(R.string.payment_pay_deferral_ready_to_post));
                        break;
                    case Received:
                        actionButtonText = getString(R.string.payment_pay_deferral_view);
                        narrativeBuilder.append(getString(R.string.payment_pay_deferral_received));
                        break;
                    case Requested:
                        actionButtonText = getString(R.string.label_continue);
                        narrativeBuilder.append(getString(R.string.payment_pay_deferral_requested));
                        break;
                }

                TextView lblNarrativeText = dialog.findViewById(R.id.lbl_dialog_narrative_view_text);
                lblNarrativeText.setMovementMethod(new ScrollingMovementMethod());
                lblNarrativeText.setText(narrativeBuilder);

                Button btnAction = dialog.findViewById(R.id.btn_dialog_narrative_view_action);
                        btnAction.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
                btnAction.setVisibility(View.VISIBLE);
                btnAction.setText(actionButtonText);
                // Dismisses first, then opens the deferral URL in the same web host; unlike the
                // alternative pay page, back navigation is allowed there.
                btnAction.setOnClickListener(v1 -> {
                    dialog.dismiss();
                    Bundle argument = new Bundle();
                    argument.putString("bundle_key_url", residentProfile.getPaymentDeferralUrl());
                    argument.putString("bundle_key_title", getString(R.string.menu_payments_deferral));
                    argument.putBoolean("bundle_key_can_go_back", true);
                    argument.putBoolean("bundle_key_show_cancel", false);

                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                    bundle.putParcelable("bundle_key_start_fragment_with_args", argument);
                    bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_payments_deferral));
                    bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));

                    Intent newIntent = new Intent(getActivity(), BlankActivity.class);
                    newIntent.putExtras(bundle);
                    startActivity(newIntent);
                });

                View bar = dialog.findViewById(R.id.bar_dialog_narrative_view_info);
                bar.setOnClickListener(v1 -> dialog.cancel());

                dialog.show();
            }
        });

        IconTextView lblNote = view.findViewById(R.id.fragment_payment_step_one_notify);
        lblNote.getHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
        lblNote.getSubHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x2));

        View noteColor = view.findViewById(R.id.color_fragment_payment_step_one_notify);
        noteColor.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary), PorterDuff.Mode.SRC_IN);

        // At most one restriction message is added, for whichever of partial payment or prepayment
        // is not allowed, and none when both are allowed. The fee note follows for
        // non-international residents, naming the fee type by isPP2. If neither applies the text
        // stays empty and the note is hidden.
        StringBuilder subheaderText = new StringBuilder();
        if (!mPrePaymentsAllowed && !mPartialPaymentsAllowed) {
            subheaderText.append(Formatter.formatCustomNarrative(getString(R.string.payment_pay_invalid_full)));
        } else if (!mPrePaymentsAllowed && mPartialPaymentsAllowed) {
            subheaderText.append(Formatter.formatCustomNarrative(getString(R.string.payment_pay_invalid_prepay)));
        } else if (mPrePaymentsAllowed && !mPartialPaymentsAllowed) {
            subheaderText.append(Formatter.formatCustomNarrative(getString(R.string.payment_pay_invalid_partial)));
        }
        if (!residentProfile.isInternational()) {
            subheaderText.append(Formatter.formatCustomNarrative(String.format(getString(R.string.payment_fee_calculation), getString(residentProfile.isPP2() ? R.string.service : R.string.convenience))));
        }

        lblNote.setSubText(subheaderText.toString());
        lblNote.setHeaderText(getString(R.string.payment_pay_note));
        lblNote.setVisibility(subheaderText.toString().isEmpty() ? View.GONE : View.VISIBLE);

        mNextBtn = view.findViewById(R.id.btn_fragment_payment_make_one_time_select_payment_account);
        // The button's alpha doubles as its enabled state: the click handler below proceeds only
        // at full alpha.
        mNextBtn.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        mNextBtn.setOnClickListener(v -> {
            // Records whether charge selection is the checked option before the amount is worked
            // out.
            mActivity.getPaymentDetail().setPayingSelectedCharges(mChargeSelectView.getButtonChecked());
            // Custom and percentage amounts count only outside partial charge-select mode and when
            // partial payment or prepayment is allowed; the full-balance choice sets no custom
            // amount here and relies on selectedCustomBalance having been cleared by the click
            // command.
            if (!showPartialPayChargeSelectOption &&
                    (mPaymentDetail.isPartialPaymentAllowed() || mPaymentDetail.isPrepaymentAllowed())) {
                if (mCustomBalanceView.getButtonChecked()) {
                    mActivity.setSelectedCustomBalance(true);
                    mActivity.setCustomBalance(mCustomBalanceView.getBalance());
                } else if (mPercentageView.getButtonChecked() && mActivity.getAccountBalance() > 0) {
                    double percentage = mPercentageView.getPercentage();
                    // Example: a balance of 1200 and 12.5 percent give a custom amount of 150.
                    double customAmount = mActivity.getResidentProfile().getAccountBalance() * (percentage / 100);

                    mActivity.setSelectedCustomBalance(true);
                    mActivity.setCustomBalance(customAmount);
                }
            } else if (showChargeSelectOption &&
                    !mPaymentDetail.isPartialPaymentAllowed() &&
                    mChargeSelectView.getButtonChecked() &&
                    mActivity.getAccountBalance() > 0 || showPartialPayChargeSelectOption &&
                    mPaymentDetail.isPartialPaymentAllowed() &&
                    mChargeSelectView.getButtonChecked() &&
                    mActivity.getAccountBalance() > 0) {
                // Reached when either charge-select mode is the checked option with a positive
                // balance, since each && group is evaluated before the ||; the amount is the sum
                // of amountToPay set in the charge dialog, for example 250 plus 100 gives 350.
                double selectedChargesAmount = 0.0;
                for (UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges()) {
                    selectedChargesAmount += unpaidCharge.getAmountToPay();
                }
                mActivity.setSelectedCustomBalance(true);
                mActivity.setCustomBalance(selectedChargesAmount);
            }

            // Proceeds only when the activity accepts its selected amount and the button is at
            // full alpha, meaning some option is checked; otherwise the tap only updates the
            // activity's amount settings.
            if (mActivity.isValidPaymentAmount(mActivity.getSelectedAccountBalance())
                    && mNextBtn.getAlpha() == 1) {
                mActivity.getPaymentDetail().setPaymentAmount(mActivity.getSelectedAccountBalance());
                PaymentAccountsFragment fragment = PaymentAccountsFragment.newInstance(PaymentAccountsFragment.PaymentAccountsPageMode.MakeOneTimePayment, mTitle);
                // Replaces this step with the payment-accounts fragment and adds it to the back
                // stack under its class name, so going back returns here with the reverse slide
                // animation.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                transaction.replace(R.id.activity_payment_make_one_time_container, fragment, PaymentAccountsFragment.class.getCanonicalName());
                transaction.addToBackStack(PaymentAccountsFragment.class.getCanonicalName());
                transaction.commit();
            }
        });

        // Runs on every option click: Next gets full alpha when any option is checked and half
        // otherwise, and selectedCustomBalance is set whenever a non-full option is checked.
        // Unless skipDistribution is set, every charge's amountToPay is reset to zero so stale
        // per-charge amounts do not carry into another option.
        RadioBalanceView.InterfaceCommand checkBoxClick = () -> {
            boolean hideClearButton = mCurrentBalanceView.getButtonChecked() || mCustomBalanceView.getButtonChecked() || mPercentageView.getButtonChecked() || mChargeSelectView.getButtonChecked();
            mNextBtn.setAlpha(hideClearButton ? 1 : 0.5f);
            mActivity.setSelectedCustomBalance(mCustomBalanceView.getButtonChecked() || mPercentageView.getButtonChecked() || mChargeSelectView.getButtonChecked());
            if (!mPaymentDetail.skipDistribution()) {
                for (UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges()) {
                    unpaidCharge.setAmountToPay(0.0);
                }
            }
        };

        // Copies the custom view's balance to the activity each time that view raises its
        // balance-set event.
        RadioBalanceView.InterfaceCommand customBalanceChecked = () -> mActivity.setCustomBalance(mCustomBalanceView.getBalance());

        // Converts the percentage to an amount only for a positive balance; with a zero or
        // negative balance the activity's custom amount is left unchanged.
        RadioBalanceView.InterfaceCommand percentageBalanceChecked = () -> {
            if (mActivity.getResidentProfile().getAccountBalance() > 0) {
                double percentage = mPercentageView.getPercentage();
                double customAmount = mActivity.getResidentProfile().getAccountBalance() * (percentage / 100);
                mActivity.setCustomBalance(customAmount);
            }
        };

        // Recomputes the charge total from amountToPay under the same positive-balance check and
        // any of the three charge-select settings.
        RadioBalanceView.InterfaceCommand chargeSelectChecked = () -> {
            if (mActivity.getResidentProfile().getAccountBalance() > 0 &&
                    (mActivity.getResidentProfile().shouldShowPaymentChargeSelect() || mActivity.getResidentProfile().shouldShowPaymentChargeSelectInApp() || mPaymentDetail.shouldShowPaymentChargeSelectInApp())) {
                double selectedChargesAmount = 0.0;
                for (UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges()) {
                    selectedChargesAmount += unpaidCharge.getAmountToPay();
                }
                mActivity.setCustomBalance(selectedChargesAmount);
            }
        };

        /*Execute the on click checkbox command initially to disable the "Select Payment Account" button.*/
        checkBoxClick.execute();

        // Add the checkbox listeners to each balance view.
        mCurrentBalanceView.addOnClickEvent(checkBoxClick);
        // Each option gets this shared command in addition to its own click handlers registered
        // earlier.
        mCustomBalanceView.addOnClickEvent(checkBoxClick);
        mPercentageView.addOnClickEvent(checkBoxClick);
        mChargeSelectView.addOnClickEvent(checkBoxClick);

        mCustomBalanceView.addOnBalanceSetEvent(customBalanceChecked);

        //Hides the keyboard when the done button is clicked on mCustomBalanceView.
        mCustomBalanceView.getEditText().setOnEditorActionListener((v, actionId, event) -> {
            // Only the Done key is handled; the keyboard is toggled away and focus returns to the
            // custom option.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, 0);
                mCustomBalanceView.requestFocus();

                String fullAmount = v.getText().toString();
                double dAmount = 0.0;
                try {
                    // The field holds formatted currency text, so a plain locale parse can fail;
                    // the fallback keeps only digits, dots and commas and parses again. Example:
                    // "$1,234.56" in a US locale fails first, then parses as 1234.56. If both
                    // attempts fail the amount stays 0.0.
                    dAmount = NumberFormat.getInstance(Locale.getDefault()).parse(fullAmount).doubleValue();
                } catch (Exception ignore) {

                    try {
                        StringBuilder cleanRate = new StringBuilder();
                        for (int i = 0; i < fullAmount.length(); i++) {
                            Character curChar = fullAmount.charAt(i);
                            if (Character.isDigit(curChar) || curChar == '.' || curChar == ',')
                                cleanRate.append(curChar);
                        }
                        dAmount = NumberFormat.getInstance(Locale.getDefault()).parse(cleanRate.toString()).doubleValue();
                    } catch (Exception ignore1) { }

                }
                // Stores the parsed amount, raises the view's balance-set event and refreshes the
                // accessibility text with the new value.
                mCustomBalanceView.setBalance(dAmount);
                mCustomBalanceView.executeCommandForEvent("onBalanceSet");
                mCustomBalanceView.getEditText().setContentDescription(getString(R.string.payment_pay_custom_amount) + " " + dAmount);
            }

            // Returning false leaves the editor action unconsumed, so the default Done handling
            // still runs.
            return false;
        });

        //This formats the custom balance edit text as a currency amount.
        mCustomBalanceView.getEditText().addTextChangedListener(new TextWatcher() {
            // Holds the text written by the last reformat; starts empty.
            private String mCurrentString = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {

                /*Only reformat when the text differs from what was last set
                  here, since setting the text triggers this again.*/
                if (!s.toString().equals(mCurrentString)) {
                    /*Remove the text changed listener while we're setting
                      the edit text.*/
                    mCustomBalanceView.getEditText().removeTextChangedListener(this);

                    String formattedString = "";
                    double dAmount = 0.0;
                    try {
                        // Every keystroke rereads the text as cents: non-digits are dropped and
                        // the digits divided by 100, so typing shifts digits left. Example:
                        // "$12.34" plus a typed 5 gives digits 12345 and an amount of 123.45.
                        String myString = s.toString().replaceAll("\\D+", "");

                        /*Only allow a certain length.*/
                        if (myString.length() >= 8) {
                            // Eight or more digits are cut to the first seven, capping the amount
                            // at 99999.99.
                            myString = myString.substring(0, 7);
                        }

                        if (myString.length() > 0) {
                            // setScale(2) turns the digits into a two-place decimal and divide
                            // with a rounding mode keeps that scale, so 1234 becomes 1234.00 and
                            // then 12.34.
                            dAmount = new BigDecimal(myString).setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR).doubleValue();
                        } else {
                            dAmount = 0.0;
                        }

                        if (dAmount < 0) {
                            dAmount = 0.0;
                        }

                        // A zero amount leaves the field empty so its placeholder shows instead of
                        // a formatted zero.
                        if (dAmount != 0) {
                            ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
                            String currencyCode = Common.getCurrencyCode(getActivity());
                            formattedString = Formatter.getCurrencyFormatter(currencyCode).format(dAmount);
                        } else
                            formattedString = "";
                    } catch (Exception e1) {
                        Common.logException(e1);
                    }

                    mCurrentString = formattedString;

                    mCustomBalanceView.getEditText().setText(formattedString);
                    // The cursor always goes to the end, where the next digit is appended.
                    mCustomBalanceView.getEditText().setSelection(mCustomBalanceView.getEditText().getText().toString().length());

                    /*Add back on the listener.*/
                    mCustomBalanceView.getEditText().addTextChangedListener(this);

                    /*Set the percentage text view.*/
                    NumberFormat percentagFormatter = NumberFormat.getPercentInstance();
                    // Rounding down keeps the shown share from exceeding the true ratio of amount
                    // to balance.
                    percentagFormatter.setMinimumFractionDigits(2);
                    percentagFormatter.setMaximumFractionDigits(2);
                    percentagFormatter.setRoundingMode(RoundingMode.DOWN);

                    // Example: 300 against a balance of 1200 gives 0.25, shown as 25.00 percent in
                    // the locale's format; without a positive balance the label is blank.
                    double currentAmount = Common.getResidentProfile(getActivity()).getAccountBalance();
                    if (currentAmount > 0) {
                        mCustomBalanceView.getBalanceDetailLabel().setText(percentagFormatter.format(dAmount / currentAmount));
                    } else {
                        mCustomBalanceView.getBalanceDetailLabel().setText("");
                    }
                }
            }
        });

        mPercentageView.addOnBalanceSetEvent(percentageBalanceChecked);

        // Same re-entry guard and digit rereading as the custom-amount watcher, but the value is a
        // percentage clamped to 0 to 100 and the label under it shows the matching currency
        // amount.
        mPercentageView.getEditText().addTextChangedListener(new TextWatcher() {
            private String mCurrentString = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                /*Only reformat when the text differs from what was last set
                  here, since setting the text triggers this again.*/
                if (!s.toString().equals(mCurrentString)) {
                    /*Remove the text changed listener while we're setting
                      the edit text.*/
                    mPercentageView.getEditText().removeTextChangedListener(this);

                    StringBuilder formattedString = new StringBuilder();
                    double dValue = 0;

                    try {
                        String myString = s.toString().replaceAll("\\D+", "");

                        /*Only allow a certain length.*/
                        if (myString.length() >= 6) {
                            // Six or more digits are cut to five, so the raw value tops out at
                            // 999.99 before the clamp. Example: digits 12345 give 123.45, which is
                            // clamped to 100.
                            myString = myString.substring(0, 5);
                        }

                        if (myString.length() > 0) {
                            dValue = new BigDecimal(myString).setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR).doubleValue();
                        } else {
                            dValue = 0;
                        }

                        if (dValue > 100)
                            dValue = 100;
                        else if (dValue < 0)
                            dValue = 0;


                        // Zero leaves the field empty so the placeholder shows.
                        if (dValue != 0) {
                            formattedString.append(decimalFormatter.format(dValue));
                            formattedString.append("%");
                        } else {
                            formattedString = new StringBuilder();
                        }

                    } catch (Exception e1) {
                        Common.logException(e1);
                    }

                    // The amount shown under the field; 50 percent of a 1200 balance gives 600.
                    // Unlike percentageBalanceChecked, it is computed even when the balance is not
                    // positive.
                    double dCustomBalance = mActivity.getResidentProfile().getAccountBalance() * (dValue / 100);
                    String currencyAmount = formattedString.toString();
                    mCurrentString = currencyAmount;

                    /*Update the view.*/
                    mPercentageView.getEditText().setText(formattedString);
                    // The cursor lands just before the trailing percent sign so the next digit
                    // goes into the number. Example: "5.00%" puts it at 4; typing 0 gives digits
                    // 5000, which reformats as "50.00%".
                    mPercentageView.getEditText().setSelection(mPercentageView.getEditText().getText().toString().length() > 0 ? mPercentageView.getEditText().getText().toString().length() - 1 : 0);
                    /*Add back on the listener.*/
                    mPercentageView.getEditText().addTextChangedListener(this);

                    mPercentageView.getBalanceDetailLabel().setVisibility(View.VISIBLE);

                    ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
                    String currencySymbol = Common.getCurrencyCode(getActivity());

                    mPercentageView.getBalanceDetailLabel().setText(Formatter.getCurrencyFormatter(currencySymbol).format(dCustomBalance));
                }
            }
        });

        /*Add a command for updating the balance view whenever the charge select view gets a value update*/
        mChargeSelectView.addOnBalanceSetEvent(chargeSelectChecked);

        /*QA ID Patterns*/
        if (Common.IS_QA) {
            // These content descriptions are set only when Common.IS_QA is on, and they overwrite
            // the accessibility text set earlier on the current-balance field.
            mErrorLabel.setContentDescription(getString(R.string.acc_id_one_time_payment_amount_error));
            mTitleLabel.setContentDescription(getString(R.string.acc_id_general_header_title));
            view.findViewById(R.id.lbl_fragment_payment_make_one_time_step_one_subheader).setContentDescription(getString(R.string.acc_id_general_header_detail));
            mCurrentBalanceView.setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_full));
            mCurrentBalanceView.getEditText().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_full_amount));
            mCurrentBalanceView.getRadioLabel().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_full_title));
            mCustomBalanceView.getEditText().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_custom));
            mCustomBalanceView.getRadioLabel().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_custom_title));
            mPercentageView.getEditText().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_percentage));
            mPercentageView.getRadioLabel().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_percentage_title));
            lblNote.setContentDescription(getString(R.string.acc_id_one_time_payment_amount_note));
            mNextBtn.setContentDescription(getString(R.string.acc_id_submit));
        }

        return view;
    }

    //region setup & initialization
    @Override
    public void onResume() {

        super.onResume();
        // Recomputes the Next alpha on each resume from the four checked states, by the same rule
        // as the click command, so the button matches whatever option is still checked when this
        // step is shown again.
        boolean hideClearButton = mCurrentBalanceView.getButtonChecked() || mCustomBalanceView.getButtonChecked() || mPercentageView.getButtonChecked() || mChargeSelectView.getButtonChecked();
        mNextBtn.setAlpha(hideClearButton ? 1 : 0.5f);
    }
    //endregion

    //region Initialize the optionsMenu for the activity.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
    }
    //endregion

    /*This adds a content description to the Close button.*/
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The loop only confirms the close item is present before looking it up; the description
        // is applied at most once.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_close) {
                MenuItem close_item = menu.findItem(R.id.action_close);

                if (close_item != null)
                    MenuItemCompat.setContentDescription(close_item, getString(R.string.action_close));

                break;
            }
        }
    }

    //region handle menu selections.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home is routed through the activity's back handling, while close finishes the activity
        // outright; any other item goes to the default handling.
        if(item.getItemId() ==  android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        else if(item.getItemId() == R.id.action_close) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    private void sendFlexImpression(ResidentProfile residentProfile) {
        // Sends nothing unless the profile supplies a URL, API key and client id, all non-empty.
        String urlString = residentProfile.getFlexImpressionsUrl();
        String apiKey = residentProfile.getFlexImpressionsApiKey();
        String clientId = residentProfile.getFlexImpressionsClientId();

        if (urlString == null || urlString.isEmpty() || apiKey == null || apiKey.isEmpty() || clientId == null || clientId.isEmpty()) {
            return;
        }

        // The POST runs on a new thread because network calls are not allowed on the main thread;
        // failures are only logged and never reach the UI.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // Joins the base URL and the events path with exactly one slash, whether or not
                // the base already ends in one.
                String endpoint = urlString + (urlString.endsWith("/") ? "" : "/") + "v1/amplitude/events";

                URL url = new URL(endpoint);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("x-api-key", apiKey);
                connection.setRequestProperty("x-client-id", clientId);
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                // A fresh random id per call, so repeated impressions are not linked by device id.
                String deviceId = UUID.randomUUID().toString();

                JSONObject eventProperties = new JSONObject();
                eventProperties.put("placement", "payments");
                // Missing profile values become empty strings rather than JSON nulls, and the
                // resident id is sent as text.
                eventProperties.put("propertyId", residentProfile.getPropCodeVoyager() != null ? residentProfile.getPropCodeVoyager() : "");
                eventProperties.put("residentId", Long.toString(residentProfile.getResidentId()));
                eventProperties.put("companyId", residentProfile.getForeignDbName() != null ? residentProfile.getForeignDbName() : "");
                eventProperties.put("component", "split_rent_button");

                JSONObject jsonBody = new JSONObject();
                jsonBody.put("event_type", "sdk_partner_impression_log");
                jsonBody.put("device_id", deviceId);
                jsonBody.put("test", false);
                jsonBody.put("embedFlow", clientId);
                jsonBody.put("event_properties", eventProperties);

                // The body is written as UTF-8 JSON; closing the writer sends it before the
                // response code is requested.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(jsonBody.toString());
                writer.flush();
                writer.close();
                os.close();

                int responseCode = connection.getResponseCode();
                // Status codes of 400 and above are read from the error stream, so a body is
                // logged for both outcomes.
                InputStream responseStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                Log.d("FlexImpression", "Device: " + deviceId + "Status: " + responseCode + " Body: " + response.toString());

            } catch (Exception e) {
                Common.logException(e);
            } finally {
                // Disconnecting in finally releases the connection whether or not the request
                // succeeded.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Error messages from the activity go into the error label; the guard drops them once the view
     * is gone or the fragment is detached.
     */
    public void OnErrorMessage(String errorMessage) {
        if (getView() == null || !isAdded()) {
            return;
        }

        mErrorLabel.setText(errorMessage);
    }

    /**
     * This step takes no action on the remaining activity callbacks.
     */
    @Override
    public void OnPaymentDetailUpdate() {}

    @Override
    public void OnGetAccountBalanceComplete(boolean success) {}

    @Override
    public void OnPaymentConfigComplete(boolean success) {}

    @Override
    public void OnGetPaymentAccountComplete(boolean success) {}

    @Override
    public void OnGetPaymentFeeComplete(boolean success) {}

    @Override
    public void OnPaymentComplete(boolean success) {}

    @Override
    public void OnCancelWebservice() {}


}
