/*
 * Shows the resident's saved payment accounts as a two-column tile grid. A page mode decides
 * whether the resident opens an account for management or picks one for a one-time payment,
 * autopay setup or reservation payment. A background task fills four account lists and writes
 * account settings onto the resident profile, and its completion handler redraws the grid and the
 * refund, text-to-pay, WIPS-request and refund-bank sections under it. Other tasks load or save
 * refund and text-to-pay settings, request WIPS and load the refund bank account, and four
 * completion flags let a loader hide the shared progress dialog only once the others have
 * reported. In one-time payment mode the fragment reads and writes the host activity's
 * PaymentDetail, outlines the selected tile and checks reward points before moving on.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.classes.BankAccountForRefund;
import com.evremex.systems.rentcafe.resident.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.classes.ThirdPartyPaymentAccount;
import com.evremex.systems.rentcafe.resident.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.controls.IconTileView;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.utils.LinkMovementMethodExtension;
import com.evremex.systems.rentcafe.resident.utils.Translator;
import com.evremex.systems.rentcafe.resident.webservices.PaymentAccountsGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentBankAccountRefundGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentRefundSettingsGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentRefundSettingsSetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentTextToPaySettingsGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentTextToPaySettingsSetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentWIPSRequestWs;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Hosted by either PaymentMakeOneTimeActivity or BlankActivity, and much of the behavior branches
 * on which one with instanceof checks; under any other host the add-account menu navigates
 * nowhere. The implemented listeners receive callbacks from those hosts and from the card-edit and
 * bank-linking fragments this screen opens.
 */
public class PaymentAccountsFragment extends Fragment
	implements Common.PaymentActivityListener, BlankActivity.WebServiceListener, PaymentAccountCardEditFragment.AccountPaymentCreditCardEditCallback, PaymentAccountBankFinicityFragment.AccountPaymentBankFinicityCallback
{
    /**
     * Also used as a back-stack name: onCompletingAutopaySetup pops back to the entry with this
     * name. If no entry carries it, that pop removes nothing.
     */
    public static final String FRAGMENT_NAME									= "payment_make_one_time_step_two";
	/**
	 * Argument key holding the page mode as its enum constant name; newInstance writes it and
	 * onCreate parses it with valueOf.
	 */
	private static final String BUNDLE_KEY_PAGE_MODE							= "bundle_key_page_mode";

//	Properties
	private BottomMenuBar mBottomMenuBar;
	private GridLayout mAccountGrid;
	private Button mContinueButton;

	/**
	 * Bank accounts from the last successful accounts load. The task clears the list and refills
	 * it in place, and the list feeds the first group of tiles, the text-to-pay options and the
	 * search for the text-to-pay default.
	 */
	private final ArrayList<BankAccount> mBankAccounts							= new ArrayList<>();
	/**
	 * Bank accounts the service returns for the verification-status list. When non-empty in View
	 * mode they add one status tile, and that tile passes this list to the status screen.
	 */
	private final ArrayList<BankAccount> mBankAccountsForVerificationStatus		= new ArrayList<>();
    /**
     * Credit cards from the last load, drawn after the bank tiles and searched by card id when the
     * text-to-pay default is not a bank account.
     */
    private final ArrayList<CreditCardAccount> mCreditCardAccounts				= new ArrayList<>();
    /**
     * Debit cards from the last load. Besides their tiles, this list is the only source of choices
     * for the refund card drop-down.
     */
    private final ArrayList<CreditCardAccount> mDebitCardAccounts				= new ArrayList<>();
	/**
	 * Third-party and online-banking entries built on the device in onCreate from profile flags
	 * rather than from the web service, so the accounts task never touches them.
	 */
	private final ArrayList<ThirdPartyPaymentAccount> mThirdPartyAccounts		= new ArrayList<>();
	private IconActionDropDown mAddAccountDropDown;
	private ResidentProfile mProfile;
	/**
	 * Stays View when the fragment is created without a mode argument.
	 */
	private PaymentAccountsPageMode mFragmentMode								= PaymentAccountsPageMode.View;
	private SwipeRefreshLayout mRefreshLayout;
	private final ArrayList<Common.PaymentType> mDisabledPaymentTypes			= new ArrayList<>();
	/**
	 * Set before opening a child screen, or by a refresh request, so that onResume reloads the
	 * accounts on return. getPaymentAccounts and each completed load clear it again.
	 */
	private boolean mNeedsRefresh												= false;
	private boolean mNeedToShowMasterpass;
	/**
	 * Kept so that the next refund-settings load can dismiss a success dialog that is still open;
	 * its Done button starts that same load.
	 */
	private Dialog mRefundConfirmationDialog;
	/**
	 * Holds the text-to-pay success dialog and also the WIPS request success dialog, so the next
	 * text-to-pay settings load dismisses either one.
	 */
	private Dialog mTextToPayConfirmationDialog;
	private View mRewardPointsSection;
	private EditText mRewardPointsTxt;
	private TextView mRewardValueLbl;
	private SwitchCompat mUseRewardsSwitch;

//	Account and settings state
	private String mWIPSNumber;
	/**
	 * Together with mWIPSNumber, these come from the one-time activity or from the accounts
	 * service. A non-empty number, or a provider equal to the fixed name compared below, adds a
	 * WIPS tile and hides the request section.
	 */
	private String mWIPSProvider;
	private String mWIPSUrl;
	/**
	 * True only when the service supports refunds and the page is in View mode; it shows or hides
	 * the whole refund section.
	 */
	private boolean mIsRefundEnabled;
	/**
	 * Added to the refund description only when above zero, formatted in the resident's currency.
	 */
	private double mRefundServiceFee											= 0;
	/**
	 * Card id of the current refund debit card. An id not found among the debit cards shows the
	 * select prompt, and the remove button appears only when this is above zero.
	 */
	private long mExistingRefundAccountId;
	/**
	 * Card id picked in the refund drop-down. It is sent only when above zero and different from
	 * the existing refund card.
	 */
	private long mNewRefundAccountId;
	private String mPIN;
	/**
	 * Stays -1 with type NONE until the text-to-pay settings load. It is then compared with bank
	 * account ids and card ids to find the account shown on the text-to-pay tile.
	 */
	private long mDefaultPaymentAccountId										= -1;
	private Common.PaymentType mDefaultPaymentAccountType						= Common.PaymentType.NONE;
	/**
	 * PIN as edited in the text-to-pay dialog. Each time the dialog opens it restarts from mPIN,
	 * and edits are stripped to letters and digits.
	 */
	private String mNewPIN;
	/**
	 * Encoded account string sent with the PIN. Empty means no account is chosen, and saving is
	 * then refused.
	 */
	private String mNewTextToPayAccountDescription								= "";
	/**
	 * Set by the accounts task only when the service enables it and either of the two profile
	 * flags checked there is on. It routes a new bank account through the autopay start screen in
	 * View and AutopaySetup modes.
	 */
	private boolean mIsAddBankRecurringPaymentEnabled							= false;
	/**
	 * Loaded by RefundBankAccountGetTask. While null, the refund-bank tile shows the add prompt,
	 * and getPaymentAccounts nulls it before every reload.
	 */
	private BankAccountForRefund mBankAccountForRefund;

//	Tasks and services
	private PaymentAccountsGetTask mGetAccountsTask;
	/**
	 * Each task field holds the latest instance, so it can be cancelled before a new one starts,
	 * in onStop, or by a cancel request.
	 */
	private RefundSettingsGetTask mRefundGetTask;
	private RefundSettingsSetTask mRefundSetTask;
	/**
	 * The completion flags are read by each loader before it hides the shared progress dialog. A
	 * feature that is not loaded for this profile or mode is marked complete up front so it never
	 * keeps the dialog open.
	 */
	private boolean mAccountGetTaskCompleted;
	private boolean mRefundSettingsGetTaskCompleted;
	private TextToPaySettingsGetTask mTextToPayGetTask;
	private TextToPaySettingsSetTask mTextToPaySetTask;
	private boolean mTextToPaySettingsGetTaskCompleted;
	private WIPSRequestTask mWIPSRequestTask;
	private boolean mBankAccountForRefundTaskCompleted;
	private RefundBankAccountGetTask mRefundBankAccountGetTask;

	/**
	 * View lets the resident manage accounts through their detail screens. The other three modes
	 * make a tile tap select the account through the selection callback, each mode checking its
	 * own enablement flags first.
	 */
	public enum PaymentAccountsPageMode
	{
		View,
		MakeOneTimePayment,
		AutopaySetup,
		ReservationPayment
	}

	/**
	 * The title is optional; a null or empty title makes onActivityCreated fall back to a default
	 * title for the host activity.
	 */
	public static PaymentAccountsFragment newInstance(PaymentAccountsPageMode pageMode, String fragmentTitle)
	{
		Bundle args = new Bundle();

		args.putString(BUNDLE_KEY_PAGE_MODE, pageMode.name());
		args.putString("bundle_key_fragment_title", fragmentTitle);

		PaymentAccountsFragment fragment = new PaymentAccountsFragment();
		fragment.setArguments(args);

		return fragment;
	}

//	region Life Cycle
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
		// fragment.
		setHasOptionsMenu(true);

		// valueOf throws for a stored name that matches no constant; newInstance always writes a
		// valid name.
		if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_PAGE_MODE))
			mFragmentMode = PaymentAccountsPageMode.valueOf(getArguments().getString(BUNDLE_KEY_PAGE_MODE));

		// Cleared first so that a second onCreate on the same instance does not list the locally
		// built entries twice.
		mThirdPartyAccounts.clear();

		mProfile = Common.getResidentProfile(getActivity());

		// Third-party entries are added only in View and MakeOneTimePayment modes, behind the
		// general third-party flag, one entry for each provider flag that is set, in the fixed
		// order below.
		if (mFragmentMode == PaymentAccountsPageMode.View || mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment)
			if (mProfile.isThirdPartyPaymentEnabled())
			{
				if (mProfile.isWorldPayPaymentEnabled())
					mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.WorldPay));

				if (mProfile.isPayPalPaymentEnabled())
					mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.PayPal));

				if (mProfile.isSagePayPaymentEnabled())
					mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.SagePay));

				if (mProfile.isCCAvenuePaymentEnabled())
					mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.CCAvenue));

				if (mProfile.isEMSPayPaymentEnabled())
					mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.Ideal));

				if (mProfile.isUAEPGSPaymentEnabled())
					mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.UAEPGS));

				if (mProfile.isMPGSPaymentEnabled())
					mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.MPGS));
			}

		// Online-banking entries are added only for one-time payments. Each non-empty redirect
		// bank name becomes its own entry with sort values 100, 101, 102 in list order, and blank
		// names are skipped without using up a number. With no names at all, a single unnamed
		// entry with sort 10 is added instead.
		if (mProfile.isUsingOnlineBanking() && mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment)
		{
			if (mProfile.getYppRedirectBankNames() != null && mProfile.getYppRedirectBankNames().size() > 0)
			{
				int sort = 100;

				for (String name : mProfile.getYppRedirectBankNames())
					if (name != null && name.length() > 0)
						mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.YPP_OB, name, sort++));
			}
			else
				mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.YPP_OB, "", 10));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout layout;

		layout = (LinearLayout)inflater.inflate(R.layout.fragment_payment_make_one_time_step_two, container, false);

        mRefreshLayout = layout.findViewById(R.id.refresh_fragment_payment_accounts);
        // Pull-to-refresh runs the same reload as a host refresh request, which also sets
        // mNeedsRefresh.
        mRefreshLayout.setOnRefreshListener(this::refreshRequest);

		mBottomMenuBar = layout.findViewById(R.id.bmb_fragment_payment_make_one_time_step_two_bar);
		mAccountGrid = layout.findViewById(R.id.grid_fragment_payment_accounts);
		mRewardPointsSection = layout.findViewById(R.id.section_fragment_payment_accounts_reward_points);
		mRewardValueLbl = layout.findViewById(R.id.lbl_fragment_payment_accounts_reward_value);
		mUseRewardsSwitch = layout.findViewById(R.id.switch_fragment_payment_accounts_use_rewards);
		mRewardPointsTxt = layout.findViewById(R.id.edt_fragment_payment_accounts_reward_points);
		// Numeric keyboard only; the watcher below still guards against values it cannot parse.
		mRewardPointsTxt.setInputType(InputType.TYPE_CLASS_NUMBER);

		TextView titleView = layout.findViewById(R.id.lbl_fragment_payment_accounts_title);

		int fontColor = ColorManager.getInstance().getColor(getContext(), R.color.secondary);
		titleView.setTextColor(fontColor);
		TextView descriptionView = layout.findViewById(R.id.lbl_fragment_payment_accounts_description);
		// In QA builds views get fixed test ids as content descriptions; the tiles below follow
		// the same pattern.
		if (Common.IS_QA)
		{
			titleView.setContentDescription(getString(R.string.acc_id_general_header_title));
			descriptionView.setContentDescription(getString(R.string.acc_id_general_header_detail));
		}

		// Label put into the add menu's "disabled" messages. It defaults to the generic payment
		// label, which View mode keeps, and is lowercased below.
		String payType = getString(R.string.notification_title_payment);

		switch (mFragmentMode)
		{
			case MakeOneTimePayment:	payType = getString(R.string.payment_account_disabled_type_one_time);		break;
			case AutopaySetup:			payType = getString(R.string.payment_account_disabled_type_autopay);		break;
			case ReservationPayment:	payType = getString(R.string.payment_account_disabled_type_concierge);		break;
		}

		mAddAccountDropDown = new IconActionDropDown(getActivity());
		mAddAccountDropDown.setTitle(getString(R.string.payment_account_new));

		// Each add option appears only when the profile allows adding that account type. The
		// listener below finds the tapped option by its text, so the option text and those
		// comparisons must use the same strings.
		if (mProfile.canAddBankAccount()) {
			mAddAccountDropDown.addOption(getString(R.string.payment_account_ach),
					Common.IS_QA ? getString(R.string.acc_id_payment_account_add_ach) : null);
		}

		if (mProfile.canAddCreditCardAccount()) {
			mAddAccountDropDown.addOption(getString(R.string.payment_account_cc),
					Common.IS_QA ? getString(R.string.acc_id_payment_account_add_cc) : null);
		}

		if (mProfile.canAddDebitCardAccount()) {
			mAddAccountDropDown.addOption(getString(R.string.payment_account_db),
					Common.IS_QA ? getString(R.string.acc_id_payment_account_add_db) : null);
		}

		final String finalPayType = payType.toLowerCase();
		mAddAccountDropDown.setOnOptionSelectedListener((v, text, position) ->{
			// Bank option: VP maintenance wins over payment maintenance, and both win over the
			// disabled check. The option is refused only when one-time, recurring and general ACH
			// are all disabled.
			if (text.compareToIgnoreCase(getString(R.string.payment_account_ach)) == 0)
            {
                if (mProfile.isVPUnderMaintenance())
                    Common.createInformationDialog(getActivity(), "", mProfile.getVPMaintenanceMessage());
                else if (mProfile.isPaymentUnderMaintenance())
                    Common.createInformationDialog(getActivity(), "", mProfile.getPaymentMaintenanceMessage());
				else if (!mProfile.isOneTimeAchEnabled() && !mProfile.isRecurringAchEnabled() && !mProfile.isAchPaymentEnabled())
					Common.createInformationDialog(getActivity(), "", getString(R.string.payment_account_disabled_bank_message, finalPayType));
				else
				{
					ResidentProfile profile = Common.getResidentProfile(getActivity());

					// Reads the profile again, where the last accounts load stored the linking
					// flags; a non-empty linking error message blocks adding and is shown instead.
					if (profile.isUsingFinicity() && profile.getFinicityErrorMessage() != null && !profile.getFinicityErrorMessage().isEmpty())
						Common.createInformationDialog(getActivity(), "", profile.getFinicityErrorMessage());
					else
					{
						FragmentTransaction fragmentTransaction;
						Fragment newFragment = null;
						String tag = "";
						int rootId = 0;

						// The first matching destination wins: the autopay start screen, then dual
						// verification, then the linking flow, then the card-edit screen in ACH
						// mode for international profiles, else the plain bank form with no
						// account. Only the first three set this fragment as target, so only they
						// can call back into it.
						if (mIsAddBankRecurringPaymentEnabled && (mFragmentMode == PaymentAccountsPageMode.View || mFragmentMode == PaymentAccountsPageMode.AutopaySetup))
						{
							newFragment = PaymentAutopayStartFragment.newInstance(true);
							newFragment.setTargetFragment(PaymentAccountsFragment.this, 0);
							tag = PaymentAutopayStartFragment.FRAGMENT_NAME;
						}
						else if (profile.isUsingDualVerification())
						{
							newFragment = PaymentAccountBankDualVerificationFragment.newInstance();
							newFragment.setTargetFragment(PaymentAccountsFragment.this, 0);
							tag = "registration_payment_account_bank_dual_verification";
						}
						else if (profile.isUsingFinicity())
						{
							newFragment = PaymentAccountBankFinicityFragment.newInstance();
							newFragment.setTargetFragment(PaymentAccountsFragment.this, 0);
							tag = "payment_accounts_bank_finicity";
						}
						else if (profile.isInternational())
						{
							newFragment = PaymentAccountCardEditFragment.newInstance(Common.PaymentType.ACH, 0, 0, 0);
							tag = "payment_accounts_credit_card_edit";
						}
						else
						{
							newFragment = PaymentAccountBankFragment.newInstance(null);
							tag = "fragment_payment_account_bank";
						}

						// The container id depends on the host, and in BlankActivity the list is
						// flagged to reload on return. Under any other host rootId stays 0 and the
						// check below skips the transaction.
						if (getActivity() instanceof PaymentMakeOneTimeActivity)
							rootId = R.id.activity_payment_make_one_time_container;
						else if (getActivity() instanceof BlankActivity)
						{
							mNeedsRefresh = true;

							rootId = R.id.container_activity_blank_content;
						}

						if (newFragment != null && rootId > 0)
						{
							fragmentTransaction = getFragmentManager().beginTransaction();
							// The same enter, exit and pop animations are used for every forward
							// navigation on this screen.
							fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
							fragmentTransaction.replace(rootId, newFragment);
							fragmentTransaction.addToBackStack(tag);
							fragmentTransaction.commit();
						}
					}
				}
            }
			else if (text.compareToIgnoreCase(getString(R.string.payment_account_cc)) == 0)
            {
                // Credit card option: payment maintenance is checked before card maintenance, and
                // the option is refused only when one-time, recurring and general credit card are
                // all disabled. Otherwise the card editor opens in credit mode with zero ids.
                if (mProfile.isPaymentUnderMaintenance())
                    Common.createInformationDialog(getActivity(), "", mProfile.getPaymentMaintenanceMessage());
                else if (mProfile.isCardPaymentUnderMaintenance())
                    Common.createInformationDialog(getActivity(), "", mProfile.getCardPaymentMaintenanceMessage());
				else if (!mProfile.isOneTimeCreditCardEnabled() && !mProfile.isRecurringCreditCardEnabled() && !mProfile.isCreditCardPaymentEnabled())
					Common.createInformationDialog(getActivity(), "", getString(R.string.payment_account_disabled_cc_message, finalPayType));
				else
				{
					PaymentAccountCardEditFragment fragment = PaymentAccountCardEditFragment.newInstance(Common.PaymentType.CreditCard, 0, 0, 0);
					FragmentTransaction fragmentManager;

					// These back-stack entries get no name, unlike the bank path, so nothing here
					// can pop back to them by name.
					if (getActivity() instanceof PaymentMakeOneTimeActivity)
					{
						fragmentManager = getFragmentManager().beginTransaction();
						fragmentManager.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
						fragmentManager.replace(R.id.activity_payment_make_one_time_container, fragment);
						fragmentManager.addToBackStack(null);
						fragmentManager.commit();
					}
					else if (getActivity() instanceof BlankActivity)
					{
						mNeedsRefresh = true;

						fragmentManager = getFragmentManager().beginTransaction();
						fragmentManager.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
						fragmentManager.replace(R.id.container_activity_blank_content, fragment);
						fragmentManager.addToBackStack(null);
						fragmentManager.commit();
					}
				}
            }
			else if (text.compareToIgnoreCase(getString(R.string.payment_account_db)) == 0)
            {
                // The debit card option mirrors the credit card path with the debit type, its
                // three flags and its own disabled message.
                if (mProfile.isPaymentUnderMaintenance())
                    Common.createInformationDialog(getActivity(), "", mProfile.getPaymentMaintenanceMessage());
                else if (mProfile.isCardPaymentUnderMaintenance())
                    Common.createInformationDialog(getActivity(), "", mProfile.getCardPaymentMaintenanceMessage());
				else if (!mProfile.isOneTimeDebitCardEnabled() && !mProfile.isRecurringDebitCardEnabled() && !mProfile.isDebitCardPaymentEnabled())
					Common.createInformationDialog(getActivity(), "", getString(R.string.payment_account_disabled_db_message, finalPayType));
				else
				{
					PaymentAccountCardEditFragment fragment = PaymentAccountCardEditFragment.newInstance(Common.PaymentType.DebitCard, 0, 0, 0);
					FragmentTransaction fragmentManager;

					if (getActivity() instanceof PaymentMakeOneTimeActivity)
					{
						fragmentManager = getFragmentManager().beginTransaction();
						fragmentManager.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
						fragmentManager.replace(R.id.activity_payment_make_one_time_container, fragment);
						fragmentManager.addToBackStack(null);
						fragmentManager.commit();
					}
					else if (getActivity() instanceof BlankActivity)
					{
						mNeedsRefresh = true;

						fragmentManager = getFragmentManager().beginTransaction();
						fragmentManager.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
						fragmentManager.replace(R.id.container_activity_blank_content, fragment);
						fragmentManager.addToBackStack(null);
						fragmentManager.commit();
					}
				}
            }

			// Clearing the selection lets the resident pick the same option again later.
			mAddAccountDropDown.clearSelected();
		});

		mContinueButton = layout.findViewById(R.id.btn_fragment_payment_accounts_continue);
		mContinueButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
		mContinueButton.setTextColor(Color.WHITE);
		// Continue moves on only inside the one-time activity and mode. A non-empty result from
		// validateRewardsAndSync is shown and stops the step.
		mContinueButton.setOnClickListener(view -> {
			if (getActivity() instanceof PaymentMakeOneTimeActivity && mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment)
			{
				// This is the only place the minimum and maximum point rules are enforced before
				// step three.
				String rewardError = validateRewardsAndSync();
				if (!rewardError.isEmpty())
				{
					Common.createInformationDialog(getActivity(), "", rewardError);
					return;
				}

				((PaymentMakeOneTimeActivity)getActivity()).proceedToPaymentStepThree();
			}
		});

		mUseRewardsSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getActivity()));
		mUseRewardsSwitch.setTrackTintMode(PorterDuff.Mode.SRC_IN);
		mUseRewardsSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getActivity()));
		mUseRewardsSwitch.setThumbTintMode(PorterDuff.Mode.SRC_IN);
		// The switch stores the typed points, or 0 when switched off; empty or unreadable text
		// stores 0. It writes the detail without the minimum and maximum checks, which
		// validateRewardsAndSync applies at Continue.
		mUseRewardsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (getActivity() != null && getActivity() instanceof PaymentMakeOneTimeActivity &&
					mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && mRewardPointsTxt != null)
			{
				PaymentDetail paymentDetail = ((PaymentMakeOneTimeActivity)getActivity()).getPaymentDetail();
				if (paymentDetail == null)
					return;
				// Stays 0 when parsing fails, so a bad entry turns rewards off rather than
				// throwing.
				int pointsToUse = 0;
				try {
					pointsToUse = Integer.parseInt(mRewardPointsTxt.getText().toString().trim());
				} catch (Exception ignored) { }
				paymentDetail.setRewardPointsForPayment(isChecked ? pointsToUse : 0);
				((PaymentMakeOneTimeActivity)getActivity()).setPaymentDetail(paymentDetail);
			}
		});

		// Clamps typed points as the resident types and mirrors them into the payment detail and
		// the value label. It writes regardless of the switch state, which validateRewardsAndSync
		// settles at Continue.
		mRewardPointsTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				if (getActivity() != null && getActivity() instanceof PaymentMakeOneTimeActivity &&
						mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment)
				{
					PaymentDetail paymentDetail = ((PaymentMakeOneTimeActivity)getActivity()).getPaymentDetail();
					if (paymentDetail == null)
						return;

					// Any parse or arithmetic exception, for example digits beyond int range,
					// abandons this update silently and leaves the detail as it was.
					try
					{
						int value = ((s == null || s.toString().trim().isEmpty()) ? 0 : Integer.parseInt(s.toString().trim()));
						// The cap always leaves at least one currency unit to pay. With an amount
						// of 100 and a point value of 0.05, (100 − 1) / 0.05 = 1980 points, and
						// with 1500 points held the cap is min(1500, 1980) = 1500.
						double maxRewardPointsToConsider = ((paymentDetail.getPaymentAmount() - 1) / paymentDetail.getRewardPointValue());
						long maxPointsToUse = Math.round(maxRewardPointsToConsider);
						int maxAllowableValue = Math.min(paymentDetail.getRewardPointsExisting(), (int)maxPointsToUse);

						// The listener is removed while the text is rewritten so that setText does
						// not re-enter this method. Typing 2000 under the example cap becomes
						// 1500.
						if (value > maxAllowableValue)
						{
							value = maxAllowableValue;
							mRewardPointsTxt.removeTextChangedListener(this);
							mRewardPointsTxt.setText(String.valueOf(value));
							mRewardPointsTxt.addTextChangedListener(this);
						}

						paymentDetail.setRewardPointsForPayment(value);
						((PaymentMakeOneTimeActivity)getActivity()).setPaymentDetail(paymentDetail);

						if (mRewardValueLbl != null)
						{
							NumberFormat nf = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
							// Shows the money value of the points, for example 0.05 × 1500 = 75 in
							// the resident's currency.
							mRewardValueLbl.setText(nf.format(paymentDetail.getRewardPointValue() * value));
						}
					}
					catch (Exception ignored) { }
				}
			}
		});

		// One-time mode hides the bottom bar and shows Continue only once an account is selected.
		// The other modes hide Continue and show the bar without its action button.
		if (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment)
		{
			mBottomMenuBar.setVisibility(View.GONE);
			mContinueButton.setEnabled(true);
			mContinueButton.setVisibility(hasSelectedPaymentAccount() ? View.VISIBLE : View.GONE);
			// initRewardPointsBox may set the text, which fires the watcher attached above, so the
			// watcher has to be in place before this call.
			initRewardPointsBox();
		}
		else
		{
			mBottomMenuBar.getActionButton().setVisibility(View.GONE);
			mBottomMenuBar.setVisibility(View.VISIBLE);

			mContinueButton.setEnabled(true);
			mContinueButton.setVisibility(View.GONE);
		}

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Logs a content view for analytics under this class's simple name.
		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

		TextView titleView = getView().findViewById(R.id.lbl_fragment_payment_accounts_title);

		// Title handling differs by host: the one-time activity gets a custom title and a hidden
		// heading, and BlankActivity gets a visible uppercased heading and a mode-specific
		// description.
		if (getActivity() instanceof PaymentMakeOneTimeActivity)
        {
			if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty())
                Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
			else
                Common.setCustomTitle(getActivity(), getString(R.string.menu_payments_make_a_payment));

            titleView.setVisibility(View.GONE);
            PaymentMakeOneTimeActivity activity = (PaymentMakeOneTimeActivity)getActivity();
            // Marks the activity's step indicator as 1 and shows that activity's step-two
            // narrative.
            activity.setPaymentStep(1);
			activity.setNarrativeText(((PaymentMakeOneTimeActivity)getActivity()).getStepTwoNarrative());
			// Initial WIPS values from the activity, used by the first grid drawing;
			// OnGetPaymentAccountComplete copies them again after each load.
			mWIPSNumber = activity.getWIPSNumber();
			mWIPSProvider = activity.getWIPSProvider();
			mWIPSUrl = activity.getWIPSUrl();

			activity.initMasterpass();
        }
		else if (getActivity() instanceof BlankActivity)
		{
			if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty())
				Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
			else
				Common.setCustomTitle(getActivity(), getString(R.string.menu_payments_accounts));

			titleView.setVisibility(View.VISIBLE);
			titleView.setText(getString(R.string.menu_payments_accounts).toUpperCase());

			TextView descriptionView = getView().findViewById(R.id.lbl_fragment_payment_accounts_description);
			descriptionView.setText(getString(mFragmentMode == PaymentAccountsPageMode.View ? R.string.payment_account_message_review : R.string.payment_account_message_select));
		}

		// The lists stay filled for as long as this instance lives, for example when it returns
		// from the back stack. A reload happens only when all three shown account lists are empty;
		// otherwise the grid is redrawn from memory.
		if (mBankAccounts.isEmpty() && mCreditCardAccounts.isEmpty() && mDebitCardAccounts.isEmpty())
			getPaymentAccounts();
		else
			updateAccountGrid();

		// Refund settings load only for a primary resident in View mode; otherwise their flag is
		// set at once so it cannot keep the progress dialog open.
		if (mProfile.isPrimaryResident() && mFragmentMode == PaymentAccountsPageMode.View)
		{
			mRefundGetTask = new RefundSettingsGetTask();
			mRefundGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
			mRefundSettingsGetTaskCompleted = true;

		// Text-to-pay settings follow the same rule, gated by the profile's text-to-pay flag and
		// View mode.
		if (mProfile.showTextToPay() && mFragmentMode == PaymentAccountsPageMode.View)
		{
			mTextToPayGetTask = new TextToPaySettingsGetTask();
			mTextToPayGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
			mTextToPaySettingsGetTaskCompleted = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Common.checkUserInactivity(getActivity());

		// True after leaving for a child screen in BlankActivity or after a refresh request, so
		// returning here reloads the accounts.
		if(mNeedsRefresh)
			getPaymentAccounts();

		// Redrawn on every resume from the current fields; it shows the add prompt while
		// mBankAccountForRefund is null.
		updateBankAccountRefundButton();

		if(getActivity() instanceof PaymentMakeOneTimeActivity)
		{
			PaymentMakeOneTimeActivity activity = (PaymentMakeOneTimeActivity)getActivity();

			if(mNeedToShowMasterpass)
				showMasterpassButton();
		}
	}

	@Override
	public void onStop()
	{
		try {
			// Each cancelled task runs its onCancelled handler instead of onPostExecute, so its
			// results are not applied after the fragment stops. Errors raised while cancelling are
			// only logged.
			if (mGetAccountsTask != null)
				mGetAccountsTask.cancel(true);

			if (mRefundGetTask != null)
				mRefundGetTask.cancel(true);

			if (mTextToPayGetTask != null)
				mTextToPayGetTask.cancel(true);

			if (mTextToPaySetTask != null)
				mTextToPaySetTask.cancel(true);

			if(mWIPSRequestTask != null)
				mWIPSRequestTask.cancel(true);
		}
		catch (Exception e)
		{
			Common.logException(e);
		}

		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The close action appears only in the selection modes; View mode shows no menu items of
		// its own here.
		if(mFragmentMode != PaymentAccountsPageMode.View)
			inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home :
			{
				getActivity().onBackPressed();
				return true;
			}

			case R.id.action_close :
			{
				// Close asks for confirmation and then finishes the whole host activity, not just
				// this screen; the case then falls through to super.
				Common.showConfirmCancelDialog(getActivity(), view -> getActivity().finish());

				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.action_close);

		if(item != null)
			MenuItemCompat.setContentDescription(item, getString(Common.IS_QA ? R.string.acc_id_close : R.string.action_close));

		super.onPrepareOptionsMenu(menu);
	}

//	endregion

//	region Events

	@Override
	public void onCreditCardEditCompleted()
	{
		// When this fragment's target is the autopay payment view, control returns by popping back
		// to the autopay start entry, and flag 0 keeps that entry. Otherwise the accounts reload
		// so the saved card appears.
		if(getTargetFragment() != null && getTargetFragment() instanceof PaymentAutopayPaymentViewFragment)
			getFragmentManager().popBackStack(PaymentAutopayStartFragment.FRAGMENT_NAME, 0);
		else
			getPaymentAccounts();
	}

	@Override
	public void onCreditCardEditCancelled()
	{
	}

	@Override
	public void onFinicityCompleted()
	{
		// Reloads now and also flags another reload on the next resume, after the linking screen
		// has left.
		getPaymentAccounts();

		mNeedsRefresh = true;
	}

	@Override
	public void onFinicityCanceled()
	{
		// Cancelling bank linking removes the linking screen and returns here.
		getFragmentManager().popBackStack();
	}

	private void tryShowProgressDialog()
	{
		// Only the two known hosts have a progress dialog; under any other host nothing is shown.
		if(getActivity() instanceof BlankActivity)
			((BlankActivity)getActivity()).showProgressDialog(true);
		else if(getActivity() instanceof PaymentMakeOneTimeActivity)
			((PaymentMakeOneTimeActivity)getActivity()).showProgressDialog(true);
	}

	@Override
	public void refreshRequest()
	{
		// Also used by pull-to-refresh; flagging makes the next resume reload once more.
		getPaymentAccounts();

		mNeedsRefresh = true;
	}

	@Override
	public void onCancelRequest()
	{
		// Leaves the screen first, then cancels an accounts load that is still running, whose
		// onCancelled then reports failure.
		if(getActivity() != null)
			getActivity().onBackPressed();

		if(mGetAccountsTask != null && !mGetAccountsTask.isCancelled())
			mGetAccountsTask.cancel(true);
	}

	public void OnSkippingAutopaySetup()
    {
        // Popping the autopay start screen at once means the ACH editor below replaces whatever
        // the pop left in the container, not the start screen.
        getFragmentManager().popBackStackImmediate();

        PaymentAccountCardEditFragment fragment;
        FragmentTransaction fragmentManager;
        int rootId = 0;

        if(getActivity() instanceof PaymentMakeOneTimeActivity)
            rootId = R.id.activity_payment_make_one_time_container;
        else if(getActivity() instanceof BlankActivity)
        {
            mNeedsRefresh = true;

            rootId = R.id.container_activity_blank_content;
        }

        if(rootId > 0)
        {
            fragment = PaymentAccountCardEditFragment.newInstance(Common.PaymentType.ACH, 0, 0, 0);

            fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(rootId, fragment);
            fragmentManager.addToBackStack("payment_accounts_credit_card_edit");
            fragmentManager.commit();
        }
    }

    @Override
    public void OnGetPaymentFeeComplete(boolean success)
    {
        try
        {
            // The fee result can arrive after the fragment has been removed, and then there is
            // nothing to update.
            if(getActivity() == null || !isAdded())
                return;

            Common.hideProgressDialog(getActivity());

            // On success the casts treat the host as the one-time activity; it shows the
            // step-three narrative and pushes a new step-three fragment.
            if(success)
            {
                ((PaymentMakeOneTimeActivity)getActivity()).setNarrativeText(((PaymentMakeOneTimeActivity)getActivity()).getStepThreeNarrative());

                FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentManager.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                fragmentManager.replace(R.id.activity_payment_make_one_time_container, new PaymentMakeOneTimeStepThreeFrag());
                fragmentManager.addToBackStack(null);
                fragmentManager.commit();
            }
        }
        catch (IllegalStateException e)
        {
            // A commit after the activity has saved its state throws IllegalStateException, which
            // is only printed here.
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Common.logException(e);
        }
    }

    public void onCompletingAutopaySetup(long subCatId)
    {
        // Pops back synchronously to the entry named FRAGMENT_NAME, and flag 0 keeps that entry,
        // so the ACH editor lands directly above it.
        getFragmentManager().popBackStackImmediate(FRAGMENT_NAME, 0);

        PaymentAccountCardEditFragment fragment;
        FragmentTransaction fragmentManager;
        int rootId = 0;

        if(getActivity() instanceof PaymentMakeOneTimeActivity)
            rootId = R.id.activity_payment_make_one_time_container;
        else if(getActivity() instanceof BlankActivity)
        {
            mNeedsRefresh = true;
            rootId = R.id.container_activity_blank_content;
        }

        if(rootId > 0)
        {
            fragment = PaymentAccountCardEditFragment.newInstance(Common.PaymentType.ACH, 0, 0, subCatId);
            // The editor carries subCatId and this fragment as target so that its completion
            // reaches onCreditCardEditCompleted.
            fragment.setTargetFragment(this, 0);

            fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(rootId, fragment);
            fragmentManager.addToBackStack("payment_accounts_credit_card_edit");
            fragmentManager.commit();
        }
    }

	@Override
	public void OnGetPaymentAccountComplete(boolean success)
	{
		try
		{
			// Stops the pull-to-refresh spinner whenever a load finishes, whether it succeeded or
			// not.
			if(getView() != null)
				mRefreshLayout.setRefreshing(false);

			// The dialog is hidden only when all four loaders have reported, including this one.
			if(mAccountGetTaskCompleted && mRefundSettingsGetTaskCompleted && mTextToPaySettingsGetTaskCompleted && mBankAccountForRefundTaskCompleted)
				Common.hideProgressDialog(getActivity());

			if(getActivity() instanceof PaymentMakeOneTimeActivity)
            {
                // Inside the one-time activity, the activity's WIPS values overwrite the ones the
                // accounts task just copied from the service.
                mWIPSNumber = ((PaymentMakeOneTimeActivity)getActivity()).getWIPSNumber();
                mWIPSProvider = ((PaymentMakeOneTimeActivity)getActivity()).getWIPSProvider();
                mWIPSUrl = ((PaymentMakeOneTimeActivity)getActivity()).getWIPSUrl();
            }

			// Every section is redrawn even after a failure, using whatever lists and settings are
			// currently held.
			updateAccountGrid();
			mNeedsRefresh = false;
			updateRefundButton();
			updateTextToPayButton();
			updateWIPSRequestButton();
			updateBankAccountRefundButton();
		}
		catch (Exception e)
        {
            Common.logException(e);
		}
	}

	@Override
	public void OnPaymentComplete(boolean hasException)
	{
	}

	@Override
	public void OnPaymentDetailUpdate()
	{
		// Runs when the activity reports a payment detail change. The grid is redrawn so the
		// selection outline moves, and the reward box and Continue visibility follow the new
		// selection.
		if (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && mAccountGrid != null)
			updateAccountGrid();

		initRewardPointsBox();

		if (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && getView() != null)
		{
			Button continueButton = getView().findViewById(R.id.btn_fragment_payment_accounts_continue);
			if (continueButton != null)
			{
				// Continue is visible only while the detail holds some selected account.
				continueButton.setVisibility(hasSelectedPaymentAccount() ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public void OnPaymentConfigComplete(boolean success)
	{
	}

	@Override
	public void OnErrorMessage(String message)
	{
	}

	@Override
	public void OnCancelWebservice()
	{
	}

	@Override
	public void OnGetAccountBalanceComplete(boolean success)
	{
	}
//	endregion

//	region Utility Methods
	public void getPaymentAccounts()
	{
		// Clears the refresh flag and the refund bank account, so the refund-bank tile shows its
		// add prompt until RefundBankAccountGetTask fills it again.
		mNeedsRefresh = false;
		mBankAccountForRefund = null;

		// An AsyncTask instance runs only once, so a previous load is cancelled and each load gets
		// a fresh task.
		if(mGetAccountsTask != null)
			mGetAccountsTask.cancel(true);

		mGetAccountsTask = new PaymentAccountsGetTask();
		mGetAccountsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private boolean hasSelectedPaymentAccount()
	{
		// Outside the one-time activity, or with no detail, nothing counts as selected; otherwise
		// any of the three selected account kinds counts.
		if (getActivity() == null || !(getActivity() instanceof PaymentMakeOneTimeActivity))
			return false;

		PaymentDetail paymentDetail = ((PaymentMakeOneTimeActivity)getActivity()).getPaymentDetail();
		if (paymentDetail == null)
			return false;

		return (paymentDetail.getSelectedBankAccount() != null ||
				paymentDetail.getSelectedCardAccount() != null ||
				paymentDetail.getSelectedThirdPartyAccount() != null);
	}

	/**
	 * Rewards apply only to a card or bank selection whose method code appears in the detail's
	 * allowed-methods text. The match is a case-insensitive substring test: with "CC,ACH" allowed,
	 * a debit card gives "DB" and is rejected.
	 */
	private boolean isRewardEligible()
	{
		if (!(getActivity() instanceof PaymentMakeOneTimeActivity))
			return false;

		PaymentDetail paymentDetail = ((PaymentMakeOneTimeActivity)getActivity()).getPaymentDetail();
		if (paymentDetail == null)
			return false;

		// A third-party selection is never eligible, whatever the allowed methods say.
		if (paymentDetail.getSelectedThirdPartyAccount() != null)
			return false;

		// A null or empty allowed-methods value turns rewards off for every method.
		String allowedMethods = paymentDetail.getPayMethodsEnabledForRewardPayment();
		if (allowedMethods == null || allowedMethods.isEmpty())
			return false;

		String selectedMethod = "";
		if (paymentDetail.getSelectedCardAccount() != null)
			selectedMethod = (paymentDetail.getSelectedCardAccount().getCardType() == Common.PaymentType.CreditCard ? "CC" : "DB");
		else if (paymentDetail.getSelectedBankAccount() != null)
			selectedMethod = "ACH";

		if (selectedMethod.isEmpty())
			return false;

		return allowedMethods.toLowerCase().contains(selectedMethod.toLowerCase());
	}

	/**
	 * Returns an empty string when the reward choice is acceptable, otherwise the message to show.
	 * Every rejecting path sets the detail's reward points to 0, and only the accepted path writes
	 * the detail back to the activity.
	 */
	private String validateRewardsAndSync()
	{
		if (getActivity() == null || !(getActivity() instanceof PaymentMakeOneTimeActivity) ||
				mRewardPointsTxt == null || mUseRewardsSwitch == null)
			return "";

		PaymentDetail paymentDetail = ((PaymentMakeOneTimeActivity)getActivity()).getPaymentDetail();
		if (paymentDetail == null)
			return "";

		String pointsText = (mRewardPointsTxt.getText() != null ? mRewardPointsTxt.getText().toString().trim() : "");
		boolean useRewards = mUseRewardsSwitch.isChecked();

		// With the switch off, rewards are cleared and accepted without reading the text.
		if (!useRewards)
		{
			paymentDetail.setRewardPointsForPayment(0);
			return "";
		}

		if (pointsText.isEmpty())
		{
			paymentDetail.setRewardPointsForPayment(0);
			return getString(R.string.payment_pay_rewards_required);
		}

		int points;
		try
		{
			points = Integer.parseInt(pointsText);
		}
		catch (NumberFormatException e)
		{
			paymentDetail.setRewardPointsForPayment(0);
			return getString(R.string.payment_pay_rewards_invalid_points);
		}

		// The cap matches the text watcher's. With a minimum of 500 and a cap of 1500, typing 300
		// fails the minimum check, 1600 fails the maximum check, and 800 is accepted.
		int minPoints = paymentDetail.getMinRewardPointsToRedeem();
		double maxRewardPointsToConsider = ((paymentDetail.getPaymentAmount() - 1) / paymentDetail.getRewardPointValue());
		long maxPointsToUse = Math.round(maxRewardPointsToConsider);
		int maxAllowablePoints = Math.min(paymentDetail.getRewardPointsExisting(), (int)maxPointsToUse);

		// The minimum is checked before the maximum, so when the minimum is larger than the cap,
		// any value fails one of the two checks.
		if (points < minPoints)
		{
			paymentDetail.setRewardPointsForPayment(0);
			return getString(R.string.payment_pay_rewards_min, String.valueOf(minPoints));
		}

		if (points > maxAllowablePoints)
		{
			paymentDetail.setRewardPointsForPayment(0);
			return getString(R.string.payment_pay_rewards_max, String.valueOf(maxAllowablePoints));
		}

		paymentDetail.setRewardPointsForPayment(points);
		((PaymentMakeOneTimeActivity)getActivity()).setPaymentDetail(paymentDetail);
		return "";
	}

	/**
	 * The section shows only in one-time mode, for an eligible selection, with a payment detail
	 * present; every other case hides it and returns.
	 */
	private void initRewardPointsBox()
	{
		if (mRewardPointsSection == null || mRewardValueLbl == null || mUseRewardsSwitch == null || mRewardPointsTxt == null)
			return;

		if (mFragmentMode != PaymentAccountsPageMode.MakeOneTimePayment)
		{
			mRewardPointsSection.setVisibility(View.GONE);
			return;
		}

		if (!isRewardEligible())
		{
			mRewardPointsSection.setVisibility(View.GONE);
			return;
		}

		if (!(getActivity() instanceof PaymentMakeOneTimeActivity))
		{
			mRewardPointsSection.setVisibility(View.GONE);
			return;
		}

		PaymentDetail paymentDetail = ((PaymentMakeOneTimeActivity)getActivity()).getPaymentDetail();
		if (paymentDetail == null)
		{
			mRewardPointsSection.setVisibility(View.GONE);
			return;
		}

		mRewardPointsSection.setVisibility(View.VISIBLE);
		NumberFormat nf = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
		mRewardValueLbl.setText(nf.format(paymentDetail.getRewardAmount()));

		// With a positive reward amount and points held, the box is filled with every point held,
		// and the text watcher then clamps it to the cap. Otherwise the box is emptied and the
		// held count becomes the hint.
		if (paymentDetail.getRewardAmount() > 0 && paymentDetail.getRewardPointsExisting() > 0)
		{
			mRewardPointsTxt.setText(String.valueOf(paymentDetail.getRewardPointsExisting()));
			mRewardPointsTxt.setHint("");
		}
		else
		{
			mRewardPointsTxt.setText("");
			mRewardPointsTxt.setHint(String.valueOf(paymentDetail.getRewardPointsExisting()));
		}
	}

	/**
	 * Rebuilds the grid from scratch, two tiles per row, in this order: bank, credit, debit,
	 * third-party, the WIPS tile, the verification-status tile, then the add tile. An exception is
	 * logged and leaves the grid partly built.
	 */
	private void updateAccountGrid()
    {
        if(getActivity() == null)
            return;

		try
		{
			// itemCount counts the tiles about to be added, so that the row count and the heading
			// visibility match. This WIPS condition must stay the same as the one guarding the
			// WIPS tile below.
			int itemCount = (((mWIPSNumber != null && !mWIPSNumber.isEmpty()) || (mWIPSProvider != null && !mWIPSProvider.isEmpty() && mWIPSProvider.equalsIgnoreCase("PayNearMe"))) ? 1 : 0) + mBankAccounts.size() + mCreditCardAccounts.size() + mDebitCardAccounts.size() + mThirdPartyAccounts.size();

			if (mFragmentMode == PaymentAccountsPageMode.View && mBankAccountsForVerificationStatus != null && !mBankAccountsForVerificationStatus.isEmpty())
				itemCount += 1;

			if (mProfile.canAddBankAccount() || mProfile.canAddCreditCardAccount() || mProfile.canAddDebitCardAccount())
				itemCount += 1;

			// An even count gets one extra row: 4 items give 5 rows and 3 items give 3 rows. The
			// tiles fill only half as many rows, rounded up, so the grid always has enough.
			int rowCount = itemCount % 2 == 0 ? itemCount + 1 : itemCount;

			if (mAccountGrid != null)
			{
				// Old tiles are removed first, so repeated calls never stack duplicates.
				mAccountGrid.removeAllViews();
				mAccountGrid.setRowCount(rowCount);
			}

			// row and col track the next free cell and carry over from one account group to the
			// next, so groups pack together without gaps.
			int row = 0;
			int col = 0;
			int index;
			int bgColor;
			int bgColorDark;
			IconTileView tileView;

			for (index = 0; index < mBankAccounts.size(); index++)
			{
				BankAccount bankAccount = mBankAccounts.get(index);
				tileView = new IconTileView(getActivity());
				tileView.setOrientation(LinearLayout.VERTICAL);
				// The header is the holder name in upper case with the masked number below. A
				// savings account gets the bank icon and any other type the checking icon, and the
				// favorite mark shows only on the default account of an international profile.
				tileView.setHeaderText(bankAccount.getAccountHolderName().toUpperCase());
				tileView.setSubHeaderText(bankAccount.getAccountNumberMasked());
				tileView.setIcon(bankAccount.getAccountType() == Common.PaymentBankAccountType.Saving ? R.drawable.ic_accounts_bank : R.drawable.ic_accounts_bank_checking);
				tileView.setFavoriteVisibility(mProfile.isInternational() && bankAccount.isDefault() ? View.VISIBLE : View.GONE);
				if (Common.IS_QA)
				{
					tileView.setContentDescription(String.format(getString(R.string.acc_id_payment_account_ach), index));
					tileView.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_name));
					tileView.getSubHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_details));
				}
				else
					tileView.setContentDescription(getString(R.string.acc_id_payment_account_bank, bankAccount.getAccountHolderName(), bankAccount.getAccountNumberUnmasked()));
				tileView.setLayoutParams(getTileViewLayoutParams(row, col));
				tileView.setOnClickListener(view -> {

					// View mode opens the bank detail screen. In the selection modes the checks
					// run in order and the first match shows a dialog instead of selecting:
					// international failed or in-progress verification, a locked account under ACH
					// verification, not in portal, any other non-NA status under ACH verification,
					// payment maintenance, then ACH disabled for the current mode.
					if (mFragmentMode == PaymentAccountsPageMode.View)
					{
						// The detail screen gets this fragment as target and the list is flagged
						// to reload on return; it is always placed in BlankActivity's container.
						Fragment fragment;

						mNeedsRefresh = true;

						fragment = PaymentAccountBankFragment.newInstance(bankAccount);
						fragment.setTargetFragment(this, 0);

						FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
						fragmentManager.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
						fragmentManager.replace(R.id.container_activity_blank_content, fragment);
						fragmentManager.addToBackStack("fragment_payment_account_bank");
						fragmentManager.commit();
					}
					else if (mProfile.isInternational() && bankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.Failed)
						Common.createInformationDialog(getActivity(), getString(R.string.payment_account_ach_verify_failed_title),
								getString(R.string.payment_account_ach_verify_failed_message, bankAccount.getRejectReason(),
										Formatter.fromCalendarToString(bankAccount.getVerificationDate(), Formatter.getLocalizedLongDateFormatPattern(getActivity()))));
					else if (mProfile.isInternational() && bankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.InProgress)
						Common.createInformationDialog(getActivity(), getString(R.string.payment_account_ach_verify_in_progress_title),
								getString(R.string.payment_account_ach_verify_in_progress_message_international));
					else if (mProfile.isUsingAchVerification() && bankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.Locked)
					{
						// A locked account with a pending reset request gets the reset-pending
						// message, otherwise the attempts-exhausted alert; in both cases the
						// profile's HTML text wins when it is not empty.
						if (bankAccount.hasRequestedReset())
						{
							CharSequence message;

							if (mProfile.getBankVerifyResetAlreadyRequested() != null && mProfile.getBankVerifyResetAlreadyRequested().length() > 0)
								message = Html.fromHtml(mProfile.getBankVerifyResetAlreadyRequested());
							else
								message = getString(R.string.payment_account_ach_verify_reset_pending_message);

							Common.createInformationDialog(getActivity(), getString(R.string.payment_account_ach_verify_reset_pending_title), message);
						}
						else
						{
							CharSequence message;

							if (mProfile.getBankVerifyMaxAttemptsHitAlert() != null && mProfile.getBankVerifyMaxAttemptsHitAlert().length() > 0)
								message = Html.fromHtml(mProfile.getBankVerifyMaxAttemptsHitAlert());
							else
								message = getString(R.string.payment_account_ach_verify_locked_title) + " " + getString(R.string.payment_account_ach_verify_locked_message);

							Common.createInformationDialog(getActivity(), "", message);
						}
					}
					else if (bankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NotInPortal)
						Common.createInformationDialog(getActivity(), getString(R.string.payment_account_ach_verify_required_title), getString(R.string.payment_account_ach_mandate_create_required_message));
					else if (mProfile.isUsingAchVerification() && bankAccount.getVerificationStatus() != Common.PaymentBankVerificationStatus.NA)
						Common.createInformationDialog(getActivity(), getString(R.string.payment_account_ach_verify_required_title), getString(R.string.payment_account_ach_verify_required_message));
					else if (mProfile.isPaymentUnderMaintenance())
						Common.createInformationDialog(getActivity(), "", mProfile.getPaymentMaintenanceMessage());
					else if ((mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && !mProfile.isOneTimeAchEnabled()) ||
							(mFragmentMode == PaymentAccountsPageMode.AutopaySetup && !mProfile.isRecurringAchEnabled()) ||
							(mFragmentMode == PaymentAccountsPageMode.ReservationPayment && !mProfile.isAchPaymentEnabled()))
					{
						// Label for the disabled message. View mode never gets here because it
						// takes the first branch.
						String payType = "";

						switch (mFragmentMode)
						{
							case MakeOneTimePayment:	payType = getString(R.string.payment_account_disabled_type_one_time);		break;
							// In AutopaySetup the profile's autopay label replaces the default
							// wording when it is not empty.
							case AutopaySetup:			payType = getString(R.string.payment_account_disabled_type_autopay);
								payType = mProfile.getAutopayLabel() != null && !mProfile.getAutopayLabel().isEmpty() ? mProfile.getAutopayLabel() : payType; break;
							case ReservationPayment:	payType = getString(R.string.payment_account_disabled_type_concierge);		break;
						}

						Common.createInformationDialog(getActivity(), getString(R.string.payment_account_disabled), getString(R.string.payment_account_disabled_bank_message, payType));
					}
					else if (getActivity() instanceof Common.PaymentAccountSelectionCallback)
						((Common.PaymentAccountSelectionCallback)getActivity()).didSelectBankAccount(bankAccount);
					else if (getTargetFragment() instanceof Common.PaymentAccountSelectionCallback)
					{
						// When the host does not take selections itself, the target fragment does:
						// onBackPressed runs first, then the target's callback gets the account.
						getActivity().onBackPressed();
						((Common.PaymentAccountSelectionCallback)getTargetFragment()).didSelectBankAccount(bankAccount);
					}
				});

				// NA status gets the gradient, and any other status a flat dark background.
				if (bankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA)
				{
					bgColor = Color.parseColor("#1B5663");
					bgColorDark = Color.parseColor("#113F58");
					tileView.setBackground(bgColor, bgColorDark);
				}
				else
					tileView.setBackground(ContextCompat.getDrawable(getContext(), R.color.background_dark_clickable));

				// Applying the outline replaces the background just set, so it rebuilds the same
				// colors plus the stroke, using a solid color for non-NA accounts.
				if (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && isSelectedForMakeOneTimePayment(bankAccount))
				{
					if (bankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA)
					{
						bgColor = Color.parseColor("#1B5663");
						bgColorDark = Color.parseColor("#113F58");
					}
					else
					{
						bgColor = ContextCompat.getColor(getContext(), R.color.background_dark_clickable);
						bgColorDark = ContextCompat.getColor(getContext(), R.color.background_dark_clickable);
					}

					applySelectedTileBorder(tileView, bgColor, bgColorDark);
				}

				mAccountGrid.addView(tileView);

				// Moves to the next column, and after the second column wraps to the start of the
				// next row.
				if (++col >= 2)
				{
					col = 0;
					row++;
				}
			}

			for (index = 0; index < mCreditCardAccounts.size(); index++)
			{
				CreditCardAccount creditCard = mCreditCardAccounts.get(index);
				String cardAssociation = creditCard.getCardAssociation();

				// The association code "UPay" is shown with the longer label in this literal and
				// every other code as given; the refund and text-to-pay tiles use the same
				// substitution.
				cardAssociation = cardAssociation.equalsIgnoreCase("UPay") ? "UnionPay" : cardAssociation;

				tileView = new IconTileView(getActivity());
				tileView.setOrientation(LinearLayout.VERTICAL);
				tileView.setHeaderText(cardAssociation.toUpperCase() + " " + getString(R.string.payment_account_cc_abbr));
				tileView.setSubHeaderText(creditCard.getCardNumber());
				tileView.setIcon(R.drawable.ic_menu_payment);
				if (Common.IS_QA)
				{
					tileView.setContentDescription(String.format(getString(R.string.acc_id_payment_account_cc), index));
					tileView.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_name));
					tileView.getSubHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_details));
				}
				else
					tileView.setContentDescription(getString(R.string.acc_id_payment_account_credit, creditCard.getCardAssociation(), creditCard.getCardNumber()));
				tileView.setLayoutParams(getTileViewLayoutParams(row, col));

				// Credit, debit and third-party tiles share one fixed gradient, and the outline
				// repeats it with a stroke.
				bgColor = Color.parseColor("#1A7C59");
				bgColorDark = Color.parseColor("#0B5546");
				tileView.setBackground(bgColor, bgColorDark);

				if (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && isSelectedForMakeOneTimePayment(creditCard))
				{
					bgColor = Color.parseColor("#1A7C59");
					bgColorDark = Color.parseColor("#0B5546");

					applySelectedTileBorder(tileView, bgColor, bgColorDark);
				}

				// A card tap in View mode opens the card detail screen. In the selection modes
				// payment maintenance, then card maintenance, then credit card disabled for the
				// mode block the choice; otherwise the card goes through the same host-then-target
				// callback chain as bank accounts.
				tileView.setOnClickListener(view -> {
					if (mFragmentMode == PaymentAccountsPageMode.View)
					{
						mNeedsRefresh = true;

						FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
						fragmentManager.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
						fragmentManager.replace(R.id.container_activity_blank_content, PaymentAccountCardViewFragment.newInstance(creditCard));
						fragmentManager.addToBackStack("fragment_name_payment_account_card");
						fragmentManager.commit();
					}
					else
					{
						if (mProfile.isPaymentUnderMaintenance())
							Common.createInformationDialog(getActivity(), "", mProfile.getPaymentMaintenanceMessage());
						else if(mProfile.isCardPaymentUnderMaintenance())
							Common.createInformationDialog(getActivity(), "", mProfile.getCardPaymentMaintenanceMessage());
						else if ((mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && !mProfile.isOneTimeCreditCardEnabled()) ||
								(mFragmentMode == PaymentAccountsPageMode.AutopaySetup && !mProfile.isRecurringCreditCardEnabled()) ||
								(mFragmentMode == PaymentAccountsPageMode.ReservationPayment && !mProfile.isCreditCardPaymentEnabled()))
						{
							String payType = "";

							switch (mFragmentMode)
							{
								case MakeOneTimePayment:	payType = getString(R.string.payment_account_disabled_type_one_time);		break;
								case AutopaySetup:			payType = getString(R.string.payment_account_disabled_type_autopay);
									payType = mProfile.getAutopayLabel() != null && !mProfile.getAutopayLabel().isEmpty() ? mProfile.getAutopayLabel() : payType; break;
								case ReservationPayment:	payType = getString(R.string.payment_account_disabled_type_concierge);		break;
							}

							Common.createInformationDialog(getActivity(), getString(R.string.payment_account_disabled), getString(R.string.payment_account_disabled_cc_message, payType));
						}
						else if (getActivity() instanceof Common.PaymentAccountSelectionCallback)
							((Common.PaymentAccountSelectionCallback)getActivity()).didSelectCreditCardAccount(creditCard);
						else if (getTargetFragment() instanceof Common.PaymentAccountSelectionCallback)
						{
							getActivity().onBackPressed();
							((Common.PaymentAccountSelectionCallback)getTargetFragment()).didSelectCreditCardAccount(creditCard);
						}
					}
				});

				mAccountGrid.addView(tileView);

				if (++col >= 2)
				{
					col = 0;
					row++;
				}
			}

			// The debit loop mirrors the credit loop with the debit abbreviation, the debit flags
			// and the debit selection callback.
			for (index = 0; index < mDebitCardAccounts.size(); index++)
			{
				CreditCardAccount debitCard = mDebitCardAccounts.get(index);
				String cardAssociation = debitCard.getCardAssociation();

				cardAssociation = cardAssociation.equalsIgnoreCase("UPay") ? "UnionPay" : cardAssociation;

				tileView = new IconTileView(getActivity());
				tileView.setOrientation(LinearLayout.VERTICAL);
				tileView.setHeaderText(cardAssociation.toUpperCase() + " " + getString(R.string.payment_account_db_abbr));
				tileView.setSubHeaderText(debitCard.getCardNumber());
				tileView.setIcon(R.drawable.ic_menu_payment);
				if (Common.IS_QA)
				{
					tileView.setContentDescription(String.format(getString(R.string.acc_id_payment_account_db), index));
					tileView.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_name));
					tileView.getSubHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_details));
				}
				else
					tileView.setContentDescription(getString(R.string.acc_id_payment_account_debit, debitCard.getCardAssociation(), debitCard.getCardNumber()));
				tileView.setLayoutParams(getTileViewLayoutParams(row, col));

				bgColor = Color.parseColor("#1A7C59");
				bgColorDark = Color.parseColor("#0B5546");
				tileView.setBackground(bgColor, bgColorDark);

				if (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && isSelectedForMakeOneTimePayment(debitCard))
				{
					bgColor = Color.parseColor("#1A7C59");
					bgColorDark = Color.parseColor("#0B5546");

					applySelectedTileBorder(tileView, bgColor, bgColorDark);
				}

				tileView.setOnClickListener(view -> {
					if (mFragmentMode == PaymentAccountsPageMode.View)
					{
						mNeedsRefresh = true;

						FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
						fragmentManager.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
						fragmentManager.replace(R.id.container_activity_blank_content, PaymentAccountCardViewFragment.newInstance(debitCard));
						fragmentManager.addToBackStack("fragment_name_payment_account_card");
						fragmentManager.commit();
					}
					else
					{
						if (mProfile.isPaymentUnderMaintenance())
							Common.createInformationDialog(getActivity(), "", mProfile.getPaymentMaintenanceMessage());
						else if(mProfile.isCardPaymentUnderMaintenance())
							Common.createInformationDialog(getActivity(), "", mProfile.getCardPaymentMaintenanceMessage());
						else if ((mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && !mProfile.isOneTimeDebitCardEnabled()) ||
								(mFragmentMode == PaymentAccountsPageMode.AutopaySetup && !mProfile.isRecurringDebitCardEnabled()) ||
								(mFragmentMode == PaymentAccountsPageMode.ReservationPayment && !mProfile.isDebitCardPaymentEnabled()))
						{
							String payType = "";

							switch (mFragmentMode)
							{
								case MakeOneTimePayment:	payType = getString(R.string.payment_account_disabled_type_one_time);		break;
								case AutopaySetup:			payType = getString(R.string.payment_account_disabled_type_autopay);
									payType = mProfile.getAutopayLabel() != null && !mProfile.getAutopayLabel().isEmpty() ? mProfile.getAutopayLabel() : payType; break;
								case ReservationPayment:	payType = getString(R.string.payment_account_disabled_type_concierge);		break;
							}

							Common.createInformationDialog(getActivity(), getString(R.string.payment_account_disabled), getString(R.string.payment_account_disabled_db_message, payType));
						}
						else if (getActivity() instanceof Common.PaymentAccountSelectionCallback)
							((Common.PaymentAccountSelectionCallback)getActivity()).didSelectDebitCardAccount(debitCard);
						else if (getTargetFragment() instanceof Common.PaymentAccountSelectionCallback)
						{
							getActivity().onBackPressed();
							((Common.PaymentAccountSelectionCallback)getTargetFragment()).didSelectDebitCardAccount(debitCard);
						}
					}
				});

				mAccountGrid.addView(tileView);

				if (++col >= 2)
				{
					col = 0;
					row++;
				}
			}

			// Third-party tiles use the account number as header with an empty sub-header, and
			// outside QA builds they get no content description.
			for (index = 0; index < mThirdPartyAccounts.size(); index++)
			{
				ThirdPartyPaymentAccount credit3rdParty = mThirdPartyAccounts.get(index);

				tileView = new IconTileView(getActivity());
				tileView.setOrientation(LinearLayout.VERTICAL);
				tileView.setHeaderText(credit3rdParty.getAccountNumber());
				tileView.setSubHeaderText("");
				tileView.setIcon(R.drawable.ic_account_third_party);
				if (Common.IS_QA)
				{
					tileView.setContentDescription(String.format(getString(R.string.acc_id_payment_account_third_party), index));
					tileView.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_name));
					tileView.getSubHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_details));
				}
				tileView.setLayoutParams(getTileViewLayoutParams(row, col));

				bgColor = Color.parseColor("#1A7C59");
				bgColorDark = Color.parseColor("#0B5546");
				tileView.setBackground(bgColor, bgColorDark);

				if (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && isSelectedForMakeOneTimePayment(credit3rdParty))
				{
					bgColor = Color.parseColor("#1A7C59");
					bgColorDark = Color.parseColor("#0B5546");

					applySelectedTileBorder(tileView, bgColor, bgColorDark);
				}

				// A third-party tap ignores the page mode and the per-mode flags; only payment
				// maintenance blocks it before the entry goes through the callback chain.
				tileView.setOnClickListener(view -> {
					if (mProfile.isPaymentUnderMaintenance())
						Common.createInformationDialog(getActivity(), "", mProfile.getPaymentMaintenanceMessage());
					else if (getActivity() instanceof Common.PaymentAccountSelectionCallback)
						((Common.PaymentAccountSelectionCallback)getActivity()).didSelectThirdPartyAccount(credit3rdParty);
					else if (getTargetFragment() instanceof Common.PaymentAccountSelectionCallback)
					{
						getActivity().onBackPressed();
						((Common.PaymentAccountSelectionCallback)getTargetFragment()).didSelectThirdPartyAccount(credit3rdParty);
					}
				});

				mAccountGrid.addView(tileView);

				if (++col >= 2)
				{
					col = 0;
					row++;
				}
			}

			// The WIPS tile appears when the number is non-empty or the provider matches the fixed
			// name, ignoring case; tapping it always opens the WIPS information dialog.
			if ((mWIPSNumber != null && !mWIPSNumber.isEmpty()) || (mWIPSProvider != null && !mWIPSProvider.isEmpty() && mWIPSProvider.equalsIgnoreCase("PayNearMe")))
			{
				tileView = new IconTileView(getActivity());
				tileView.setOrientation(LinearLayout.VERTICAL);
				tileView.setHeaderText(getString(R.string.payment_account_wips_abbr));
				tileView.setSubHeaderText(mWIPSNumber);
				tileView.setIcon(R.drawable.ic_accounts_wips);
				tileView.setLayoutParams(getTileViewLayoutParams(row, col));
				tileView.setOnClickListener(view -> showWIPSDialog());

				if (Common.IS_QA)
				{
					tileView.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_name));
					tileView.getSubHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_details));
				}

				// One-time mode gets a gray bordered background, and the other modes a fixed
				// gradient; this tile never gets the selection outline.
				if (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment)
					tileView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_border_solid_gray));
				else
				{
					bgColor = Color.parseColor("#c88748");
					bgColorDark = Color.parseColor("#c84848");
					tileView.setBackground(bgColor, bgColorDark);
				}

				mAccountGrid.addView(tileView);

				if (++col >= 2)
				{
					col = 0;
					row++;
				}
			}

			// The verification-status tile appears only in View mode with at least one such
			// account, and opens the status screen with that list.
			if (mFragmentMode == PaymentAccountsPageMode.View && mBankAccountsForVerificationStatus != null && !mBankAccountsForVerificationStatus.isEmpty())
			{
				tileView = new IconTileView(getActivity());
				tileView.setOrientation(LinearLayout.VERTICAL);
				tileView.setHeaderText(getString(R.string.payment_account_ach_verification_status_btn).toUpperCase());
				tileView.setSubHeaderText("");
				tileView.setBackground(ContextCompat.getDrawable(getContext(), R.color.background_dark_clickable));
				tileView.setIcon(R.drawable.ic_accounts_bank_checking);
				tileView.getSubHeader().setVisibility(View.GONE);
				tileView.setLayoutParams(getTileViewLayoutParams(row, col));
				tileView.setOnClickListener(view -> {

					PaymentAccountBankVerificationStatusFragment fragment = PaymentAccountBankVerificationStatusFragment.newInstance(mBankAccountsForVerificationStatus);

					FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
					fragmentManager.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
					fragmentManager.replace(R.id.container_activity_blank_content, fragment);
					fragmentManager.addToBackStack("payment_account_bank_verification_status");
					fragmentManager.commit();
				});

				if (Common.IS_QA)
					tileView.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_add));

				if (mAccountGrid != null)
					mAccountGrid.addView(tileView);

				if (++col >= 2)
				{
					col = 0;
					row++;
				}
			}

			// The add tile appears whenever the profile allows adding any account type, the same
			// test that fills the add drop-down.
			if (mProfile.canAddBankAccount() || mProfile.canAddCreditCardAccount() || mProfile.canAddDebitCardAccount())
			{
				tileView = new IconTileView(getActivity());
				tileView.setOrientation(LinearLayout.VERTICAL);
				tileView.setHeaderText(getString(R.string.payment_account_add).toUpperCase());
				tileView.setSubHeaderText("");
				tileView.setBackground(ContextCompat.getDrawable(getContext(), R.color.background_dark_clickable));
				tileView.setIcon(R.drawable.ic_account_add);
				tileView.getSubHeader().setVisibility(View.GONE);
				tileView.setLayoutParams(getTileViewLayoutParams(row, col));
				// Tapping it opens the drop-down built in onCreateView, so both entry points offer
				// the same options.
				tileView.setOnClickListener(view -> mAddAccountDropDown.performClick());

				if (Common.IS_QA)
					tileView.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_add));

				if (mAccountGrid != null)
					mAccountGrid.addView(tileView);
			}

			// The heading and description are hidden when there are no tiles at all.
			getView().findViewById(R.id.lbl_fragment_payment_accounts_title).setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
			getView().findViewById(R.id.lbl_fragment_payment_accounts_description).setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
		}
		catch(Exception e)
        {
            Common.logException(e);
        }
    }

	/**
	 * Tile width splits the screen between two columns. With a 1080 px screen, a 48 px side margin
	 * and a 24 px tile margin, the width is (1080 − 96 − 24) / 2 = 480 px. An exception is printed
	 * and the unfinished parameters are returned.
	 */
	private GridLayout.LayoutParams getTileViewLayoutParams(int rowIndex, int colIndex)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		int displayWidth;
		int margin;
		int tileMargin;
		GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();

		try {
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			displayWidth = metrics.widthPixels;
			margin = (int) getResources().getDimension(R.dimen.margin);
			tileMargin = (int) getResources().getDimension(R.dimen.tile_payment_margin);

			// Only the left column gets a right margin, which forms the gap between the two tiles
			// of a row.
			layoutParams.setMargins(0, tileMargin, colIndex == 0 ? tileMargin : 0, tileMargin);

			layoutParams.width = (displayWidth - (margin * 2) - tileMargin) / 2;
			layoutParams.height = (int) getResources().getDimension(R.dimen.tile_payment_height);

			layoutParams.setGravity(Gravity.CENTER_HORIZONTAL);
			layoutParams.columnSpec = GridLayout.spec(colIndex);
			layoutParams.rowSpec = GridLayout.spec(rowIndex);
		}
		catch (Exception e) { e.printStackTrace(); }

		return(layoutParams);
	}

	/**
	 * Builds the selected look: a top-left to bottom-right gradient of the two colors, 10 px
	 * corners and a stroke in the base text color.
	 */
	private void applySelectedTileBorder(IconTileView tileView, int startColor, int endColor)
	{
		if (tileView == null || getContext() == null)
			return;

		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{startColor, endColor});
		gradient.setCornerRadius(10.0f);
		// 4 dp turned into pixels for the stroke, for example 11 px at a density of 2.75; the
		// width is truncated to an int.
		float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics());
		int strokeColor = ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base);
		gradient.setStroke((int) strokeWidth, strokeColor);
		tileView.setBackground(gradient);
	}

	/**
	 * A tile counts as selected when its id equals the id of the detail's selected bank account;
	 * the overloads below do the same for cards by card id and for third-party entries by account
	 * id.
	 */
	private boolean isSelectedForMakeOneTimePayment(BankAccount bankAccount)
	{
		if (getActivity() == null || !(getActivity() instanceof PaymentMakeOneTimeActivity))
			return false;

		PaymentDetail paymentDetail = ((PaymentMakeOneTimeActivity)getActivity()).getPaymentDetail();
		if (paymentDetail == null)
			return false;

		return (paymentDetail.getSelectedBankAccount() != null && paymentDetail.getSelectedBankAccount().getAccountId() == bankAccount.getAccountId());
	}

	private boolean isSelectedForMakeOneTimePayment(CreditCardAccount creditCard)
	{
		if (getActivity() == null || !(getActivity() instanceof PaymentMakeOneTimeActivity))
			return false;

		PaymentDetail paymentDetail = ((PaymentMakeOneTimeActivity)getActivity()).getPaymentDetail();
		if (paymentDetail == null)
			return false;

		return (paymentDetail.getSelectedCardAccount() != null && paymentDetail.getSelectedCardAccount().getCardId() == creditCard.getCardId());
	}

	private boolean isSelectedForMakeOneTimePayment(ThirdPartyPaymentAccount thirdPartyAccount)
	{
		if (getActivity() == null || !(getActivity() instanceof PaymentMakeOneTimeActivity))
			return false;

		PaymentDetail paymentDetail = ((PaymentMakeOneTimeActivity)getActivity()).getPaymentDetail();
		if (paymentDetail == null)
			return false;

		return (paymentDetail.getSelectedThirdPartyAccount() != null && paymentDetail.getSelectedThirdPartyAccount().getAccountId() == thirdPartyAccount.getAccountId());
	}
//	endregion

//	region Masterpass
    void showMasterpassButton()
    {
    }
//	endregion

//	region Dialogs

	private void showWIPSDialog()
	{
		// A provider matching the fixed name gets a warning dialog whose more-info button opens
		// mWIPSUrl in a viewer, and a failure to parse or launch is only printed. Otherwise a
		// non-empty number shows the HTML footnote with web links made clickable, and with neither
		// nothing is shown.
		if(mWIPSProvider != null && mWIPSProvider.length() > 0 && mWIPSProvider.equalsIgnoreCase("PayNearMe"))
			Common.createWarningDialog(getActivity(), getString(R.string.payment_account_wips), getString(R.string.payment_account_wips_footnote_pay_near_me), getString(R.string.more_info), getString(android.R.string.ok),
				(dialogInterface, i) -> {
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mWIPSUrl)));
					}
					catch (Exception e) { e.printStackTrace(); }
				},
				(dialogInterface, i) -> dialogInterface.dismiss()
			);
		else if(mWIPSNumber != null && !mWIPSNumber.isEmpty())
		{
			// A plain text view padded with the home tile padding serves as the dialog body so
			// that its links can be linkified.
			TextView contentView = new TextView(getActivity());
			int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);

			contentView.setPadding(padding, padding, padding, padding);
			contentView.setText(Html.fromHtml(getString(R.string.payment_account_wips_footnote)));

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog);

			builder.setTitle(getString(R.string.payment_account_wips));
			builder.setPositiveButton(getString(android.R.string.ok), (dialog, id) -> {

				// Dismisses only while the activity is not finishing.
				if(!getActivity().isFinishing())
					dialog.dismiss();
			});

			// Web links found in the text become tappable through the custom movement method.
			Linkify.addLinks(contentView, Linkify.WEB_URLS);
			contentView.setMovementMethod(LinkMovementMethodExtension.getInstance());
			builder.setView(contentView);
			builder.setCancelable(true);

			builder.create().show();
		}
	}

	//	endregion

//	region Tasks
	private class PaymentAccountsGetTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Each task owns its web service object, which carries the error message and error code
		 * from the background thread to the UI handlers.
		 */
		private final PaymentAccountsGetWs mWebService;

		PaymentAccountsGetTask()
		{
			mWebService = new PaymentAccountsGetWs();
		}

		@Override
		protected void onPreExecute()
		{
			// The progress dialog is skipped while the pull-to-refresh spinner is showing.
			if(mRefreshLayout == null || !mRefreshLayout.isRefreshing())
				tryShowProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			// Every failure is recorded on the service and the task cancelled, so AsyncTask calls
			// onCancelled instead of onPostExecute; a certificate failure sets its error code so
			// onCancelled can offer a retry.
			try
			{
				mWebService.getPaymentAccounts(getActivity());
			}
			catch (RentCafeResidentException e)
			{
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException e)
			{
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e)
			{
				Common.logException(e);
                cancel(true);
			}

			return(null);
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			try
			{
				// Marked complete before the completion handler runs, so that its four-flag check
				// sees this load as finished.
				mAccountGetTaskCompleted = true;

				// A timeout logs the resident out but still runs the completion handler; a
				// non-empty error message only reports failure.
				if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
				{
					Common.timeoutLogout(getActivity());
					OnGetPaymentAccountComplete(false);
				}
				else if(mWebService.getErrorMessage().length() > 0)
					OnGetPaymentAccountComplete(false);
				else
				{
					// The profile is read again here, and its flags gate the recurring-on-add
					// option and the profile narrative fallback below.
					ResidentProfile profile = Common.getResidentProfile(getActivity());

					// True only when the service enables it and either profile flag is set.
					mIsAddBankRecurringPaymentEnabled = mWebService.isAddBankRecurringPaymentEnabled() && (profile.isUsingPaymentManager() || profile.isUsingPWIO());
					mWIPSNumber = mWebService.getWIPSNumber();
					mWIPSProvider = mWebService.getWIPSProvider();
					mWIPSUrl = mWebService.getWIPSUrl();

					// The fields are final, so each list is cleared and refilled in place instead
					// of replaced.
					mBankAccounts.clear();
					mBankAccounts.addAll(mWebService.getBankAccounts());
					mBankAccountsForVerificationStatus.clear();
					mBankAccountsForVerificationStatus.addAll(mWebService.getBankAccountForVerificationStatus());
					mCreditCardAccounts.clear();
					mCreditCardAccounts.addAll(mWebService.getCreditCardAccounts());
					mDebitCardAccounts.clear();
					mDebitCardAccounts.addAll(mWebService.getDebitCardAccounts());

					// These setters copy the service's bank-linking, ACH verification, maintenance
					// and refund-bank settings onto the resident profile; the add menu, the tile
					// taps and the refund-bank check below read them from there.
					Common.getResidentProfile(getActivity()).setIsUsingFinicity(mWebService.isUsingFinicity());
					Common.getResidentProfile(getActivity()).setFinicityErrorMessage(mWebService.getFinicityErrorMessage());
					Common.getResidentProfile(getActivity()).setIsUsingAchVerification(mWebService.isUsingVerification());
					Common.getResidentProfile(getActivity()).setMaxAchVerifyAttempts(mWebService.getMaxVerifyAttempts());
					Common.getResidentProfile(getActivity()).setBankVerifyFAQs(mWebService.getFAQs());
					Common.getResidentProfile(getActivity()).setBankVerifyFAQTutorialVideoUrl(mWebService.getFAQTutorialVideoUrl());
					Common.getResidentProfile(getActivity()).setBankVerifyResetAlreadyRequested(mWebService.getResetAlreadyRequested());
					Common.getResidentProfile(getActivity()).setBankVerifyResetRequestSuccess(mWebService.getResetRequestSuccess());
					Common.getResidentProfile(getActivity()).setBankVerifyMaxAttemptsHitAlert(mWebService.getMaxAttemptsHitAlert());
					Common.getResidentProfile(getActivity()).setBankVerifyMaxAttemptsHitWithResetAlert(mWebService.getMaxAttemptsHitWithResetAlert());
					Common.getResidentProfile(getActivity()).setBankVerifyAttemptsNotes(mWebService.getAttemptsNotes());
					Common.getResidentProfile(getActivity()).setVPUnderMaintenance(mWebService.isVPUnderMaintenance());
					Common.getResidentProfile(getActivity()).setVPMaintenanceMessage(mWebService.getVPMaintenanceMessage());
					Common.getResidentProfile(getActivity()).setPaymentUnderMaintenance(mWebService.isPaymentUnderMaintenance());
					Common.getResidentProfile(getActivity()).setCardPaymentUnderMaintenance(mWebService.isCardPaymentUnderMaintenance());
					// Maintenance messages go through content translation and then custom-label
					// translation before they are stored.
					Common.getResidentProfile(getActivity()).setPaymentMaintenanceMessage(Translator.translateCustomLabel(getActivity(), Translator.translateContent(getActivity(), mWebService.getPaymentMaintenanceMessage())));
					Common.getResidentProfile(getActivity()).setCardPaymentMaintenanceMessage(Translator.translateCustomLabel(getActivity(), Translator.translateContent(getActivity(), mWebService.getCardPaymentMaintenanceMessage())));
					Common.getResidentProfile(getActivity()).setCanAddBankAccountForRefund(mWebService.canAddBankAccountForRefund());
					Common.getResidentProfile(getActivity()).setUsingDualVerification(mWebService.isUsingDualVerification());
					Common.getResidentProfile(getActivity()).setDualVerificationInstantMessage(mWebService.getDualVerificationInstantMessage());
					Common.getResidentProfile(getActivity()).setDualVerificationManualMessage(mWebService.getDualVerificationManualMessage());


					// The refund bank account loads only when allowed in View mode, and its flag
					// goes back to false so the progress dialog waits for it; otherwise the flag
					// is set at once.
					if (mProfile.canAddBankAccountForRefund() && mFragmentMode == PaymentAccountsPageMode.View)
					{
						mBankAccountForRefundTaskCompleted = false;
						mRefundBankAccountGetTask = new RefundBankAccountGetTask();
						mRefundBankAccountGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
						mBankAccountForRefundTaskCompleted = true;

					// The first message found is used: VP maintenance (View mode only), payment
					// maintenance, card maintenance, the service narrative, then the profile
					// narrative.
					boolean showPaymentWarnings = (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment || mFragmentMode == PaymentAccountsPageMode.AutopaySetup || mFragmentMode == PaymentAccountsPageMode.ReservationPayment);
					StringBuilder builder = new StringBuilder();

					if (!showPaymentWarnings && mWebService.isVPUnderMaintenance())
						builder.append(Formatter.formatCustomNarrative(mWebService.getVPMaintenanceMessage()));
					else if (mWebService.isPaymentUnderMaintenance())
						builder.append(Formatter.formatCustomNarrative(Translator.translateCustomLabel(getActivity(), Translator.translateContent(getActivity(), mWebService.getPaymentMaintenanceMessage()))));
					else if (mWebService.isCardPaymentUnderMaintenance())
						builder.append(Formatter.formatCustomNarrative(mWebService.getCardPaymentMaintenanceMessage()));
					else if (mWebService.getCustomNarrative() != null && mWebService.getCustomNarrative().length() > 0)
						builder.append(Formatter.formatCustomNarrative(mWebService.getCustomNarrative()));
					else if(profile.getPayAccountCustomNarrative() != null && profile.getPayAccountCustomNarrative().length() > 0)
						builder.append(Formatter.formatCustomNarrative(profile.getPayAccountCustomNarrative()));

					// Linking messages are appended unless VP or payment maintenance is on or dual
					// verification is used; any text collected goes to the bottom bar and opens
					// its narrative dialog.
					if (!mWebService.isVPUnderMaintenance() && !mWebService.isPaymentUnderMaintenance() && mWebService.getFinicityMessages() != null && mWebService.getFinicityMessages().size() > 0 && !mWebService.isUsingDualVerification())
						for (String message : mWebService.getFinicityMessages())
							builder.append(Formatter.formatCustomNarrative(message));

					if (builder.toString().length() > 0)
					{
						mBottomMenuBar.setNarrativeText(builder.toString());
						mBottomMenuBar.showNarrativeDialog();
					}

					// Linking warnings are gathered separately and shown in their own information
					// dialog.
					builder = new StringBuilder();
					if (mWebService.getFinicityWarnings() != null && mWebService.getFinicityWarnings().size() > 0)
						for (String message : mWebService.getFinicityWarnings())
							builder.append(Formatter.formatCustomNarrative(message));
					
					if (builder.toString() != null && builder.toString().length() > 0)
						Common.createInformationDialog(getActivity(), "", builder.toString());

					// Reported only after all data has been applied; an exception while applying
					// is logged and reported as failure.
					OnGetPaymentAccountComplete(true);
				}
			}
			catch (Exception e)
			{
				Common.logException(e);
				OnGetPaymentAccountComplete(false);
			}
		}

		@Override
		protected void onCancelled()
		{
			try
			{
				// A certificate error shows a dialog offering a retry, which starts a new task
				// because an AsyncTask runs only once. Any other cancellation, including from
				// onStop or from an error, reports failure.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
					Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
						mGetAccountsTask = new PaymentAccountsGetTask();
						mGetAccountsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}).show();
				else
					OnGetPaymentAccountComplete(false);
			}
			catch (Exception e) { Common.logException(e); }
		}
	}

	/**
	 * Loads refund settings. Success stores the refund flag, fee and current card id and redraws
	 * only the refund section.
	 */
	private class RefundSettingsGetTask extends AsyncTask<Void, Void, Void>
	{
		private final PaymentRefundSettingsGetWs mWebService;

		RefundSettingsGetTask()
		{
			mWebService = new PaymentRefundSettingsGetWs();
		}

		@Override
		protected void onPreExecute()
		{
			tryShowProgressDialog();

			// Done on the refund success dialog starts this task, so any such dialog still open is
			// closed here.
			if(mRefundConfirmationDialog != null)
				mRefundConfirmationDialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				mWebService.getRefundSettings(getActivity());
			}
			catch (RentCafeResidentException r)
			{
				mWebService.setErrorMessage(r.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException e)
			{
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e)
			{
				Common.logException(e);
                cancel(true);
			}

			return(null);
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			try
			{
				mRefundSettingsGetTaskCompleted = true;

				// Checks the other three flags; its own flag was just set.
				if(mAccountGetTaskCompleted && mTextToPaySettingsGetTaskCompleted && mBankAccountForRefundTaskCompleted)
					Common.hideProgressDialog(getActivity());

				if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
					Common.timeoutLogout(getActivity());
				else if(mWebService.getErrorMessage().length() == 0)
				{
					// Refunds are enabled only in View mode, whatever the service says.
					mIsRefundEnabled = mWebService.isRefundSupported() && mFragmentMode == PaymentAccountsPageMode.View;
					mRefundServiceFee = mWebService.getServiceFee();
					mExistingRefundAccountId = mWebService.getRefundAccountId();

					updateRefundButton();
				}
			}
			catch (Exception e)
			{
				Common.logException(e);
			}
		}

		@Override
		protected void onCancelled()
		{
			try
			{
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
					Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
						mRefundGetTask = new RefundSettingsGetTask();
						mRefundGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}).show();
				else
				{
					mRefundSettingsGetTaskCompleted = true;

					if (mAccountGetTaskCompleted && mTextToPaySettingsGetTaskCompleted && mBankAccountForRefundTaskCompleted)
						Common.hideProgressDialog(getActivity());
				}
			}
			catch (Exception e) { Common.logException(e); }
		}
	}

	/**
	 * Saves the refund card id given as the first parameter; 0 comes from the remove path. The
	 * save is outside the four-flag scheme, so it hides the dialog itself.
	 */
	private class RefundSettingsSetTask extends AsyncTask<Long, Void, Void>
	{
		private final PaymentRefundSettingsSetWs mWebService;
		private long mAccountId;

		RefundSettingsSetTask()
		{
			mWebService = new PaymentRefundSettingsSetWs();
		}

		@Override
		protected void onPreExecute()
		{
			tryShowProgressDialog();
		}

		@Override
		protected Void doInBackground(Long... accountResId)
		{
			try
			{
				// Kept so a retry after a certificate error sends the same account
				mAccountId = accountResId[0];
				mWebService.setRefundSettings(getActivity(), accountResId[0]);
			}
			catch (RentCafeResidentException r)
			{
				mWebService.setErrorMessage(r.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException e)
			{
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e)
			{
				Common.logException(e);
                cancel(true);
			}

			return(null);
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			try
			{
				Common.hideProgressDialog(getActivity());

				// On success a confirmation opens whose Done button reloads the refund settings,
				// which redraws the refund tile with the new card.
				if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
					Common.timeoutLogout(getActivity());
				else if(mWebService.getErrorMessage().length() == 0)
					mRefundConfirmationDialog = Common.showConfirmationDialog(getContext(),
						new SpannableString(getString(R.string.payment_account_refund_success)), null, "", true, null, null,
						getString(R.string.done).toUpperCase(), view -> {
							mRefundGetTask = new RefundSettingsGetTask();
							mRefundGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					);
			}
			catch (Exception e)
			{
				Common.logException(e);
			}
		}

		@Override
		protected void onCancelled()
		{
			try
			{
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
					Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
						mRefundSetTask = new RefundSettingsSetTask();
						mRefundSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAccountId);
					}).show();
                else
                    Common.hideProgressDialog(getActivity());
			}
			catch (Exception e) { Common.logException(e); }
		}
	}

	/**
	 * Loads the text-to-pay default account, its type and the PIN, then redraws the text-to-pay
	 * tile.
	 */
	private class TextToPaySettingsGetTask extends AsyncTask<Void, Void, Void>
	{
		private final PaymentTextToPaySettingsGetWs mWebService;

		TextToPaySettingsGetTask()
		{
			mWebService = new PaymentTextToPaySettingsGetWs();
		}

		@Override
		protected void onPreExecute()
		{
			tryShowProgressDialog();

			// Done on the text-to-pay or WIPS success dialog starts this task, so that dialog is
			// closed here.
			if(mTextToPayConfirmationDialog != null)
				mTextToPayConfirmationDialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				mWebService.getTextToPaySettings(getActivity());
			}
			catch (RentCafeResidentException r)
			{
				mWebService.setErrorMessage(r.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException e)
			{
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e)
			{
				Common.logException(e);
                cancel(true);
			}

			return(null);
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			try
			{
				mTextToPaySettingsGetTaskCompleted = true;

				if(mAccountGetTaskCompleted && mRefundSettingsGetTaskCompleted && mBankAccountForRefundTaskCompleted)
					Common.hideProgressDialog(getActivity());

				if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
					Common.timeoutLogout(getActivity());
				else if(mWebService.getErrorMessage().length() == 0)
				{
					// These feed updateTextToPayButton, which matches the id against the account
					// lists.
					mDefaultPaymentAccountId = mWebService.getDefaultPaymentAccountId();
					mDefaultPaymentAccountType = mWebService.getDefaultPaymentAccountType();
					mPIN = mWebService.getPin();

					updateTextToPayButton();
				}
			}
			catch (Exception e)
			{
				Common.logException(e);
			}
		}

		@Override
		protected void onCancelled()
		{
			try
			{
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
					Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
						mTextToPayGetTask = new TextToPaySettingsGetTask();
						mTextToPayGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}).show();
				else
				{
					mTextToPaySettingsGetTaskCompleted = true;

					if (mAccountGetTaskCompleted && mRefundSettingsGetTaskCompleted && mBankAccountForRefundTaskCompleted)
						Common.hideProgressDialog(getActivity());
				}
			}
			catch (Exception e) { Common.logException(e); }
		}
	}

	/**
	 * Saves a PIN and an encoded account string for text-to-pay.
	 */
	private class TextToPaySettingsSetTask extends AsyncTask<Void, Void, Void>
	{
		private final PaymentTextToPaySettingsSetWs mWebService;
		private final String mPin;
		private final String mAccountDescription;

		/**
		 * Both values are fixed when the task is built, so a retry after a certificate error
		 * resends the same pair.
		 */
		TextToPaySettingsSetTask(final String pin, final String accountDescription)
		{
			mWebService = new PaymentTextToPaySettingsSetWs();
			mPin = pin;
			mAccountDescription = accountDescription;
		}

		@Override
		protected void onPreExecute()
		{
			tryShowProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				mWebService.setTextToPaySettings(getActivity(), mPin, mAccountDescription);
			}
			catch (RentCafeResidentException e)
			{
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException e)
			{
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e)
			{
				Common.logException(e);
				cancel(true);
			}

			return(null);
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			try
			{
				Common.hideProgressDialog(getActivity());

				// On success a confirmation opens whose Done button reloads the text-to-pay
				// settings so the tile shows the new default.
				if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
					Common.timeoutLogout(getActivity());
				else if(mWebService.getErrorMessage().length() == 0)
					mTextToPayConfirmationDialog = Common.showConfirmationDialog(getContext(),
						new SpannableString(getString(R.string.payment_account_text_to_pay_confirm)), null, "", true, null, null,
						getString(R.string.done).toUpperCase(), view -> {

							mTextToPayGetTask = new TextToPaySettingsGetTask();
							mTextToPayGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						});
			}
			catch (Exception e)
			{
				Common.logException(e);
			}
		}

		@Override
		protected void onCancelled()
		{
			try
			{
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
					Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
						mTextToPaySetTask = new TextToPaySettingsSetTask(mPin, mAccountDescription);
						mTextToPaySetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}).show();
				else
                    Common.hideProgressDialog(getActivity());
			}
			catch (Exception e) { Common.logException(e); }
		}
	}

	/**
	 * Asks the service for a WIPS number for the resident.
	 */
	private class WIPSRequestTask extends AsyncTask<Void, Void, Void>
	{
		private final PaymentWIPSRequestWs mWebService;

		WIPSRequestTask()
		{
			mWebService = new PaymentWIPSRequestWs();
		}

		@Override
		protected void onPreExecute()
		{
			tryShowProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				mWebService.requestWIPS(getActivity());
			}
			catch (RentCafeResidentException e)
			{
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException e)
			{
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e)
			{
				Common.logException(e);
                cancel(true);
			}

			return(null);
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			try
			{
				Common.hideProgressDialog(getActivity());

				// On success the confirmation is stored in the text-to-pay dialog field, and Done
				// reloads the accounts, which brings back the WIPS values that decide the tile and
				// request section.
				if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
					Common.timeoutLogout(getActivity());
				else if(mWebService.getErrorMessage().length() == 0)
					mTextToPayConfirmationDialog = Common.showConfirmationDialog(getContext(),
						new SpannableString(getString(R.string.payment_account_ach_default_success)), null, "", true, null, null,
						getString(R.string.done).toUpperCase(), view -> {

							getPaymentAccounts();
						}
					);
			}
			catch (Exception e)
			{
				Common.logException(e);
			}
		}

		@Override
		protected void onCancelled()
		{
			try
			{
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
					Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
						mWIPSRequestTask = new WIPSRequestTask();
						mWIPSRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}).show();
				else
                    Common.hideProgressDialog(getActivity());
			}
			catch (Exception e) { Common.logException(e); }
		}
	}

	/**
	 * Loads the bank account used for refunds; it only starts from the accounts task in View mode
	 * when the profile allows it.
	 */
	private class RefundBankAccountGetTask extends AsyncTask<Void, Void, Void>
	{
		private final PaymentBankAccountRefundGetWs mWebService;

		RefundBankAccountGetTask()
		{
			mWebService = new PaymentBankAccountRefundGetWs();
		}

		@Override
		protected void onPreExecute()
		{
			tryShowProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				mWebService.getBankAccountForRefund(getActivity());
			}
			catch (RentCafeResidentException r)
			{
				mWebService.setErrorMessage(r.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException e)
			{
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e)
			{
				Common.logException(e);
                cancel(true);
			}

			return(null);
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			try
			{
				mBankAccountForRefundTaskCompleted = true;

				if(mAccountGetTaskCompleted && mRefundSettingsGetTaskCompleted && mTextToPaySettingsGetTaskCompleted)
					Common.hideProgressDialog(getActivity());

				if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
					Common.timeoutLogout(getActivity());
				else if(mWebService.getErrorMessage().length() == 0)
				{
					// Stores the account, then runs the full completion handler, which redraws
					// every section including the refund-bank tile.
					mBankAccountForRefund = mWebService.getBankAccountForRefund();
					OnGetPaymentAccountComplete(true);
				}
			}
			catch (Exception e)
			{
				Common.logException(e);
			}
		}

		@Override
		protected void onCancelled()
		{
			try
			{
				// A certificate error offers a retry with a new task; any other cancellation hides
				// the dialog directly.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
					Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
						mRefundBankAccountGetTask = new RefundBankAccountGetTask();
						mRefundBankAccountGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}).show();
				else
                    Common.hideProgressDialog(getActivity());
			}
			catch (Exception e) { Common.logException(e); }
		}
	}

//	endregion

//	region Button Updates
    private void updateWIPSRequestButton()
    {
        // Without a view there is nothing to update.
        if(getView() == null)
            return;

        // The request section shows only when the profile allows requests and there is no WIPS
        // number or matching provider yet.
        boolean canRequest = (Common.getResidentProfile(getActivity())).canRequestWIPS();
        boolean hasAccount = (mWIPSNumber != null && mWIPSNumber.length() > 0) || (mWIPSProvider != null && mWIPSProvider.length() > 0 && mWIPSProvider.equalsIgnoreCase("PayNearMe"));

		boolean showRequest = canRequest && !hasAccount;

		TextView titleView = getView().findViewById(R.id.lbl_fragment_payment_accounts_request_wips_title);
		titleView.setVisibility(showRequest ? View.VISIBLE : View.GONE);
		TextView descriptionView = getView().findViewById(R.id.lbl_fragment_payment_accounts_request_wips_description);
		descriptionView.setVisibility(showRequest ? View.VISIBLE : View.GONE);
		descriptionView.setText(getString(R.string.payment_account_wips_request_message));

		IconTextView requestButton = getView().findViewById(R.id.btn_fragment_payment_accounts_request_wips);
        requestButton.setVisibility(showRequest ? View.VISIBLE : View.GONE);

        int bgColor = Color.parseColor("#1B5663");
        int bgColorDark = Color.parseColor("#113F58");
        requestButton.setBackground(bgColor, bgColorDark);
        requestButton.setIcon(R.drawable.ic_accounts_wips);
        requestButton.setHeaderText(getString(R.string.payment_account_wips_request_btn_message));
        requestButton.setSubTextVisible(View.GONE);
        requestButton.setLinkText(getString(R.string.request_upper));
        requestButton.setLinkTextVisible(View.GONE);

        // The click listener uses the values captured at drawing time; each call of this method
        // installs a new listener with fresh values.
        requestButton.setOnClickListener(view -> {

            if(canRequest && !hasAccount)
            {
                // An earlier request task is cancelled before a new one starts.
                if(mWIPSRequestTask != null)
                    mWIPSRequestTask.cancel(true);

                mWIPSRequestTask = new WIPSRequestTask();
                mWIPSRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

	/**
	 * Draws the refund section from the refund fields; every view's visibility follows
	 * mIsRefundEnabled.
	 */
	private void updateRefundButton()
	{
		if(getView() == null)
			return;

		TextView titleView = getView().findViewById(R.id.lbl_fragment_payment_accounts_refund_title);
		titleView.setVisibility(mIsRefundEnabled ? View.VISIBLE : View.GONE);

		StringBuilder builder = new StringBuilder();
		builder.append(getString(R.string.payment_account_refund_message));

		// The fee sentence is added only for a positive fee.
		if(mRefundServiceFee > 0)
		{
			NumberFormat numberFormatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
			builder.append(" ").append(String.format(getString(R.string.payment_account_refund_fee), numberFormatter.format(mRefundServiceFee)));
		}

		TextView descriptionView = getView().findViewById(R.id.lbl_fragment_payment_accounts_refund_description);
		descriptionView.setVisibility(mIsRefundEnabled ? View.VISIBLE : View.GONE);
		descriptionView.setText(builder.toString());

		// The current refund card is looked for only among the debit cards; when it is missing the
		// tile shows the select prompt.
		CreditCardAccount currentAccount = null;

		for (CreditCardAccount account : mDebitCardAccounts)
		{
			if(account.getCardId() == mExistingRefundAccountId)
			{
				currentAccount = account;

				break;
			}
		}

		IconTextView debitCardButton = getView().findViewById(R.id.btn_fragment_payment_accounts_refund_account);
        debitCardButton.setVisibility(mIsRefundEnabled ? View.VISIBLE : View.GONE);
        int bgColor = Color.parseColor("#1A7C59");
        int bgColorDark = Color.parseColor("#0B5546");
        debitCardButton.setBackground(bgColor, bgColorDark);
		debitCardButton.setIcon(R.drawable.ic_menu_payment);

		if(currentAccount != null)
		{
			String cardAssociation = currentAccount.getCardAssociation();
			cardAssociation = cardAssociation.equalsIgnoreCase("UPay") ? "UnionPay" : cardAssociation;

			debitCardButton.setHeaderText(cardAssociation + " " + getString(R.string.payment_account_db_abbr));
			debitCardButton.setSubText(currentAccount.getCardNumber());
			debitCardButton.setSubTextVisible(View.VISIBLE);
			debitCardButton.setLinkText(getString(R.string.change).toUpperCase());
		}
		else
		{
			debitCardButton.setHeaderText(getString(R.string.payment_account_refund_select_card));
			debitCardButton.setSubText("");
			debitCardButton.setSubTextVisible(View.GONE);
			debitCardButton.setLinkText(getString(R.string.select));
		}

		// The drop-down is built again on every tap from the current debit list.
		debitCardButton.setOnClickListener(view -> {

			int selectedIndex = -1;

			for (int index = 0; index < mDebitCardAccounts.size(); index++)
				if(mDebitCardAccounts.get(index).getCardId() == mExistingRefundAccountId)
				{
					selectedIndex = index;

					break;
				}

			// The current refund card's index is preselected further down when it is found.
			IconActionDropDown refundAccountDropDown = new IconActionDropDown(getActivity());
			// Stays open after a pick so that the positive or remove button decides.
			refundAccountDropDown.setDismissOnSelect(false);
			refundAccountDropDown.setObjects(mDebitCardAccounts);
			refundAccountDropDown.setTitle(getString(R.string.payment_account_refund_title));

			// A pick only records the card id; nothing is sent until the positive button is
			// pressed.
			refundAccountDropDown.setOnOptionSelectedListener((v, text, position) -> {

				if(position >= 0 && position <= mDebitCardAccounts.size())
				{
					CreditCardAccount account = mDebitCardAccounts.get(position);

					if(account != null)
						mNewRefundAccountId = account.getCardId();
				}
			});

//			Positive Button
			refundAccountDropDown.setPositiveButtonVisibility(View.VISIBLE);
			refundAccountDropDown.setPositiveButtonOnClickListener(v -> {

			refundAccountDropDown.hideOptionsDialog();

			// Saves only when a card was picked and it differs from the current refund card; an
			// earlier save is cancelled first.
			if (mNewRefundAccountId > 0 && mNewRefundAccountId != mExistingRefundAccountId)
			{
				if (mRefundSetTask != null)
					mRefundSetTask.cancel(true);

				mRefundSetTask = new RefundSettingsSetTask();
				mRefundSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mNewRefundAccountId);
			}
		});

//			Destructive Button
		refundAccountDropDown.setDestructiveButtonVisibility(mExistingRefundAccountId > 0 ? View.VISIBLE : View.GONE);
		// The remove button shows only when a refund card exists, and after confirmation it sends
		// id 0.
		refundAccountDropDown.setDestructiveButtonOnClickListener(v -> {

			refundAccountDropDown.hideOptionsDialog();

			Common.createWarningDialog(getActivity(), getString(R.string.payment_account_refund_delete), "", getString(R.string.delete), getString(android.R.string.cancel),
					(dialogInterface, i) -> {
							if (mRefundSetTask != null)
								mRefundSetTask.cancel(true);

							mRefundSetTask = new RefundSettingsSetTask();
							mRefundSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Long.parseLong("0"));
				},
				(dialogInterface, i) -> dialogInterface.dismiss());
		});

//			Footnote
		int startIndex;
		// The disclaimer is built from the save and terms labels, and the clickable span runs from
		// the first occurrence of the terms label to the end.
		String disclaimer = getString(R.string.by_clicking_i_agree_to, getString(R.string.save), getString(R.string.terms_and_conditions));

		SpannableStringBuilder messageBuilder = new SpannableStringBuilder(disclaimer);
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget)
			{
				Intent intent = new Intent(getActivity(), InformationActivity.class);
				Bundle bundle = new Bundle();

				bundle.putSerializable("bundle_key_selected_profile", mProfile);
				intent.putExtras(bundle);

				startActivity(intent);
			}
		};

		if (messageBuilder.length() > 0)
		{
			startIndex = disclaimer.indexOf(getString(R.string.terms_and_conditions));
			int endIndex = disclaimer.length();
			messageBuilder.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

			refundAccountDropDown.setFootnote(messageBuilder.toString());

			// Preselects the current refund card when it was found in the debit list.
			if(selectedIndex >= 0 && selectedIndex < mDebitCardAccounts.size())
			{
				refundAccountDropDown.selectOption(selectedIndex);
			}

			refundAccountDropDown.showOptionsDialog();
		});
    }

    /**
     * Draws the text-to-pay section; when the profile hides text-to-pay it returns at once and
     * leaves the views untouched.
     */
    private void updateTextToPayButton()
    {
        if(getView() == null)
            return;

        ResidentProfile profile = Common.getResidentProfile(getActivity());

        if(!profile.showTextToPay())
            return;

        TextView titleView = getView().findViewById(R.id.lbl_fragment_payment_accounts_text_to_pay_title);
        titleView.setText(getString(R.string.payment_account_text_to_pay_title).toUpperCase());
        titleView.setVisibility(profile.showTextToPay() ? View.VISIBLE : View.GONE);

        TextView descriptionView = getView().findViewById(R.id.lbl_fragment_payment_accounts_text_to_pay_description);
        descriptionView.setVisibility(profile.showTextToPay() ? View.VISIBLE : View.GONE);

        BankAccount currentBankAccount = null;
        CreditCardAccount currentCardAccount = null;
        CreditCardAccount currentDebitAccount = null;
        int bgColor = 0;
        int bgColorDark = 0;
        int iconId = R.drawable.ic_account_add;

        // Only an ACH default is looked for among the bank accounts. A found account sets the icon
        // and gradient; with none found the add icon and a flat background stay.
        if(mDefaultPaymentAccountType == Common.PaymentType.ACH)
        {
            for (BankAccount account : mBankAccounts)
            {
                if(account.getAccountId() == mDefaultPaymentAccountId)
                {
                    currentBankAccount = account;
                    iconId = account.getAccountType() == Common.PaymentBankAccountType.Saving ? R.drawable.ic_accounts_bank : R.drawable.ic_accounts_bank_checking;
                    bgColor = Color.parseColor("#1B5663");
                    bgColorDark = Color.parseColor("#113F58");

                    break;
                }
            }
        }

        // If no bank account matched and a type is set, credit cards and then debit cards are
        // searched by card id, whatever the stored type.
        if(currentBankAccount == null && mDefaultPaymentAccountType != Common.PaymentType.NONE)
        {
            for (CreditCardAccount account : mCreditCardAccounts)
            {
                if(account.getCardId() == mDefaultPaymentAccountId)
                {
                    currentCardAccount = account;

                    iconId = R.drawable.ic_menu_payment;
                    bgColor = Color.parseColor("#1A7C59");
                    bgColorDark = Color.parseColor("#0B5546");

                    break;
                }
            }

            if(currentCardAccount == null)
            {
                for (CreditCardAccount account : mDebitCardAccounts)
                {
                    if(account.getCardId() == mDefaultPaymentAccountId)
                    {
                        currentDebitAccount = account;

                        iconId = R.drawable.ic_menu_payment;
                        bgColor = Color.parseColor("#1A7C59");
                        bgColorDark = Color.parseColor("#0B5546");

                        break;
                    }
                }
            }
        }

        IconTextView textToPayTile = getView().findViewById(R.id.btn_fragment_payment_accounts_text_to_pay);
        textToPayTile.setVisibility(profile.showTextToPay() ? View.VISIBLE : View.GONE);
        textToPayTile.setIcon(iconId);

        // The gradient is applied only when a default account set both colors.
        if(bgColor != 0 && bgColorDark != 0)
            textToPayTile.setBackground(bgColor, bgColorDark);
        else
			textToPayTile.setBackground(ContextCompat.getDrawable(getContext(), R.color.background_dark_clickable));

        // A found account shows its name or card label with the PIN as sub-text and a change link;
        // otherwise the select prompt shows.
        if(currentBankAccount != null)
        {
            textToPayTile.setHeaderText(currentBankAccount.getAccountHolderName());
            textToPayTile.setSubText(String.format("PIN: %s", mPIN));
            textToPayTile.setSubTextVisible(View.VISIBLE);
            textToPayTile.setLinkText(getString(R.string.change).toUpperCase());
        }
        else if(currentCardAccount != null)
        {
            String cardAssociation = currentCardAccount.getCardAssociation();
            cardAssociation = cardAssociation.equalsIgnoreCase("UPay") ? "UnionPay" : cardAssociation;

            textToPayTile.setHeaderText(String.format("%s %s %s", cardAssociation, getString(R.string.payment_account_cc_abbr), currentCardAccount.getCardNumber()));
            textToPayTile.setSubText(String.format("PIN: %s", mPIN));
            textToPayTile.setSubTextVisible(View.VISIBLE);
            textToPayTile.setLinkText(getString(R.string.change).toUpperCase());
        }
        else if(currentDebitAccount != null)
        {
            String cardAssociation = currentDebitAccount.getCardAssociation();
            cardAssociation = cardAssociation.equalsIgnoreCase("UPay") ? "UnionPay" : cardAssociation;

            textToPayTile.setHeaderText(String.format("%s %s %s", cardAssociation, getString(R.string.payment_account_db_abbr), currentDebitAccount.getCardNumber()));
            textToPayTile.setSubText(String.format("PIN: %s", mPIN));
            textToPayTile.setSubTextVisible(View.VISIBLE);
            textToPayTile.setLinkText(getString(R.string.change).toUpperCase());
        }
        else
        {
            textToPayTile.setHeaderText(getString(R.string.payment_account_text_to_pay_select));
            textToPayTile.setSubText("");
            textToPayTile.setSubTextVisible(View.GONE);
            textToPayTile.setLinkText(getString(R.string.select).toUpperCase());
        }

        // The options are built on every tap: NA-status bank accounts, then credit cards, then
        // debit cards. With 2 banks and 3 credit cards, debit card 1 is option 6; picking option 6
        // gives 6 − 2 = 4, which is not below 3, and 4 − 3 = 1 selects debit card 1.
        textToPayTile.setOnClickListener(view -> {

            int selectedIndex = -1;

            // Starts empty and is filled for the current default, so saving without a new pick
            // keeps that account.
            mNewTextToPayAccountDescription = "";
            ArrayList<String> options = new ArrayList<>();
			ArrayList<BankAccount> naBankAccounts = new ArrayList<>();

			// Only NA-status bank accounts are offered, while every credit and debit card is
			// listed.
			for (BankAccount account : mBankAccounts)
                if(account.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA)
                    naBankAccounts.add(account);

            for (int index = 0; index < naBankAccounts.size(); index++)
            {
                BankAccount account = naBankAccounts.get(index);

                options.add(String.format("%s %s %s", account.getAccountHolderName(), account.getAccountType() == Common.PaymentBankAccountType.Checking ? "Chk" : "Svg", account.getAccountNumber()));

                if(account.getAccountId() == mDefaultPaymentAccountId)
                {
                    selectedIndex = index;

                    // Bank format: id#holder type  number#ACH, with Chk or Svg as the type. Card
                    // format below: id#code#number CC-or-DB#code, using the raw association code.
                    mNewTextToPayAccountDescription = String.format("%s#%s %s  %s#ACH", account.getAccountId(), account.getAccountHolderName(),
                            account.getAccountType() == Common.PaymentBankAccountType.Checking ? "Chk" : "Svg", account.getAccountNumber());
                }
            }

//            Credit cards
            for (int index = 0; index < mCreditCardAccounts.size(); index++)
            {
                CreditCardAccount account = mCreditCardAccounts.get(index);
				String cardAssociation = account.getCardAssociation();

				cardAssociation = cardAssociation.equalsIgnoreCase("UPay") ? "UnionPay" : cardAssociation;

                options.add(String.format("%s %s", cardAssociation, account.getCardNumber()));

                if(account.getCardId() == mDefaultPaymentAccountId)
                {
                    // The index counts past the bank options; debit indexes also skip the credit
                    // options.
                    selectedIndex = naBankAccounts.size() + index;

                    mNewTextToPayAccountDescription = String.format("%s#%s#%s %s#%s",
                            account.getCardId(), account.getCardAssociation(), account.getCardNumber(),
                            account.getCardType() == Common.PaymentType.CreditCard ? "CC" : "DB", account.getCardAssociation());
                }
            }

//            Debit Cards
            for (int index = 0; index < mDebitCardAccounts.size(); index++)
            {
                CreditCardAccount account = mDebitCardAccounts.get(index);
                String cardAssociation = account.getCardAssociation();

                cardAssociation = cardAssociation.equalsIgnoreCase("UPay") ? "UnionPay" : cardAssociation;

                options.add(String.format("%s %s", cardAssociation, account.getCardNumber()));

                if(account.getCardId() == mDefaultPaymentAccountId)
                {
                    selectedIndex = mCreditCardAccounts.size() + index + naBankAccounts.size();

                    mNewTextToPayAccountDescription = String.format("%s#%s#%s %s#%s",
                            account.getCardId(), account.getCardAssociation(), account.getCardNumber(),
                            account.getCardType() == Common.PaymentType.CreditCard ? "CC" : "DB", account.getCardAssociation());
                }
            }

            IconActionDropDown textToPayDropDown = new IconActionDropDown(getActivity());
            textToPayDropDown.setDismissOnSelect(false);
            textToPayDropDown.setOptions(options);
            textToPayDropDown.setTitle(getString(R.string.payment_account_text_to_pay_title));

            textToPayDropDown.setOnOptionSelectedListener((v, text, position) -> {

                if(position < 0)
                    return;

                // Each pick replaces the description; a position beyond all three groups leaves it
                // empty.
                mNewTextToPayAccountDescription = "";

                if(position < naBankAccounts.size())
                {
                    BankAccount account = naBankAccounts.get(position);

                    if (account != null)
                        mNewTextToPayAccountDescription = String.format("%s#%s %s  %s#ACH", account.getAccountId(), account.getAccountHolderName(),
                                account.getAccountType() == Common.PaymentBankAccountType.Checking ? "Chk" : "Svg", account.getAccountNumber());
                }
                else
                {
                    // The position is shifted past the bank options before it is compared with the
                    // card lists.
                    position -= naBankAccounts.size();

                    if(position < mCreditCardAccounts.size())
                    {
                        CreditCardAccount account = mCreditCardAccounts.get(position);

                        if (account != null)
                            mNewTextToPayAccountDescription = String.format("%s#%s#%s %s#%s",
                                    account.getCardId(), account.getCardAssociation(), account.getCardNumber(),
                                    account.getCardType() == Common.PaymentType.CreditCard ? "CC" : "DB", account.getCardAssociation());
                    }
                    else if((position - mCreditCardAccounts.size()) < mDebitCardAccounts.size())
                    {
                        CreditCardAccount account = mDebitCardAccounts.get(position - mCreditCardAccounts.size());

                        if (account != null)
                            mNewTextToPayAccountDescription = String.format("%s#%s#%s %s#%s",
                                    account.getCardId(), account.getCardAssociation(), account.getCardNumber(),
                                    account.getCardType() == Common.PaymentType.CreditCard ? "CC" : "DB", account.getCardAssociation());
                    }
                }
            });

//            Custom view for entering the pin
			mNewPIN = mPIN;
            // The PIN box is a plain EditText with the default margin on all sides, placed in the
            // drop-down's custom view slot.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin);
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin);
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.margin);
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.margin);

            EditText pinEt = new EditText(getActivity());
            pinEt.setLayoutParams(params);
			// Set before the watcher is attached, so only the resident's edits change mNewPIN,
			// which starts as the saved PIN.
			pinEt.setText(mPIN);
            pinEt.setHint(getString(R.string.payment_account_text_to_pay_pin));
            pinEt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_default));
            pinEt.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));
            pinEt.setHintTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light));
            pinEt.setBackgroundColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_clickable));
            // The visible-password variation shows the characters as typed.
            pinEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            pinEt.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_button_rounded_solid));
            pinEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Anything that is not a letter or digit is stripped, so "12-3a!" becomes
                    // "123a". The watcher is removed during the rewrite to avoid re-entry, and the
                    // cursor moves to the end.
                    if (!s.toString().equals(""))
                    {
                        pinEt.removeTextChangedListener(this);
                        String name = s.toString();
                        name = name.replaceAll("[^a-zA-Z0-9]", "");
                        pinEt.setText(name);
                        pinEt.setSelection(pinEt.getText().toString().length());
                        pinEt.addTextChangedListener(this);

                        mNewPIN = pinEt.getText().toString();                        
                    }
                    else
                        mNewPIN = "";
                }
            });

            textToPayDropDown.setCustomViewContainer(pinEt);

//            Positive Button
            textToPayDropDown.setPositiveButtonVisibility(View.VISIBLE);
            // The dialog stays open on invalid input so the resident can correct it.
            textToPayDropDown.setPositiveButtonOnClickListener(view12 -> {

                // The PIN needs at least 4 characters after filtering, and an account must be
                // chosen; when both are missing, only the title is shown.
                boolean isPinInvalid = mNewPIN == null || mNewPIN.length() < 4;
                boolean isAccountInvalid = mNewTextToPayAccountDescription == null || mNewTextToPayAccountDescription.length() == 0;

                if (isAccountInvalid && isPinInvalid)
                    Common.createInformationDialog(getActivity(), getString(R.string.missing_required_field), "");
                else if (isPinInvalid)
                    Common.createInformationDialog(getActivity(), getString(R.string.missing_required_field), getString(R.string.payment_account_text_to_pay_pin_invalid));
                else if (isAccountInvalid)
                    Common.createInformationDialog(getActivity(), getString(R.string.missing_required_field), getString(R.string.payment_account_text_to_pay_account_invalid));
                else
				{
					textToPayDropDown.hideOptionsDialog();

					if (mNewTextToPayAccountDescription != null && mNewTextToPayAccountDescription.length() > 0 &&
							mNewPIN != null && mNewPIN.length() > 0)
					{
						// An earlier save is cancelled before the new one starts.
						if (mTextToPaySetTask != null)
							mTextToPaySetTask.cancel(true);

						mTextToPaySetTask = new TextToPaySettingsSetTask(mNewPIN, mNewTextToPayAccountDescription);
						mTextToPaySetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			});

//            Destructive Button
            textToPayDropDown.setDestructiveButtonVisibility(View.GONE);

            textToPayDropDown.setFootnote(getString(R.string.payment_account_text_to_pay_footnote));

            // Preselects the current default when it is among the options.
            if(selectedIndex >= 0)
            {
                textToPayDropDown.selectOption(selectedIndex);
            }

            textToPayDropDown.showOptionsDialog();
        });
    }

	/**
	 * Draws the refund-bank section; visibility needs both the profile permission and View mode.
	 */
	private void updateBankAccountRefundButton()
	{
		if(getView() == null)
			return;

		boolean canAddForRefund = mProfile.canAddBankAccountForRefund() && mFragmentMode == PaymentAccountsPageMode.View;

		TextView titleView = getView().findViewById(R.id.lbl_fragment_payment_accounts_ach_for_refund_title);
		titleView.setVisibility(canAddForRefund ? View.VISIBLE : View.GONE);

		TextView descriptionView = getView().findViewById(R.id.lbl_fragment_payment_accounts_ach_for_refund_description);
		descriptionView.setVisibility(canAddForRefund ? View.VISIBLE : View.GONE);

		IconTextView bankAccountButton = getView().findViewById(R.id.btn_fragment_payment_accounts_ach_for_refund_account);
		bankAccountButton.setVisibility(canAddForRefund ? View.VISIBLE : View.GONE);

        int bgColor = Color.parseColor("#1B5663");
        int bgColorDark = Color.parseColor("#113F58");

        bankAccountButton.setBackground(bgColor, bgColorDark);
        bankAccountButton.setIcon(R.drawable.ic_accounts_bank_checking);

		bankAccountButton.getSubHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x1));

		// A loaded account shows its holder and number with a view link; otherwise an add prompt
		// shows.
		if(mBankAccountForRefund != null)
		{
			bankAccountButton.setHeaderText(mBankAccountForRefund.getAccountHolderName());
			bankAccountButton.setSubText(mBankAccountForRefund.getAccNumber());
			bankAccountButton.setSubTextVisible(View.VISIBLE);

			bankAccountButton.setLinkText(getString(R.string.view).toUpperCase());
		}
		else
		{
			bankAccountButton.setHeaderText(getString(R.string.payment_account_ach_for_refund_button_title).toUpperCase());
			bankAccountButton.setSubText(getString(R.string.payment_account_ach_for_refund_button_subtitle).toUpperCase());
			bankAccountButton.setSubTextVisible(View.VISIBLE);

			bankAccountButton.setLinkText(getString(R.string.add).toUpperCase());
		}

		bankAccountButton.setOnClickListener(view -> {

			// Opens the refund bank screen with the current account or null, with this fragment as
			// target, in BlankActivity's container.
			Fragment newFragment = PaymentAccountBankForRefundFragment.newInstance(mBankAccountForRefund);
			newFragment.setTargetFragment(PaymentAccountsFragment.this, 0);

			FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
			fragmentManager.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
			fragmentManager.replace(R.id.container_activity_blank_content, newFragment);
			fragmentManager.addToBackStack("fragment_payment_account_bank_for_refund");
			fragmentManager.commit();
		});
	}
//	endregion
}
