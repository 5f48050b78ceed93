/*
 * Runs the one-time payment workflow for a resident in one activity, which owns the shared
 * PaymentDetail and PaymentDetail3DS state. onCreate starts background requests for saved payment
 * accounts, payment configuration and the account balance. Each request writes its results into
 * PaymentDetail, sets its own completion flag and calls checkStartActivity, which shows the first
 * step fragment once every flag is true. Step fragments call back here to select an account,
 * request the fee and submit the payment. makeOneTimePayment then sends the payment straight to
 * the payment web service, through a 3DS init, authentication page and receipt update, or through
 * a provider page whose outcome is posted back. Completion events go to whichever fragment fills
 * the container, and the caller learns the outcome from result extras set before finish.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.appclasses.WalletPay;
import com.evremex.systems.rentcafe.resident.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.classes.PaymentDetail3DS;
import com.evremex.systems.rentcafe.resident.classes.PaymentResponseThirdParty;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.classes.ThirdPartyPaymentAccount;
import com.evremex.systems.rentcafe.resident.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.classes.UserPreference;
import com.evremex.systems.rentcafe.resident.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.data.UserPreferenceTable;
import com.evremex.systems.rentcafe.resident.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.webservices.Payment3DSInitWs;
import com.evremex.systems.rentcafe.resident.webservices.Payment3DSUpdateReceiptWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentAccountBalanceGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentAccountsGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentConfigGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentFeeGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentMakeOneTimeWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentResponseThirdPartyPostWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentSupportedCardTypesGetWs;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Implements the callbacks of the account selection list, the card edit fragment, the bank-link
 * fragment and the WalletPay helper. Those collaborators therefore read and change the payment
 * state held by this activity through these methods.
 */
public class PaymentMakeOneTimeActivity extends AppCompatActivity implements Common.PaymentAccountSelectionCallback,
        PaymentAccountCardEditFragment.AccountPaymentCreditCardEditCallback,
        PaymentAccountBankFinicityFragment.AccountPaymentBankFinicityCallback,
        WalletPay.WalletPayCallback {
    /**
     * Public so a caller can put a title into the launching intent; onCreate uses the default
     * payments title when the extra is missing or empty.
     */
    public static final String BUNDLE_KEY_CUSTOM_TITLE = "bundle_key_custom_title";
    private static final String BUNDLE_KEY_PAYMENT_DETAIL = "bundle_key_payment_detail";
    private static final String BUNDLE_KEY_IS_MASTERPASS_IN_PROGRESS = "bundle_key_is_masterpass_in_progress";
    /**
     * Registered in onStart and unregistered in onStop under the "current_activity_intent_filter"
     * action, so it receives local broadcasts only while the activity is started.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);
    private BottomMenuBar mBottomMenuBar;
    /**
     * Guards checkStartActivity so the first step fragment is committed only once, even though
     * every completion callback calls that method again.
     */
    private boolean mHasLoaded = false;
    /**
     * The one loading dialog this activity tracks; showProgressDialog dismisses the previous one
     * before creating a replacement, and hideProgressDialog dismisses whichever is current.
     */
    private Dialog mLoadingDialog;
    /**
     * Starts empty rather than null and is overwritten, together with the number and provider
     * below, when the accounts request succeeds.
     */
    private String mWIPSUrl = "";
    private String mWIPSNumber;
    private String mWIPSProvider;
    /**
     * Each task type keeps its latest instance in a field so that starting a new request of that
     * kind can cancel the one still running.
     */
    private PaymentFeeGetTask mFeeTask;
    private PaymentConfigGetTask mPaymentConfigGetTask;
    private AccountBalanceGetTask mAccountBalanceGetTask;
    private PaymentAccountsGetTask mPaymentAccountsGetTask;
    private SupportedCardTypesTask mSupportedCardTypesTask;
    private PaymentMakeOneTimeTask mPaymentMakeOneTimeTask;
    private PaymentResponseThirdPartyPostTask mPaymentResponseThirdPartyPostTask;
    /**
     * Keyed by payment type; initPaymentAccountMap gives every PaymentType constant its own empty
     * list, so a lookup for a known type returns a list instead of null once the map exists.
     */
    private HashMap<Common.PaymentType, ArrayList<Serializable>> mPaymentAccounts;
    /**
     * mAccountBalance and mServiceCharge are zeroed in onCreate and later copied from the
     * PaymentDetail amount and extra fee in checkStartActivity and onGetPaymentFeeComplete.
     */
    private Double mAccountBalance;
    private Double mServiceCharge;
    private Double mCustomBalance;
    private boolean mCustomBalanceSelected;
    /**
     * Set by the didSelect callbacks from whichever account the user picked, and cleared to null
     * in onCreate.
     */
    private PaymentAccountProxy mPaymentAccountProxy;
    private WalletPay mWalletPay;
    /**
     * Shared by every task, fragment and callback. setPaymentDetail replaces it only with a
     * non-null value, and tasks read the field when they run, so they see the instance current at
     * that moment.
     */
    private PaymentDetail mPaymentDetail = new PaymentDetail();
    /**
     * init3DSPayment stores the request flags here. After a successful init it is replaced by the
     * service's result, which holds the authentication page, and it later takes the page's
     * response for the receipt update.
     */
    private PaymentDetail3DS mPaymentDetail3DS = new PaymentDetail3DS();
    protected ResidentProfile mProfile;
    protected GuarantorResident mResident;
    /**
     * Narratives collected from the balance and configuration responses; updatePaymentDetails
     * joins them ahead of the profile narrative in the bottom bar text.
     */
    private final ArrayList<String> mCustomNarratives = new ArrayList<>();
    /**
     * Readiness flags. Each task clears its flag in onPreExecute and sets it in onPostExecute on
     * success; the supported card types task also sets its flag on failure. checkStartActivity and
     * makeOneTimePayment both check these flags.
     */
    private boolean mIsPaymentAccountsGetTaskCompleted = false;
    private boolean mIsPaymentConfigGetTaskCompleted = false;
    private boolean mIsAccountBalanceGetTaskCompleted = false;
    private boolean mIsPaymentFeeGetTaskCompleted = false;
    private boolean mIsSupportedCardTypesTaskCompleted = false;
    /**
     * onCreate loads data only while this is false; the two checkout result callbacks clear it.
     */
    private boolean mIsMasterpassInProgress = false;
    /**
     * Set when the WalletPay helper takes the web view for its confirmation page.
     */
    private boolean mIsShowingPpConfirmationView = false;
    /**
     * Once true, onOptionsItemSelected swallows the home action. It becomes true when the
     * third-party web view finishes loading the post-payment response page.
     */
    private boolean mHideBackButton = false;
    /**
     * The step two and step three texts come from the accounts and fee responses; the step
     * narrative getters put them in front of the profile's payment narrative.
     */
    private String mStepTwoNarrativeText = "";
    private String mStepThreeNarrativeText = "";
    private Payment3DSInitTask m3DSInitTask;
    private Payment3DSUpdateReceiptTask m3DSUpdateReceiptTask;
    /**
     * Kept so the same title can go to the first step fragment in checkStartActivity as well as to
     * the action bar.
     */
    private String mCustomTitle = "";

    public ResidentProfile getResidentProfile() {
        return mProfile;
    }

    public GuarantorResident getGuarantorResident() {
        return mResident;
    }

    /**
     * The map's values are ArrayList<Serializable>, so the list is cast through ArrayList<?> to
     * the element type the accounts task stored under that key. HashMap.get returns the stored
     * list itself, so changes made by a caller reach the map.
     */
    public ArrayList<CreditCardAccount> getCreditCards() {
        return (ArrayList<CreditCardAccount>) (ArrayList<?>) mPaymentAccounts.get(Common.PaymentType.CreditCard);
    }

    public ArrayList<CreditCardAccount> getDebitCards() {
        return (ArrayList<CreditCardAccount>) (ArrayList<?>) mPaymentAccounts.get(Common.PaymentType.DebitCard);
    }

    public ArrayList<BankAccount> getBankAccounts() {
        return (ArrayList<BankAccount>) (ArrayList<?>) mPaymentAccounts.get(Common.PaymentType.ACH);
    }

    /**
     * Besides accounts from the service, this list holds the entries the accounts task builds for
     * each provider the profile enables.
     */
    public ArrayList<ThirdPartyPaymentAccount> getThirdPartyAccounts() {
        return (ArrayList<ThirdPartyPaymentAccount>) (ArrayList<?>) mPaymentAccounts.get(Common.PaymentType.ThirdParty);
    }

    /**
     * Builds the map on first use, so callers get a map with one empty list per payment type
     * instead of null even before onCreate has run.
     */
    public HashMap<Common.PaymentType, ArrayList<Serializable>> getAllPaymentAccounts() {
        if (mPaymentAccounts == null) {
            initPaymentAccountMap();
        }
        return mPaymentAccounts;
    }

    public String getWIPSNumber() {
        return mWIPSNumber;
    }

    public String getWIPSProvider() {
        return mWIPSProvider;
    }

    public String getWIPSUrl() {
        return mWIPSUrl;
    }

    public Double getAccountBalance() {
        return mAccountBalance;
    }

    public Double getServiceCharge() {
        return mServiceCharge;
    }

    /**
     * Returns the custom amount only while setSelectedCustomBalance(true) is in effect; otherwise
     * it returns the loaded balance. For example, with a custom amount of 40 and a balance of 100
     * it returns 40 or 100.
     */
    public Double getSelectedAccountBalance() {
        return (mCustomBalanceSelected ? mCustomBalance : mAccountBalance);
    }

    /**
     * Only toggles which value getSelectedAccountBalance returns; neither value is changed here.
     */
    public void setSelectedCustomBalance(boolean isCustomBalanceSelected) {
        mCustomBalanceSelected = isCustomBalanceSelected;
    }

    /**
     * Stores the amount without validation; validatePaymentAmount runs later, on the PaymentDetail
     * amount.
     */
    public void setCustomBalance(double customBalanceDouble) {
        mCustomBalance = customBalanceDouble;
    }

    public BottomMenuBar getBottomMenuBar() {
        return mBottomMenuBar;
    }

    /**
     * Set associated payment account proxy object
     *
     * @param proxy the {@link PaymentAccountProxy}
     */
    public void setPaymentAccountProxy(PaymentAccountProxy proxy) {
        mPaymentAccountProxy = proxy;
    }

    /**
     * Gets associated payment account proxy object
     *
     * @return the {@link PaymentAccountProxy}
     */
    public PaymentAccountProxy getPaymentAccountProxy() {
        return mPaymentAccountProxy;
    }

    /**
     * The order matters: the launch extras are read before the title is chosen, a missing profile
     * is replaced before the first profile getter runs, and the loading dialog is shown before the
     * background requests start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for user inactivity.
        Common.checkUserInactivity(this);

        // set content view
        setContentView(R.layout.activity_payment_make_one_time);
        mBottomMenuBar = findViewById(R.id.bmb_activity_payment_make_one_time_narrative);
        // The action button stays hidden from launch; the bottom bar is used here only for
        // narrative text.
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);

        // Passes IS_QA as the setting, so web content debugging is turned on only when both the
        // debug flag and the QA flag are true.
        if (Common.DEBUG_WEB_VIEW) {
            WebView.setWebContentsDebuggingEnabled(Common.IS_QA);
        }

        // gets intent bundle
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Profile and resident come in as Serializable extras under literal keys. A
                // missing profile is left null here and replaced with an empty ResidentProfile
                // below.
                if (bundle.getSerializable("bundle_key_selected_profile") != null) {
                    mProfile = (ResidentProfile)bundle.getSerializable("bundle_key_selected_profile");
                }
                if (bundle.getSerializable("bundle_key_selected_resident") != null) {
                    mResident = (GuarantorResident)bundle.getSerializable("bundle_key_selected_resident");
                }

                // containsKey is checked first, but getString can still return null for a key
                // stored with a null value, which is why the title check below tests for null.
                if(bundle.containsKey(BUNDLE_KEY_CUSTOM_TITLE)){
                    mCustomTitle = bundle.getString(BUNDLE_KEY_CUSTOM_TITLE);
                }
            }
        }

        // A custom title is applied with the extra false flag; otherwise the default
        // make-a-payment title string is used.
        if (mCustomTitle != null && !mCustomTitle.isEmpty()) {
            Common.setCustomTitle(this, mCustomTitle, false);
        } else {
            Common.setCustomTitle(this, getString(R.string.menu_payments_make_a_payment));
        }

        // Every later profile call (balance, narratives, feature flags) assumes a non-null
        // profile, so an empty one stands in when none was passed.
        if (mProfile == null) {
            mProfile = new ResidentProfile();
        }

        // Seeds the payment amount with the profile balance and distributes it over whatever
        // unpaid charges PaymentDetail holds now; the balance task later installs the server's
        // charges and distributes again through updatePaymentDetails.
        if (!mIsMasterpassInProgress) {
            // Setup the payment details.
            mPaymentDetail.setPaymentAmount(mProfile.getAccountBalance());
            configurePaymentAmountDistribution();

            // Initialize variables.
            initPaymentAccountMap();
            // The displayed balance, custom amount and service charge start at zero until
            // checkStartActivity copies real values in after loading.
            mAccountBalance = 0d;
            mCustomBalance = 0d;
            mServiceCharge = 0d;
            mCustomBalanceSelected = false;
            mPaymentAccountProxy = null;

            // Display loading dialog and gather our payment accounts.
            showProgressDialog(true);
            // Cleared so that the first time all readiness flags are true, checkStartActivity
            // commits the first step fragment.
            mHasLoaded = false;

            // The accounts, configuration and balance requests run concurrently on the thread pool
            // and may finish in any order; each completion calls checkStartActivity.
            getPaymentAccounts();
            // Cancelling a leftover configuration task keeps only one in flight, so only one of
            // them writes the configuration into PaymentDetail.
            if (mPaymentConfigGetTask != null) {
                mPaymentConfigGetTask.cancel(true);
            }
            mPaymentConfigGetTask = new PaymentConfigGetTask();
            mPaymentConfigGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (mAccountBalanceGetTask != null) {
                mAccountBalanceGetTask.cancel(true);
            }
            mAccountBalanceGetTask = new AccountBalanceGetTask();
            mAccountBalanceGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The supported card types flag is marked complete here and no request for them is
            // started, so only the three requests above hold back the first step.
            mIsSupportedCardTypesTaskCompleted = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so broadcasts are only handled while the activity
        // is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void finish() {
        // Before closing, checks whether the payment web view is showing one of two post-payment
        // response pages, matched by case-insensitive substring. If so, RESULT_OK with the success
        // extra is set, so the caller treats the payment as made.
        WebView webView = findViewById(R.id.web_activity_payment_make_one_time_payment);
        if (webView != null && webView.getVisibility() == View.VISIBLE && webView.getUrl() != null) {
            if (webView.getUrl().toLowerCase().contains("idealmobilepostpaymentresponse.aspx") ||
                    webView.getUrl().toLowerCase().contains("uaepgsmobileresponsehandler.aspx")) {
                Intent intent = new Intent();
                intent.putExtra("bundle_key_successful_payment", true);
                setResult(RESULT_OK, intent);
            }
        }
        // Tears the web view down in order: history and cache are cleared and a blank page is
        // loaded, then it is paused, emptied and destroyed. destroy comes last because the view
        // can no longer be used after it.
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();

            webView.destroy();
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        // Each fragment that implements OnBackClickListener is asked in turn, and the loop stops
        // at the first one that reports the press as handled.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Common.OnBackClickListener) {
                handled = ((Common.OnBackClickListener) fragment).onBackClicked();

                if (handled) {
                    break;
                }
            }
        }

        // This check runs even when a fragment already handled the press. A visible web view steps
        // back through its own history, or hides itself when there is none, and either way the
        // press counts as handled.
        WebView webView = findViewById(R.id.web_activity_payment_make_one_time_payment);
        if (webView.getVisibility() == View.VISIBLE) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                webView.setVisibility(View.GONE);
            }
            handled = true;
        }

        // The activity's default back behaviour runs only when neither a fragment nor the web view
        // consumed the press.
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.hasVisibleItems();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide the hidden menu item when other menu items exist.
        MenuItem item = menu.findItem(R.id.action_hidden);
        if (item != null) {
            // The placeholder item stays visible only when it is the sole menu item; once other
            // items exist it is hidden and disabled.
            if (menu.size() > 1) {
                item.setVisible(false);
                item.setEnabled(false);
            }
        }

        // Apply the custom tint to the menu item icons.
        if(menu != null && menu.size() > 0) {
            // Each icon is tinted inside its own try block, so one icon that fails to wrap or tint
            // is logged without stopping the rest.
            for (int i = 0; i < menu.size(); i++) {
                try {
                    MenuItem menuItem = menu.getItem(i);
                    if (menuItem != null && menuItem.getIcon() != null) {
                        // The icon is wrapped by DrawableCompat before tinting so the tint applies
                        // through the compat path on every API level, and the wrapped drawable is
                        // set back on the item.
                        Drawable menuItemIcon = DrawableCompat.wrap(menuItem.getIcon());
                        DrawableCompat.setTint(menuItemIcon, ColorManager.getInstance().getColor(this, R.color.c_text_color_base));
                        menuItem.setIcon(menuItemIcon);
                    }
                } catch (Exception e) {
                    Common.logException(e);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar menu items.
        if (mHideBackButton && item.getItemId() == android.R.id.home) {
            // While the back button is meant to be hidden, the home action is consumed here so it
            // cannot leave the post-payment page.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * * Service call to get the payment fee.
     */
    private void getServiceFee() {
        // Keeps at most one fee request in flight by cancelling the previous one; the result
        // arrives through onGetPaymentFeeComplete.
        if (mFeeTask != null) {
            mFeeTask.cancel(true);
        }
        mFeeTask = new PaymentFeeGetTask();
        mFeeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * * Service call to get the list of payment accounts.
     */
    public void getPaymentAccounts() {
        // Public so fragments and the edit callbacks can refresh the list. The task's onPreExecute
        // empties the account map and clears the selected account before the request runs.
        if (mPaymentAccountsGetTask != null) {
            mPaymentAccountsGetTask.cancel(true);
        }
        mPaymentAccountsGetTask = new PaymentAccountsGetTask();
        mPaymentAccountsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * * Service call to make a one-time payment.
     */
    public void makeOneTimePayment() {
        // Works as a step-by-step gate: when a prerequisite request has not completed, it starts
        // that request and returns without paying, and the user's next submit moves one step
        // further. The checks run in order: accounts, configuration, balance, then fee.
        if (!mIsPaymentAccountsGetTaskCompleted) {
            getPaymentAccounts();
        } else if (!mIsPaymentConfigGetTaskCompleted) {
            // Uses execute, the serial executor, rather than the thread pool used for the same
            // task in onCreate.
            new PaymentConfigGetTask().execute();
        } else if (!mIsAccountBalanceGetTaskCompleted) {
            new AccountBalanceGetTask().execute();
        } else if (!mIsPaymentFeeGetTaskCompleted && (mPaymentDetail.getPaymentAmount() > 0.0 || mPaymentDetail.getPrepaymentAmount() > 0.0)
                && (mPaymentDetail.getPaymentAccountId() != null && !mPaymentDetail.getPaymentAccountId().isEmpty())) {
            // The fee is fetched only when there is something to pay (a positive amount or
            // prepayment) and an account is selected. For example, with amount 0, prepayment 0 and
            // everything else loaded, this step is skipped and validation below reports the
            // invalid amount.
            new PaymentFeeGetTask().execute();
        } else {
            // Any non-empty validation error is shown in an indefinite snackbar with an OK action,
            // and no payment is attempted.
            final String error = validatePaymentAmount(mPaymentDetail.getPaymentAmount());
            if (error != null && !error.isEmpty()) {
                final Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_payment_make_one_time), error, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(getString(android.R.string.ok), (view) -> {
                    snackbar.dismiss();
                });
                snackbar.show();
            } else if (mPaymentDetail.getPaymentAccountId() != null && !mPaymentDetail.getPaymentAccountId().isEmpty()) {
                // Saved cards use 3DS only when the resident profile supports it and the card has
                // a positive PPCreditCardInfoId. If an earlier init already returned an
                // authentication page, it is shown again instead of starting a new init.
                if (Common.getResidentProfile(this).is3DSPaymentSupported() && mPaymentDetail.getSelectedCardAccount() != null &&
                        mPaymentDetail.getSelectedCardAccount().getPPCreditCardInfoId() > 0) {
                    if (mPaymentDetail3DS != null && mPaymentDetail3DS.getCmpiResponse() != null && !mPaymentDetail3DS.getCmpiResponse().isEmpty()) {
                        show3dsWebView();
                    } else {
                        // A debit card sets the debit flag. Online banking is false, the card's
                        // info id is passed, and the payment method is left empty because the card
                        // id identifies the card.
                        init3DSPayment(mPaymentDetail.getSelectedCardAccount().getCardType() == Common.PaymentType.DebitCard,
                                false, mPaymentDetail.getSelectedCardAccount().getPPCreditCardInfoId(), "");
                    }
                } else if (Common.getResidentProfile(this).is3DSPaymentSupported() && mPaymentDetail.getSelectedThirdPartyAccount() != null &&
                        (mPaymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_CC ||
                                mPaymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_DB ||
                                mPaymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_OB)) {
                    if (mPaymentDetail3DS != null && mPaymentDetail3DS.getCmpiResponse() != null && !mPaymentDetail3DS.getCmpiResponse().isEmpty()) {
                        show3dsWebView();
                    } else {
                        init3DSPayment(mPaymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_DB,
                                mPaymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_OB, 0,
                                mPaymentDetail.getSelectedThirdPartyAccount().getAccountNumber());
                    }
                } else {
                    // All other selections go straight to the payment web service; a payment task
                    // still running is cancelled first.
                    try {
                        if (mPaymentMakeOneTimeTask != null) {
                            mPaymentMakeOneTimeTask.cancel(true);
                        }
                        mPaymentMakeOneTimeTask = new PaymentMakeOneTimeTask();
                        mPaymentMakeOneTimeTask.execute();
                    } catch (Exception ex) {
                        Common.logException(ex);
                    }
                }
            } else {
                // Reached when validation passed but no account id is set, for example right after
                // an accounts refresh has cleared the selection.
                Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_payment_make_one_time), getString(R.string.payment_pay_invalid_account), Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(getString(android.R.string.ok), (view) -> {
                    snackbar.dismiss();
                });
                snackbar.show();
            }
        }
    }

    /**
     * Initializes the 3DS Payment
     */
    private void init3DSPayment(boolean pDebitCard, boolean pOnlineBanking, long pPPCardInfoId, String pPaymentMethod) {
        // The request flags are written into the shared 3DS detail before the task starts, because
        // the task reads that object on its background thread.
        mPaymentDetail3DS.setIsDebitCard(pDebitCard);
        mPaymentDetail3DS.setIsOnlineBanking(pOnlineBanking);
        mPaymentDetail3DS.setPpCardInfoId(pPPCardInfoId);
        mPaymentDetail3DS.setPaymentMethod(pPaymentMethod);

        // Cancels an init still in progress so only the latest request can show an authentication
        // page.
        if (m3DSInitTask != null) {
            m3DSInitTask.cancel(true);
        }
        m3DSInitTask = new Payment3DSInitTask();
        m3DSInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Gets the {@link PaymentDetail}
     * @return {@link PaymentDetail}
     */
    @Override
    public PaymentDetail getPaymentDetail() {
        return mPaymentDetail;
    }

    /**
     * Sets the payment detail
     * @param pPaymentDetail The {@link PaymentDetail}
     */
    @Override
    public void setPaymentDetail(PaymentDetail pPaymentDetail) {
        // A null argument is ignored, so mPaymentDetail is never null through this setter.
        if (pPaymentDetail != null) {
            mPaymentDetail = pPaymentDetail;
        }
    }

    /**
     * Determines whether the wallet pay can be initialized
     * @return True once the account balance, payment config and supported card types are loaded
     */
    @Override
    public boolean canInitializeWalletPay() {
        // Unlike checkStartActivity, this does not wait for the payment accounts request.
        return mIsAccountBalanceGetTaskCompleted &&
                mIsPaymentConfigGetTaskCompleted &&
                mIsSupportedCardTypesTaskCompleted;
    }

    /**
     * Call to initialize the Masterpass system for payments
     */
    public void initMasterpass() {
        // The helper is created lazily and reused. checkStartActivity also creates a new helper
        // once loading finishes, replacing any earlier one.
        if (mWalletPay == null) {
            mWalletPay = new WalletPay(this, this);
        }
        // Starts the wallet flow with the one wallet type this method passes; the helper reports
        // back through the WalletPayCallback methods.
        mWalletPay.initWalletPay(Common.WalletPayType.Masterpass);
    }

    /**
     * Determines and configures the amount of the payment that is allocated to each charge
     */
    @Override
    public PaymentDetail configurePaymentAmountDistribution(PaymentDetail pPaymentDetail) {
        // Works on the detail passed in rather than on the field. Unlike the private overload, it
        // always sorts and allocates, without the skipDistribution or cash-account prepayment
        // checks, and it compares post dates directly. It returns the same object it was given, or
        // null for null input.
        if (pPaymentDetail == null) {
            return null;
        }

        // Reset the amount to pay for each charge.
        for (UnpaidCharge charge : pPaymentDetail.getUnpaidCharges()) {
            // Clears every charge's amount to pay first, so nothing left from an earlier
            // distribution stays once the new one is written.
            charge.setAmountToPay(0.0);
        }

        // Sort the charges based on the current payment settings.
        Collections.sort(pPaymentDetail.getUnpaidCharges(), (c1, c2) -> {
            // The ordering rules are checked in priority order: Maryland, then Oregon, then FIFO,
            // then newest-first, then the default. In the Maryland and Oregon orders the weights
            // and sequence come first, so the newest or oldest choice only breaks the last tie on
            // date.
            int compare;
            if (pPaymentDetail.isMarylandRents()) {
                if (pPaymentDetail.isPayNewestCharges()) {
                    compare = Long.compare(c1.getMarylandChargeSequenceWeight1(), c2.getMarylandChargeSequenceWeight1());
                    if (compare == 0) {
                        compare = c1.getPostDate().compareTo(c2.getPostDate());
                        if (compare == 0) {
                            compare = Long.compare(c1.getMarylandChargeSequenceWeight2(), c2.getMarylandChargeSequenceWeight2());
                            if (compare == 0) {
                                compare = Long.compare(c1.getOregonChargeSequenceWeight(), c2.getOregonChargeSequenceWeight());
                                if (compare == 0) {
                                    compare = Long.compare(c1.getSequence(), c2.getSequence());
                                    if (compare == 0) {
                                        // Newest date first.
                                        compare = c2.getDate().compareTo(c1.getDate());
                                    }
                                }
                            }
                        }
                    }
                } else {
                    compare = Long.compare(c1.getMarylandChargeSequenceWeight1(), c2.getMarylandChargeSequenceWeight1());
                    if (compare == 0) {
                        compare = c1.getPostDate().compareTo(c2.getPostDate());
                        if (compare == 0) {
                            compare = Long.compare(c1.getMarylandChargeSequenceWeight2(), c2.getMarylandChargeSequenceWeight2());
                            if (compare == 0) {
                                compare = Long.compare(c1.getOregonChargeSequenceWeight(), c2.getOregonChargeSequenceWeight());
                                if (compare == 0) {
                                    compare = Long.compare(c1.getSequence(), c2.getSequence());
                                    if (compare == 0) {
                                        // Oldest date first.
                                        compare = c1.getDate().compareTo(c2.getDate());
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (pPaymentDetail.isOregonRents()) {
                if (pPaymentDetail.isPayNewestCharges()) {
                    compare = Long.compare(c1.getOregonChargeSequenceWeight(), c2.getOregonChargeSequenceWeight());
                    if (compare == 0) {
                        compare = Long.compare(c1.getSequence(), c2.getSequence());
                        if (compare == 0) {
                            // Newest date first.
                            compare = c2.getDate().compareTo(c1.getDate());
                        }
                    }
                } else {
                    compare = Long.compare(c1.getOregonChargeSequenceWeight(), c2.getOregonChargeSequenceWeight());
                    if (compare == 0) {
                        compare = Long.compare(c1.getSequence(), c2.getSequence());
                        if (compare == 0) {
                            // Oldest date first.
                            compare = c1.getDate().compareTo(c2.getDate());
                        }
                    }
                }
            } else if (pPaymentDetail.isFIFOReceipts()) {
                // With FIFO receipts the charge date is the primary key, newest or oldest first by
                // setting, and sequence only breaks ties between equal dates.
                if (pPaymentDetail.isPayNewestCharges()) {
                    // Compare by newest date.
                    compare = c2.getDate().compareTo(c1.getDate());
                } else {
                    // Compare by oldest date.
                    compare = c1.getDate().compareTo(c2.getDate());
                }

                if (compare == 0) {
                    compare = Long.compare(c1.getSequence(), c2.getSequence());
                }
            } else if (pPaymentDetail.isPayNewestCharges()) {
                // Without a state or FIFO rule, sequence is the primary key and the date only
                // breaks ties, newest first here and oldest first in the branch below.
                compare = Long.compare(c1.getSequence(), c2.getSequence());
                if (compare == 0) {
                    compare = c2.getDate().compareTo(c1.getDate());
                }
            } else {
                compare = Long.compare(c1.getSequence(), c2.getSequence());
                if (compare == 0) {
                    compare = c1.getDate().compareTo(c2.getDate());
                }
            }
            return compare;
        });

        // Get the sum of all credits, adjustments, etc.
        double credit = 0.0;
        // Adds up only the negative balances, so credit ends up zero or negative; for example,
        // charges of 100, 50 and -30 give a credit of -30.
        for (UnpaidCharge charge : pPaymentDetail.getUnpaidCharges()) {
            if (charge.getUnpaidAmount() < 0.0) {
                credit += charge.getUnpaidAmount();
            }
        }

        // Determine how much is left to allocate to charges.
        double amounttoallocate = pPaymentDetail.getPaymentAmount() + Math.abs(credit);

        // Loop through the payment details and attempt to allocate an amount to pay for any charge that has a balance.
        // If the payment amount is not enough to fully cover the charges, add the remaining amount to prepayment.
        for (UnpaidCharge unpaidCharge : pPaymentDetail.getUnpaidCharges()) {
            // Each charge is paid in full when more money is left than it owes. Otherwise the rest
            // goes to it and the pool reaches zero. Example: a payment of 90 plus a credit of 30
            // makes a pool of 120. A charge of 100 gets 100, leaving 20. A charge of 50 gets the
            // last 20, and the -30 credit is recorded as -30.
            if (amounttoallocate > 0.0 && unpaidCharge.getUnpaidAmount() > 0.0 && amounttoallocate > unpaidCharge.getUnpaidAmount()) {
                unpaidCharge.setAmountToPay(unpaidCharge.getUnpaidAmount());
                amounttoallocate = amounttoallocate - unpaidCharge.getUnpaidAmount();
            } else if (amounttoallocate > 0.0 && unpaidCharge.getUnpaidAmount() > 0.0) {
                unpaidCharge.setAmountToPay(amounttoallocate);
                amounttoallocate -= amounttoallocate;
            } else if (unpaidCharge.getUnpaidAmount() < 0.0) {
                // If the unpaid amount is negative, then add negative to payment (credit)
                unpaidCharge.setAmountToPay(unpaidCharge.getUnpaidAmount());
            }
        }

        // Add the remaining amount to prepayment;
        pPaymentDetail.setPrepaymentAmountToPay(0.0);
        // Whatever is left after every charge becomes prepayment. For example, a payment of 200
        // over charges of 100 and 50 with no credits leaves 50 to prepay.
        if (amounttoallocate > 0.0) {
            pPaymentDetail.setPrepaymentAmountToPay(amounttoallocate);
        }

        // Configure the payment account email text.
        StringBuilder builder = new StringBuilder(pPaymentDetail.getPaymentAccountType());
        // Expects a non-null account number. Numbers of four or more characters get a masked
        // suffix, so a type of "Checking" with number 000123456789 becomes "Checking XXXX-6789";
        // shorter numbers leave just the type.
        String accountNumber = pPaymentDetail.getPaymentAccountNumber();
        // This overload applies only the length rule; it has none of the literal-value exclusions
        // checked in updatePaymentDetails.
        if (accountNumber.length() >= 4) {
            builder.append(" XXXX-");
            builder.append(accountNumber.substring(accountNumber.length() - 4));
        }
        pPaymentDetail.setPaymentAccountEmail(builder.toString());

        return pPaymentDetail;
    }

    /**
     * Called when the Masterpass payment checkout has been cancelled.
     */
    @Override
    public void onMasterpassCancelled() {
        // A cancelled checkout goes down the failure branch of the confirmation window, whose OK
        // button finishes the activity.
        showConfirmationWindow(false, getString(R.string.payment_masterpass_cancelled));
    }

    /**
     * Called when the masterpass payment receipt has been updated
     */
    @Override
    public void onMasterpassReceiptUpdated() {
        // Display the payment confirmation dialog
        showConfirmationWindow(true, Formatter.formatCustomNarrative(mPaymentDetail.getSoftDescriptor()) +
                Formatter.formatCustomNarrative(mPaymentDetail.getConfirmationCustomNarrative()));
    }

    /**
     * Called when an error for masterpass has occurred.
     * @param pErrorMessage The error message
     */
    @Override
    public void onMasterpassErrorOccurred(String pErrorMessage) {
        // Nothing is shown while the activity is finishing, and an empty or null message is
        // replaced by the general error string.
        if (!isFinishing()) {
            Common.showErrorMessage(this, (pErrorMessage == null || pErrorMessage.isEmpty()) ? getString(R.string.err_msg_general) : pErrorMessage);
        }
    }

    /**
     * This method is called when the masterpass sdk checkout was successful
     */
    @Override
    public void onMasterpassSdkCheckoutSucceeded() {
        // Both checkout outcomes clear the in-progress flag that onCreate checks before loading
        // data.
        mIsMasterpassInProgress = false;
    }

    /**
     * This method is called when the masterpass sdk checkout failed
     */
    @Override
    public void onMasterpassSdkCheckoutFailed() {
        mIsMasterpassInProgress = false;
    }

    /**
     * Initializes the pin pay Masterpass checkout page of the SDK
     * @return The {@link WebView} associated with the checkout page
     */
    @Override
    public WebView initializeMasterpassPpCheckout() {
        // The helper loads its confirmation page into the payment web view returned here, so the
        // view is made visible first and the method returns null if the layout has no such view.
        WebView webView = findViewById(R.id.web_activity_payment_make_one_time_payment);
        if (webView != null) {
            webView.setVisibility(View.VISIBLE); // we will show confirmation page in it
            if (Common.DEBUG_WEB_VIEW) {
                WebView.setWebContentsDebuggingEnabled(Common.IS_QA);
            }
        }
        // The up arrow is hidden and the options menu rebuilt while the confirmation page is
        // showing.
        mIsShowingPpConfirmationView = true;
        invalidateOptionsMenu();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        return webView;
    }

    /**
     * Called when payment completed successfully
     */
    @Override
    public void onMasterpassPaymentCompleted() {
        // Only hides the web view; the confirmation dialog comes separately from the
        // receipt-updated callback.
        final WebView webView = findViewById(R.id.web_activity_payment_make_one_time_payment);
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the progress UI.
     */
    public void hideProgressUI() {
        // The step indicator is hidden and shown by visibility alone; the selected step is set
        // separately through setPaymentStep.
        findViewById(R.id.payment_step_view).setVisibility(View.GONE);
    }

    /**
     * Shows the progress UI.
     */
    public void showProgressUI() {
        findViewById(R.id.payment_step_view).setVisibility(View.VISIBLE);
    }

    /**
     * Display the payment confirmation dialog.
     * @param confirmationMessage The message to display.
     */
    private void showConfirmationWindow(boolean isPaymentSuccessful, String confirmationMessage) {
        // The autopay offer appears only after a successful payment, and only when the profile
        // neither disables nor hides autopay, no autopay is set up yet, and the high-traffic
        // workflow is off.
        boolean showEnableAutoPay = isPaymentSuccessful && !mProfile.shouldDisableAutopay() && !mProfile.shouldHideAutopay() && !mPaymentDetail.hasAutopaySetup() && !mProfile.showHighTrafficWorkflow();
        // The trailing space is part of the offer label, and a null label tells the dialog to show
        // no extra button.
        String extraMessage = showEnableAutoPay ? getString(R.string.payment_autopay_setup_autopay) + " " : null;
        // The offer's button returns both the success extra and the set-up-autopay extra, so the
        // caller knows the payment went through and that autopay setup was asked for.
        View.OnClickListener extraListener = showEnableAutoPay ? (view) -> {
            Intent intent = new Intent();
            intent.putExtra("bundle_key_successful_payment", true);
            intent.putExtra("bundle_key_setup_auto_pay", true);
            setResult(RESULT_OK, intent);
            finish();
        } : null;
        // In the high-traffic workflow the reminder subtitle is empty and the confirm listener
        // below is null, so no calendar reminder is offered.
        String subTitle = !mProfile.showHighTrafficWorkflow() ? getString(R.string.payment_pay_reminder) : "";
        final View.OnClickListener confirmListener = mProfile.showHighTrafficWorkflow() ? null : (view) -> {
            // Builds the next rent due date for the calendar reminder extra from the due day the
            // payment response returned.
            int nextDueDay = mPaymentDetail.getRentDueDay();
            // Days outside 1 to 31 fall back to day 1; for example, a due day of 0 or 35 becomes
            // 1.
            if (nextDueDay <= 0 || nextDueDay > 31) {
                //set to day 1 in case we get some anomaly
                nextDueDay = 1;
            }
            // One month ahead on the chosen day at midnight; for example, paying in March with due
            // day 5 gives April 5 at 00:00:00.000.
            Calendar nextDueDate = Calendar.getInstance();
            nextDueDate.add(Calendar.MONTH, 1);
            nextDueDate.set(Calendar.DAY_OF_MONTH, nextDueDay);
            nextDueDate.set(Calendar.HOUR_OF_DAY, 0);
            nextDueDate.set(Calendar.MINUTE, 0);
            nextDueDate.set(Calendar.SECOND, 0);
            nextDueDate.set(Calendar.MILLISECOND, 0);

            // Calendar is Serializable, so the date travels in the result intent as a Serializable
            // extra alongside the show-calendar flag.
            Intent intent = new Intent();
            intent.putExtra("bundle_key_successful_payment_show_calendar", true);
            intent.putExtra("bundle_key_successful_payment_next_due_day", nextDueDate);
            setResult(RESULT_OK, intent);
            finish();
        };

        // The in-progress case takes priority over success: it uses the response narrative as the
        // headline, or a default in-progress text when the narrative is missing or empty.
        if (mPaymentDetail.isInProgress()) {
            String narrative = mPaymentDetail.getConfirmationCustomNarrative();
            if(narrative == null || narrative.isEmpty()) {
                narrative = getString(R.string.payment_confirm_in_progress);
            }

            // The dismiss label switches to "not now" wording when the autopay offer is shown, and
            // "done" otherwise; dismissing returns the success extra and finishes.
            Common.showConfirmationDialog(this, new SpannableString(narrative), "", confirmationMessage, true,
                    extraMessage, extraListener, extraMessage != null ? getString(R.string.biometric_not_now) : getString(R.string.done),
                    (view) -> {
                        Intent intent = new Intent();
                        intent.putExtra("bundle_key_successful_payment", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    });
        } else if (isPaymentSuccessful) {
            // The payment agent wording is used only when the detail says so and a reference id
            // came back.
            boolean isUsingPaymentAgent = mPaymentDetail.isUsingPaymentAgent() && mPaymentDetail.getReferenceId() != null && !mPaymentDetail.getReferenceId().isEmpty();
            // The amount shown includes the extra fee; for example, 100 plus a 2.50 fee is
            // formatted as 102.50 in the profile's currency.
            String amount = Formatter.getCurrencyFormatter(Common.getCurrencyCode(this))
                    .format(mPaymentDetail.getPaymentAmount() + mPaymentDetail.getExtraFeeAmount());

            String primaryMessage = String.format(getString(isUsingPaymentAgent ? R.string.payment_confirm_payment_agent : R.string.payment_confirm), amount);
            String secondaryMessage = "";
            // The second line shows the reference number for agent payments or the receipt number
            // for the others, and stays empty when that id is missing.
            if (isUsingPaymentAgent && mPaymentDetail.getReferenceId() != null && !mPaymentDetail.getReferenceId().isEmpty()) {
                secondaryMessage = getString(R.string.payment_pay_reference_num, mPaymentDetail.getReferenceId());
            } else if (!isUsingPaymentAgent && mPaymentDetail.getReceiptId() != null && !mPaymentDetail.getReceiptId().isEmpty()) {
                secondaryMessage = getString(R.string.payment_pay_confirmation_num, mPaymentDetail.getReceiptId());
            }

            // The success dialog also carries the reminder subtitle and calendar listener built
            // above, which are empty and null in the high-traffic workflow.
            Common.showConfirmationDialog(this, new SpannableString(primaryMessage), secondaryMessage, confirmationMessage, true,
                    extraMessage, extraListener, extraMessage != null ? getString(R.string.feedback_rate_us_not_now) : getString(R.string.done),
                    (view) -> {
                        Intent intent = new Intent();
                        intent.putExtra("bundle_key_successful_payment", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    },
                    subTitle, confirmListener);
        } else {
            // Failure shows the fixed failed headline with the given message, or a generic
            // try-again message when that is empty; OK finishes the activity without setting a
            // result here.
            String errorMessage = confirmationMessage;
            if (confirmationMessage == null || confirmationMessage.isEmpty()) {
                errorMessage = getString(R.string.err_msg_general_try_again);
            }
            Common.showConfirmationDialog(this, new SpannableString(getString(R.string.payment_pay_failed_msg)), errorMessage, null, false,
                    getString(android.R.string.ok), (view) -> {
                        finish();
                    }, "", null);

        }
    }

    /**
     * Displays the spinning loading progress dialog.
     */
    public void showProgressDialog(boolean isCancelable) {
        // Any failure while showing the dialog, such as a window that is already gone, is logged
        // instead of thrown.
        try {
            // The old dialog is dismissed before its reference is replaced, so two loading dialogs
            // never pile up through this method.
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
            mLoadingDialog = Common.showLoadingDialog(this);

            // Configure the loading dialog. When it can be cancelled, cancelling stops the
            // webservices and goes back.
            if (mLoadingDialog != null) {
                // When cancelable, cancelling stops the loading requests still running and then
                // goes through onBackPressed, so fragments and the web view get the usual back
                // handling.
                mLoadingDialog.setCancelable(isCancelable);
                if (isCancelable) {
                    mLoadingDialog.setOnCancelListener((dialog) -> {
                        OnCancelWebservice();
                        onBackPressed();
                    });
                }
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Hides the spinning loading progress dialog.
     */
    public void hideProgressDialog() {
        // Only the dialog tracked in mLoadingDialog is dismissed; each task's own ProgressDialog
        // is dismissed by that task.
        try {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Display modal prompting the user something went wrong.
     */
    private void showFatalErrorMessage() {
        // Uses the generic try-again text as the default message.
        showFatalErrorMessage(getString(R.string.err_msg_general_try_again));
    }

    private void showFatalErrorMessage(String error) {
        try {
            // Skips the dialog when the activity is already finishing, since a dialog cannot
            // attach to a closing window.
            if (isFinishing()) {
                // In case we finished, return, don't show or create anything.
                return;
            }
            // Empty or null text falls back to the generic message; OK sets RESULT_CANCELED and
            // finishes, so every fatal error ends the workflow.
            Common.createWarningDialog(this, "", (error == null || error.isEmpty()) ? getString(R.string.err_msg_general_try_again) : error,
                    getString(android.R.string.ok), "", (dialog, which) -> {
                        setResult(RESULT_CANCELED);
                        finish();
                        dialog.dismiss();
                    }, null);
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Sets the payment step selected.
     *
     * @param index The zero-based index.
     */
    public void setPaymentStep(int index) {
        // The step indicator is looked up by id, and the index is applied only when the view is
        // present in the layout.
        if (findViewById(R.id.payment_step_view) != null) {
            ((PaymentStepView) findViewById(R.id.payment_step_view)).setSelectedIndex(index);
        }
    }

    /**
     * Gets the narrative for payment step two.
     *
     * @return narrative
     */
    public String getStepTwoNarrative() {
        // The profile's payment narrative is added after the text from the accounts response.
        return mStepTwoNarrativeText + Formatter.formatCustomNarrative(mProfile.getPaymentCustomNarrative());
    }

    /**
     * Gets the narrative for payment step three.
     *
     * @return narrative
     */
    public String getStepThreeNarrative() {
        // Same pattern as step two, using the text saved from the fee response.
        return mStepThreeNarrativeText + Formatter.formatCustomNarrative(mProfile.getPaymentCustomNarrative());
    }

    /**
     * Sets the narrative text for the bottom menu bar.
     *
     * @param text the string to display.
     */
    public void setNarrativeText(String text) {
        // Replaces the bottom bar text; updatePaymentDetails and the fee task also write to the
        // same bar.
        mBottomMenuBar.setNarrativeText(text);
    }

    /**
     * Call to display the 3ds web view for authentication
     */
    private void show3dsWebView() {
        // Shows the 3DS authentication page held in the 3DS detail. Its WebViewClient watches for
        // the postback page, reads the response out of that page, and hands it to
        // Payment3DSUpdateReceiptTask.
        WebView webView = findViewById(R.id.web_activity_payment_make_one_time_payment);
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            // Cookies, including third-party cookies for this view, are accepted before the page
            // loads.
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager != null) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
            // JavaScript, script-opened windows, multiple windows and DOM storage are enabled
            // before the page loads.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setDomStorageEnabled(true);
            // A bare WebChromeClient is installed alongside the custom WebViewClient below.
            webView.setWebChromeClient(new WebChromeClient() {
            });
            webView.setWebViewClient(new WebViewClient() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String cmpiUrl) {
                    try {
                        // Load intent URLs as plain https URLs.
                        if (cmpiUrl.toLowerCase().startsWith("intent:https://")) {
                            view.loadUrl(cmpiUrl.replace("intent:https://", "https://"));
                            return true;
                        }
                    } catch (Exception ex) {
                        Common.logException(ex);
                    }
                    // Any other URL returns false, so the WebView loads it normally.
                    return false;
                }

                // Matches the postback page by a case-insensitive substring. evaluateJavascript
                // runs asynchronously, so the view is hidden before the extracted value comes
                // back; the script still runs on the hidden view.
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Extract the response content via JavaScript.
                    if (url != null && !url.isEmpty() && url.toLowerCase().contains("mobileresidentcashmanagementpostback.aspx")) {
                        // Let the form submit and process, then extract the data from JavaScript.
                        extractResponseFromPage(view);

                        // Hide the WebView.
                        webView.setVisibility(View.GONE);
                    }
                }

                private void extractResponseFromPage(WebView webView) {
                    // The script returns the hidden response field's value, or null.
                    // evaluateJavascript hands back the result JSON-encoded, so a string arrives
                    // wrapped in quotes with escapes and a missing value arrives as the text
                    // "null".
                    webView.evaluateJavascript(
                            "(function() {" +
                                    "   var element = document.getElementById('MobileResidentCashManagementResponseMessage');" +
                                    "   if (element && element.value) {" +
                                    "     return element.value;" +
                                    "   }" +
                                    "   return null; " +
                                    "})();",
                            value -> {
                                // A result that is null, empty or the literal text "null" means
                                // the field was missing, and nothing happens.
                                if (value != null && !value.equals("null") && !value.isEmpty()) {
                                    // Remove surrounding quotes and unescape if necessary.
                                    String processedValue = value;
                                    // Strips the JSON quotes and undoes common escapes; for
                                    // example, the raw result "a\"b" becomes a"b.
                                    if (processedValue.startsWith("\"") && processedValue.endsWith("\"")) {
                                        processedValue = processedValue.substring(1, processedValue.length() - 1);
                                    }
                                    processedValue = processedValue.replace("\\\"", "\"")
                                    .replace("\\n", "\n")
                                    .replace("\\r", "\r")
                                    .replace("\\t", "\t")
                                    .replace("\\\\", "\\");

                                    // The unescaped response is saved on the 3DS detail before the
                                    // receipt update starts, because that task reads the detail in
                                    // the background.
                                    if (processedValue != null && !processedValue.isEmpty()) {
                                        mPaymentDetail3DS.setPpResponse(processedValue);

                                        // An update still running is cancelled, so only the latest
                                        // response gets posted.
                                        if (m3DSUpdateReceiptTask != null) {
                                            m3DSUpdateReceiptTask.cancel(true);
                                        }
                                        m3DSUpdateReceiptTask = new Payment3DSUpdateReceiptTask();
                                        m3DSUpdateReceiptTask.execute();
                                    }
                                }
                            });
                }
            });
            // The page is base64-encoded so loadData can take it as-is; with a non-base64
            // encoding, WebView requires characters such as '#' and '%' in the data to be
            // percent-escaped.
            webView.loadData(Base64.encodeToString(mPaymentDetail3DS.getCmpiResponse().getBytes(), Base64.DEFAULT), "text/html; charset=UTF-8", "base64");
        }
    }

    /**
     * A common view of a bank, card or third party payment account.
     */
    static class PaymentAccountProxy implements Serializable {

        /**
         * Display name of the account
         */
        String accountName;

        /**
         * Account or card number
         */
        String accountNumber;

        /**
         * The type of payment account
         */
        Common.PaymentType paymentType;

        /**
         * The type of bank account (checking, saving). Used for ACH only
         */
        Common.PaymentBankAccountType bankAccountType;

        /**
         * The type of third party payment account (paypal, etc). Used for ThirdParty only
         */
        Common.PaymentThirdPartyType thirdPartyType;

        /**
         * The id of the account
         */
        long accountId;

        /**
         * The underlying account object
         */
        Serializable mSource;

        /**
         * Each constructor fills the same fields from a different account kind, leaving the fields
         * that do not apply null, and keeps the original object in mSource. Bank accounts take the
         * holder name as the display name and the bank account type.
         */
        PaymentAccountProxy(BankAccount account) {
            accountName = account.getAccountHolderName();
            accountNumber = account.getAccountNumber();
            paymentType = Common.PaymentType.ACH;
            bankAccountType = account.getAccountType();
            thirdPartyType = null;
            accountId = account.getAccountId();
            mSource = account;
        }

        /**
         * Card display names combine the card association with DEBIT or CREDIT; for example,
         * association "ABC" on a credit card gives "ABC CREDIT".
         */
        PaymentAccountProxy(CreditCardAccount account) {
            String cardAssociation = account.getCardAssociation();
            // The association code "UPay" is matched case-insensitively and replaced by a longer
            // display label.
            if (cardAssociation.equalsIgnoreCase("UPay")) {
                cardAssociation = "UnionPay";
            }
            accountName = cardAssociation + " " +
                    ((account.getCardType() == Common.PaymentType.DebitCard) ? "DEBIT" : "CREDIT");
            accountNumber = account.getCardNumber();
            paymentType = account.getCardType();
            bankAccountType = null;
            thirdPartyType = null;
            accountId = account.getCardId();
            mSource = account;
        }

        /**
         * Third-party accounts use the holder name as the display name and keep the provider type,
         * with no bank account type.
         */
        PaymentAccountProxy(ThirdPartyPaymentAccount account) {
            accountName = account.getAccountHolderName();
            accountNumber = account.getAccountNumber();
            paymentType = Common.PaymentType.ThirdParty;
            bankAccountType = null;
            thirdPartyType = account.getAccountType();
            accountId = account.getAccountId();
            mSource = account;
        }
    }

    /**
     * Initializes the list of payment account type objects.
     */
    private void initPaymentAccountMap() {
        // A new map is built instead of clearing the old one, so lists handed out before this call
        // keep their old contents. Every PaymentType constant gets its own empty list.
        HashMap<Common.PaymentType, ArrayList<Serializable>> paymentAccountMap = new HashMap<>();
        for (Common.PaymentType type : Common.PaymentType.values()) {
            paymentAccountMap.put(type, new ArrayList<>());
        }
        mPaymentAccounts = paymentAccountMap;
    }

    private void onPaymentAccountSelected(BankAccount bankAccount) {
        // The account type label comes from string resources: checking accounts get the checking
        // string, and every other bank type gets the saving string.
        String type = getString(bankAccount.getAccountType() == Common.PaymentBankAccountType.Checking ?
                R.string.payment_account_ach_checking : R.string.payment_account_ach_saving);

        // Each selection handler clears the other two kinds, so exactly one kind of account is
        // selected in PaymentDetail at a time.
        mPaymentDetail.setSelectedBankAccount(bankAccount);
        mPaymentDetail.setSelectedCardAccount(null);
        mPaymentDetail.setSelectedThirdPartyAccount(null);
        mPaymentDetail.setPaymentType(Common.PaymentType.ACH);
        // Bank ids are ints and card and third-party ids are longs; all are stored as decimal
        // strings, which savePreferredPaymentAccount later parses with Long.parseLong.
        mPaymentDetail.setPaymentAccountId(Integer.toString(bankAccount.getAccountId()));
        mPaymentDetail.setPaymentAccountType(type);
        mPaymentDetail.setPaymentAccountNumber(bankAccount.getAccountNumber());
        mPaymentDetail.setPaymentAccountDescription(bankAccount);

        updatePaymentDetails();
    }

    private void onPaymentAccountSelected(CreditCardAccount creditCard) {
        // Cards whose type is neither credit nor debit are ignored, and the previous selection
        // stays in place.
        if (creditCard.getCardType() != Common.PaymentType.CreditCard && creditCard.getCardType() != Common.PaymentType.DebitCard) {
            return;
        }
        // The card's association becomes the type label, which the masking step turns into text
        // such as "ABC XXXX-1234".
        mPaymentDetail.setSelectedBankAccount(null);
        mPaymentDetail.setSelectedCardAccount(creditCard);
        mPaymentDetail.setSelectedThirdPartyAccount(null);
        mPaymentDetail.setPaymentType(creditCard.getCardType());
        mPaymentDetail.setPaymentAccountId(Long.toString(creditCard.getCardId()));
        mPaymentDetail.setPaymentAccountType(creditCard.getCardAssociation());
        mPaymentDetail.setPaymentAccountNumber(creditCard.getCardNumber());
        mPaymentDetail.setPaymentAccountDescription(creditCard);

        updatePaymentDetails();
    }

    private void onPaymentAccountSelected(ThirdPartyPaymentAccount thirdPartyPaymentAccount) {
        // The description is cleared through the BankAccount overload, the null cast choosing
        // which setter runs.
        mPaymentDetail.setSelectedBankAccount(null);
        mPaymentDetail.setSelectedCardAccount(null);
        mPaymentDetail.setSelectedThirdPartyAccount(thirdPartyPaymentAccount);
        mPaymentDetail.setPaymentType(Common.PaymentType.ThirdParty);
        mPaymentDetail.setPaymentAccountId(Long.toString(thirdPartyPaymentAccount.getAccountId()));
        mPaymentDetail.setPaymentAccountType(thirdPartyPaymentAccount.getAccountHolderName());
        mPaymentDetail.setPaymentAccountNumber(thirdPartyPaymentAccount.getAccountNumber());
        // All three handlers finish with updatePaymentDetails, which redistributes the amount and
        // notifies the current fragment.
        mPaymentDetail.setPaymentAccountDescription((BankAccount) null);

        updatePaymentDetails();
    }

    /**
     * Configures the payment detail to the preset payment account (i.e. the saved preferred payment account)
     * or the default payment account for each payment account type.
     */
    private void configurePreferredPaymentAccount() {
        // Get the saved preferred payment account.
        UserPreferenceTable userPreferenceTable = new UserPreferenceTable(this);
        // The preference table is opened only long enough to read one record and then closed, and
        // it is opened again only if the record has to be cleared.
        userPreferenceTable.open();
        // Preferences are stored per user under a key read from shared preferences, and the same
        // key is used when saving in savePreferredPaymentAccount.
        String userPreferenceKey = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).getString(getString(R.string.pref_key_pmuserexresxrefid), "");
        UserPreference userPreference = userPreferenceTable.getUserPreference(userPreferenceKey);
        userPreferenceTable.close();
        // A missing record is treated as an empty preference, whose preferred id is not positive,
        // so the code goes straight to the first-available fallback.
        if (userPreference == null) {
            userPreference = new UserPreference();
        }

        // Attempt to update the payment detail account with our preferred account.
        boolean isPaymentPrefUpdated = false;
        // A positive preferred id is looked up across bank, credit, debit and third-party lists in
        // that order, and each kind is searched only if the profile enables it for one-time
        // payments.
        if (userPreference.getPreferredPaymentAccountHmy() > 0) {

            // Attempt to update the selected payment account with our preferred checking/saving
            // account if it is possible to be used.
            if (mProfile.isOneTimeAchEnabled()) {
                // Unlike the selection handlers, this sets only the type, id, number, description
                // and label; the selected account objects in PaymentDetail are left as they are.
                outerloop:
                for (BankAccount bankAccount : getBankAccounts()) {
                    // Bank ids are ints and widen to long for the comparison with the stored
                    // preferred id.
                    if (bankAccount.getAccountId() == userPreference.getPreferredPaymentAccountHmy()) {
                        mPaymentDetail.setPaymentType(Common.PaymentType.ACH);
                        mPaymentDetail.setPaymentAccountId(Integer.toString(bankAccount.getAccountId()));
                        mPaymentDetail.setPaymentAccountNumber(bankAccount.getAccountNumber());
                        mPaymentDetail.setPaymentAccountDescription(bankAccount);
                        // Here the label is the literal "Checking" or "Saving", not the resource
                        // strings onPaymentAccountSelected uses.
                        mPaymentDetail.setPaymentAccountType((bankAccount.getAccountType() == Common.PaymentBankAccountType.Checking) ? "Checking" : "Saving");

                        isPaymentPrefUpdated = true;
                        break outerloop;
                    }
                }
            }

            // Attempt to update the selected payment account with our preferred credit account if it
            // hasn't been updated and it is possible to be used.
            if (!isPaymentPrefUpdated && mProfile.isOneTimeCreditCardEnabled()) {
                // Runs only when no bank account matched, and stops at the first credit card with
                // the preferred id.
                outerloop:
                for (CreditCardAccount creditCardAccount : getCreditCards()) {
                    if (creditCardAccount.getCardId() == userPreference.getPreferredPaymentAccountHmy()) {
                        mPaymentDetail.setPaymentType(Common.PaymentType.CreditCard);
                        mPaymentDetail.setPaymentAccountId(Long.toString(creditCardAccount.getCardId()));
                        mPaymentDetail.setPaymentAccountNumber(creditCardAccount.getCardNumber());
                        mPaymentDetail.setPaymentAccountDescription(creditCardAccount);
                        mPaymentDetail.setPaymentAccountType(creditCardAccount.getCardAssociation());

                        isPaymentPrefUpdated = true;
                        break outerloop;
                    }
                }
            }

            // Attempt to update the selected payment account with our preferred debit account if it
            // hasn't been updated and it is possible to be used.
            if (!isPaymentPrefUpdated && mProfile.isOneTimeDebitCardEnabled()) {
                // Debit cards are searched in their own list and are recorded with the DebitCard
                // payment type.
                outerloop:
                for (CreditCardAccount creditCardAccount : getDebitCards()) {
                    if (creditCardAccount.getCardId() == userPreference.getPreferredPaymentAccountHmy()) {
                        mPaymentDetail.setPaymentType(Common.PaymentType.DebitCard);
                        mPaymentDetail.setPaymentAccountId(Long.toString(creditCardAccount.getCardId()));
                        mPaymentDetail.setPaymentAccountNumber(creditCardAccount.getCardNumber());
                        mPaymentDetail.setPaymentAccountDescription(creditCardAccount);
                        mPaymentDetail.setPaymentAccountType(creditCardAccount.getCardAssociation());

                        isPaymentPrefUpdated = true;
                        break outerloop;
                    }
                }
            }

            // Attempt to update the selected payment account with our preferred third party account if it
            // hasn't been updated and it is possible to be used.
            if (!isPaymentPrefUpdated && mProfile.isThirdPartyPaymentEnabled()) {
                // Third-party accounts, including those built from profile flags, are the last
                // group searched.
                outerloop:
                for (ThirdPartyPaymentAccount thirdPartyPaymentAccount : getThirdPartyAccounts()) {
                    if (thirdPartyPaymentAccount.getAccountId() == userPreference.getPreferredPaymentAccountHmy()) {
                        mPaymentDetail.setPaymentType(Common.PaymentType.ThirdParty);
                        mPaymentDetail.setPaymentAccountId(Long.toString(thirdPartyPaymentAccount.getAccountId()));
                        mPaymentDetail.setPaymentAccountNumber(thirdPartyPaymentAccount.getAccountNumber());
                        mPaymentDetail.setPaymentAccountDescription((BankAccount) null);
                        mPaymentDetail.setPaymentAccountType(thirdPartyPaymentAccount.getAccountHolderName());

                        isPaymentPrefUpdated = true;
                        break outerloop;
                    }
                }
            }

            // If the preferred payment account cannot be used, clear the locally saved preference.
            if (!isPaymentPrefUpdated) {
                // When no enabled account matches the saved id, the preference is reset to id 0
                // with an empty description and stored, so later visits skip the search.
                userPreference.setPreferredPaymentAccountHmy(0);
                userPreference.setPreferredPaymentAccountDescription("");

                // The table was closed after the read, so it is reopened for this one update and
                // closed again.
                userPreferenceTable.open();
                userPreferenceTable.updateUserPreference(userPreferenceKey, userPreference);
                userPreferenceTable.close();
            }
        }

        // Otherwise, or if the preferred payment account is not available, attempt to configure
        // our selected payment account to be the first available payment account. Try the different
        // accounts in order:
        // 1. Bank Accounts
        // 2. Credit Cards
        // 3. Debit Cards
        // 4. Third Party Accounts
        if (!isPaymentPrefUpdated) {
            // Without a usable preference, the first account of the first enabled, non-empty kind
            // is chosen, in the order the comment above lists; if none qualifies, PaymentDetail
            // keeps the blank account fields the accounts task set.
            if (mProfile.isOneTimeAchEnabled() && getBankAccounts().size() > 0) {
                BankAccount bankAccount = getBankAccounts().get(0);
                mPaymentDetail.setPaymentType(Common.PaymentType.ACH);
                mPaymentDetail.setPaymentAccountId(Integer.toString(bankAccount.getAccountId()));
                mPaymentDetail.setPaymentAccountNumber(bankAccount.getAccountNumber());
                mPaymentDetail.setPaymentAccountDescription(bankAccount);
                mPaymentDetail.setPaymentAccountType((bankAccount.getAccountType() == Common.PaymentBankAccountType.Checking) ? "Checking" : "Saving");
            } else if (mProfile.isOneTimeCreditCardEnabled() && getCreditCards().size() > 0) {
                CreditCardAccount creditCardAccount = getCreditCards().get(0);
                mPaymentDetail.setPaymentType(Common.PaymentType.CreditCard);
                mPaymentDetail.setPaymentAccountId(Long.toString(creditCardAccount.getCardId()));
                mPaymentDetail.setPaymentAccountNumber(creditCardAccount.getCardNumber());
                mPaymentDetail.setPaymentAccountDescription(creditCardAccount);
                mPaymentDetail.setPaymentAccountType(creditCardAccount.getCardAssociation());
            } else if (mProfile.isOneTimeDebitCardEnabled() && getDebitCards().size() > 0) {
                CreditCardAccount creditCardAccount = getDebitCards().get(0);
                mPaymentDetail.setPaymentType(Common.PaymentType.DebitCard);
                mPaymentDetail.setPaymentAccountId(Long.toString(creditCardAccount.getCardId()));
                mPaymentDetail.setPaymentAccountNumber(creditCardAccount.getCardNumber());
                mPaymentDetail.setPaymentAccountDescription(creditCardAccount);
                mPaymentDetail.setPaymentAccountType(creditCardAccount.getCardAssociation());
            } else if (mProfile.isThirdPartyPaymentEnabled() && getThirdPartyAccounts().size() > 0) {
                ThirdPartyPaymentAccount thirdPartyPaymentAccount = getThirdPartyAccounts().get(0);
                mPaymentDetail.setPaymentType(Common.PaymentType.ThirdParty);
                mPaymentDetail.setPaymentAccountId(Long.toString(thirdPartyPaymentAccount.getAccountId()));
                mPaymentDetail.setPaymentAccountNumber(thirdPartyPaymentAccount.getAccountNumber());
                mPaymentDetail.setPaymentAccountDescription((BankAccount) null);
                mPaymentDetail.setPaymentAccountType(thirdPartyPaymentAccount.getAccountHolderName());
            }
        }
    }

    /**
     * Updates the UI using the item details after a payment account has been selected and the payment
     * detail has been updated.
     */
    private void updatePaymentDetails() {
        // Configure the payment account letters to display in the UI.
        StringBuilder builder = new StringBuilder(mPaymentDetail.getPaymentAccountType());
        // Builds the display text from the type label and, when the number allows it, a masked
        // suffix of its last four characters.
        String accountNumber = mPaymentDetail.getPaymentAccountNumber();
        // The suffix is appended only for non-null numbers of four or more characters that are
        // not, ignoring case, one of the three literal values listed here.
        if (accountNumber != null && accountNumber.length() >= 4 && accountNumber.compareToIgnoreCase("CCAv") != 0 && accountNumber.compareToIgnoreCase("iDEAL|Wero1") != 0 && accountNumber.compareToIgnoreCase("MPGS") != 0) {
            builder.append(" XXXX-");
            builder.append(accountNumber.substring(accountNumber.length() - 4));
        }
        // The text is stored as the payment account email; the distribution called next writes
        // this field again using its own length-only rule.
        mPaymentDetail.setPaymentAccountEmail(builder.toString());

        // Update the payment option and the payment amount distribution, then notify the fragment.
        mPaymentDetail.setPaymentOption(Common.PaymentOption.OneTime);
        // Every account change redistributes the payment, because prepayment and charge
        // allocations depend on the detail's current amount and settings.
        configurePaymentAmountDistribution();
        // Tells the fragment currently in the container to refresh; if none implements the
        // listener, the no-op fallback receives the call.
        OnPaymentDetailUpdate();

        // Append the one time payment custom narrative.
        if (mCustomNarratives.size() > 0) {
            // The bar text is replaced only when custom narratives were collected, and then it is
            // those narratives followed by the profile's payment narrative.
            StringBuilder builder2 = new StringBuilder();
            for (String narrative : mCustomNarratives) {
                builder2.append(Formatter.formatCustomNarrative(narrative));
            }
            setNarrativeText(builder2 + Formatter.formatCustomNarrative(mProfile.getPaymentCustomNarrative()));
        }
    }

    /**
     * Configures the payment details to distribute the payment amount to their respective charges.
     */
    private void configurePaymentAmountDistribution() {
        // When the detail says to skip distribution, the charges keep their existing amounts and
        // only the prepayment is zeroed, in the else branch below.
        if (!mPaymentDetail.skipDistribution()) {
            // Reset the amount to pay for each charge.
            for (UnpaidCharge charge : mPaymentDetail.getUnpaidCharges()) {
                charge.setAmountToPay(0.0);
            }

            // Determine whether we need to distribute the payment to the prepayment account.
            if (shouldDistributePaymentAsPrepay()) {
                // Distribute the whole payment as prepayment.
                mPaymentDetail.setPrepaymentAmountToPay(mPaymentDetail.getPaymentAmount());
            } else {
                // Sort the charges based on the payment settings.
                Collections.sort(mPaymentDetail.getUnpaidCharges(), (c1, c2) -> {
                    // Same priority of ordering rules as the public overload, with two
                    // differences: in the oldest-first Maryland order a missing post date counts
                    // as earliest, and in the two default orders the date tie-break is skipped
                    // when the date it checks is null.
                    int compare;
                    if (mPaymentDetail.isMarylandRents()) {
                        if (mPaymentDetail.isPayNewestCharges()) {
                            compare = Long.compare(c1.getMarylandChargeSequenceWeight1(), c2.getMarylandChargeSequenceWeight1());
                            if (compare == 0) {
                                compare = c1.getPostDate().compareTo(c2.getPostDate());
                                if (compare == 0) {
                                    compare = Long.compare(c1.getMarylandChargeSequenceWeight2(), c2.getMarylandChargeSequenceWeight2());
                                    if (compare == 0) {
                                        compare = Long.compare(c1.getOregonChargeSequenceWeight(), c2.getOregonChargeSequenceWeight());
                                        if (compare == 0) {
                                            compare = Long.compare(c1.getSequence(), c2.getSequence());
                                            if (compare == 0) {
                                                // Newest date first.
                                                compare = c2.getDate().compareTo(c1.getDate());
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            compare = Long.compare(c1.getMarylandChargeSequenceWeight1(), c2.getMarylandChargeSequenceWeight1());
                            // Charges without a post date sort before those with one, and two
                            // charges without one count as equal on this key.
                            if (compare == 0) {
                                // Charges without a post date come first.
                                if(c1.getPostDate() == null && c2.getPostDate() == null) {
                                    compare = 0;
                                } else if(c1.getPostDate() == null) {
                                    compare = -1;
                                } else if(c2.getPostDate() == null) {
                                    compare = 1;
                                } else {
                                    compare = c1.getPostDate().compareTo(c2.getPostDate());
                                }

                                if (compare == 0) {
                                    compare = Long.compare(c1.getMarylandChargeSequenceWeight2(), c2.getMarylandChargeSequenceWeight2());
                                    if (compare == 0) {
                                        compare = Long.compare(c1.getOregonChargeSequenceWeight(), c2.getOregonChargeSequenceWeight());
                                        if (compare == 0) {
                                            compare = Long.compare(c1.getSequence(), c2.getSequence());
                                            if (compare == 0) {
                                                // Oldest date first.
                                                compare = c1.getDate().compareTo(c2.getDate());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (mPaymentDetail.isOregonRents()) {
                        if (mPaymentDetail.isPayNewestCharges()) {
                            compare = Long.compare(c1.getOregonChargeSequenceWeight(), c2.getOregonChargeSequenceWeight());
                            if (compare == 0) {
                                compare = Long.compare(c1.getSequence(), c2.getSequence());
                                if (compare == 0) {
                                    // Newest date first.
                                    compare = c2.getDate().compareTo(c1.getDate());
                                }
                            }
                        } else {
                            compare = Long.compare(c1.getOregonChargeSequenceWeight(), c2.getOregonChargeSequenceWeight());
                            if (compare == 0) {
                                compare = Long.compare(c1.getSequence(), c2.getSequence());
                                if (compare == 0) {
                                    // Oldest date first.
                                    compare = c1.getDate().compareTo(c2.getDate());
                                }
                            }
                        }
                    } else if (mPaymentDetail.isFIFOReceipts()) {
                        if (mPaymentDetail.isPayNewestCharges()) {
                            // Compare by newest date.
                            compare = c2.getDate().compareTo(c1.getDate());
                        } else {
                            // Compare by oldest date.
                            compare = c1.getDate().compareTo(c2.getDate());
                        }

                        if (compare == 0) {
                            compare = Long.compare(c1.getSequence(), c2.getSequence());
                        }
                    } else if (mPaymentDetail.isPayNewestCharges()) {
                        compare = Long.compare(c1.getSequence(), c2.getSequence());
                        // Newest-first compares dates in reverse only when c2 has a date;
                        // otherwise sequence alone decides.
                        if (compare == 0 && c2.getDate() != null) {
                            compare = c2.getDate().compareTo(c1.getDate());
                        }
                    } else {
                        compare = Long.compare(c1.getSequence(), c2.getSequence());
                        // Oldest-first compares dates only when c1 has a date; otherwise sequence
                        // alone decides.
                        if (compare == 0 && c1.getDate() != null) {
                            compare = c1.getDate().compareTo(c2.getDate());
                        }
                    }

                    return compare;
                });

                // Get the sum of all credits, adjustments, etc.
                double credit = 0.0;
                // Credits are summed as in the public overload; their absolute value is added to
                // the pool, because credits are recorded as negative amounts to pay.
                for (UnpaidCharge charge : mPaymentDetail.getUnpaidCharges()) {
                    if (charge.getUnpaidAmount() < 0.0) {
                        credit += charge.getUnpaidAmount();
                    }
                }

                // Determine how much is left to allocate to charges.
                double amounttoallocate = mPaymentDetail.getPaymentAmount() + Math.abs(credit);

                // Loop through the payment details and attempt to allocate an amount to pay for any charge that has a balance.
                // If the payment amount is not enough to fully cover the charges, add the remaining amount to prepayment.
                for (UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges()) {
                    // Same allocation as the public overload. Example: a payment of 50 over
                    // charges of 80 and 40 with no credits pays 50 toward the 80. The pool is then
                    // 0, so the 40 charge gets nothing and no prepayment is left.
                    if (amounttoallocate > 0.0 && unpaidCharge.getUnpaidAmount() > 0.0 && amounttoallocate > unpaidCharge.getUnpaidAmount()) {
                        unpaidCharge.setAmountToPay(unpaidCharge.getUnpaidAmount());
                        amounttoallocate = amounttoallocate - unpaidCharge.getUnpaidAmount();
                    } else if (amounttoallocate > 0.0 && unpaidCharge.getUnpaidAmount() > 0.0) {
                        unpaidCharge.setAmountToPay(amounttoallocate);
                        amounttoallocate -= amounttoallocate;
                    } else if (unpaidCharge.getUnpaidAmount() < 0.0) {
                        // If the unpaid amount is negative, then add negative to payment (credit)
                        unpaidCharge.setAmountToPay(unpaidCharge.getUnpaidAmount());
                    }
                }

                // Add the remaining amount to prepayment;
                mPaymentDetail.setPrepaymentAmountToPay(0.0);
                // Only a positive leftover becomes prepayment; otherwise the prepayment stays at
                // the zero set just above.
                if (amounttoallocate > 0.0) {
                    mPaymentDetail.setPrepaymentAmountToPay(amounttoallocate);
                }
            }
        } else {
            // Skipping distribution still zeroes the prepayment, so a figure left from an earlier
            // distribution does not remain.
            mPaymentDetail.setPrepaymentAmountToPay(0.0d);
        }

        // Configure the payment account email text.
        StringBuilder builder = new StringBuilder(mPaymentDetail.getPaymentAccountType());
        // Runs on every path through this method, skipped or not, and applies only the
        // four-character length rule when masking the number.
        String accountNumber = mPaymentDetail.getPaymentAccountNumber();
        if (accountNumber.length() >= 4) {
            builder.append(" XXXX-");
            builder.append(accountNumber.substring(accountNumber.length() - 4));
        }
        mPaymentDetail.setPaymentAccountEmail(builder.toString());
    }

    /**
     * Determines whether to distribute to the prepayment account. This is the case when prepayment is
     * allowed and the credits and the charges belong to different cash accounts.
     *
     * @return true/false.
     */
    private boolean shouldDistributePaymentAsPrepay() {
        // Returns false when prepayment is not allowed or there are no charges, so the normal
        // charge-by-charge distribution is used.
        if (!mPaymentDetail.isPrepaymentAllowed() || mPaymentDetail.getUnpaidCharges() == null || mPaymentDetail.getUnpaidCharges().size() == 0) {
            return false;
        }

        // Collects the distinct cash account ids of credits and of owed charges separately,
        // trimmed; zero balances and charges with a missing or empty id are ignored.
        HashSet<String> creditCashAccounts = new HashSet<>();
        HashSet<String> debitCashAccounts = new HashSet<>();

        for(UnpaidCharge charge : mPaymentDetail.getUnpaidCharges()) {
            if (charge.getUnpaidAmount() < 0.0) {
                if (charge.getCashAccountId() != null && charge.getCashAccountId().length() > 0) {
                    creditCashAccounts.add(charge.getCashAccountId().trim());
                }

                continue;
            }

            if (charge.getUnpaidAmount() > 0.0) {
                if (charge.getCashAccountId() != null && charge.getCashAccountId().length() > 0) {
                    debitCashAccounts.add(charge.getCashAccountId().trim());
                }
            }
        }

        // When either side has no cash account, nothing needs redirecting, for example a ledger
        // with charges but no credits.
        if (debitCashAccounts.size() == 0 || creditCashAccounts.size() == 0) {
            // nothing to change
            return false;
        }

        // More than one account on either side counts as different accounts; for example, credits
        // on A with charges on A and B returns true.
        if (debitCashAccounts.size() > 1 || creditCashAccounts.size() > 1) {
            // have different accounts involved
            return true;
        }

        // With exactly one account on each side, prepayment is used only when they differ: credits
        // on A with charges on B gives true, and A with A gives false.
        return !debitCashAccounts.iterator().next().trim().equals(creditCashAccounts.iterator().next().trim());
    }

    /**
     * Validates the payment amount.
     *
     * @param paymentAmount The payment amount to validate.
     */
    public boolean isValidPaymentAmount(double paymentAmount) {
        // Sends any error to the current fragment through OnErrorMessage, then returns false so
        // the caller stays on the current step.
        String error = validatePaymentAmount(paymentAmount);
        if (error != null && !error.isEmpty()) {
            // If an error exists, display the message. Otherwise, continue to the next step in the workflow.
            OnErrorMessage(error);
            return false;
        }
        return true;
    }

    /**
     * Validates the payment amount.
     *
     * @param paymentAmount The payment amount to validate.
     */
    @Override
    public String validatePaymentAmount(double paymentAmount) {
        // Returns an empty string when the amount passes. Which rule applies depends on whether
        // prepayment and partial payment are allowed. When both are allowed, only the
        // positive-amount and maximum checks below apply.
        Formatter.getCurrencyFormatter(Common.getCurrencyCode(this));
        // The empty string means valid; every rule that fails assigns its message here, and the
        // maximum check runs only while it is still empty.
        String errorString = "";

        // First, check to make sure the amount to pay is not zero or negative.
        if (paymentAmount == 0 || paymentAmount < 0) {
            // Zero or negative amounts fail before any other rule is checked.
            errorString = getString(R.string.payment_pay_invalid_amount);
        } else if (mPaymentDetail.isPrepaymentAllowed() && !mPaymentDetail.isPartialPaymentAllowed()) {
            // Next, check to make sure if prepayment is available but partial payment is not.
            // The amount to pay must not be less than the account balance. Otherwise, display an error.
            if (paymentAmount < mProfile.getAccountBalance() && !mPaymentDetail.isPayingSelectedCharges()) {
                // Prepayment without partial payment means the amount may not fall below the
                // profile balance, except when the resident is paying selected charges.
                errorString = getString(R.string.payment_pay_invalid_partial_message);
            }
        } else if (!mPaymentDetail.isPrepaymentAllowed() && mPaymentDetail.isPartialPaymentAllowed()) {
            // Next, check to make sure if prepayment is not available but partial payment is.
            // The amount to pay must not be more than the account balance. Otherwise, display an error.
            if (paymentAmount > mProfile.getAccountBalance()) {
                // Partial payment without prepayment means the amount may not exceed the profile
                // balance; paying selected charges does not exempt this rule.
                errorString = getString(R.string.payment_pay_invalid_prepay_message);
            }
        } else if (!mPaymentDetail.isPrepaymentAllowed() && !mPaymentDetail.isPartialPaymentAllowed()) {
            // Else, check to make sure if prepayment and partial payment is not available.
            // The amount to pay must be exactly the account balance. Otherwise, display an error.
            if (paymentAmount != mProfile.getAccountBalance() && !mPaymentDetail.isPayingSelectedCharges()) {
                // With neither allowed, the amount must equal the profile balance exactly, except
                // when paying selected charges.
                errorString = getString(R.string.payment_pay_invalid_full);
            }
        }

        // Finally, check the maximum payment and prepayment amounts to ensure the amount to pay
        // is valid. Skip this check if the maximum values are zero or if a prior error already
        // exists.
        if (errorString.length() == 0 && (mPaymentDetail.getMaxPrepaymentAmount() > 0 || mProfile.getMaxPaymentAmount() > 0)) {
            // A maximum payment of zero or less means no cap and becomes Double.MAX_VALUE.
            double maxpayment = mProfile.getMaxPaymentAmount() > 0 ? mProfile.getMaxPaymentAmount() : Double.MAX_VALUE;
            // Stays unlimited when prepayment is allowed but no maximum prepayment is configured.
            double remainingPrep = Double.MAX_VALUE;

            if (mPaymentDetail.isPrepaymentAllowed()) {
                if (mPaymentDetail.getMaxPrepaymentAmount() > 0) {
                    // The prepayment allowance is the maximum prepayment plus the current
                    // prepayment, plus the balance when it is positive. Example: 200 + 50 + 300 =
                    // 550; with a payment cap of 500 the limit is min(500, 550) = 500, so 520
                    // fails.
                    remainingPrep = mPaymentDetail.getMaxPrepaymentAmount() + mPaymentDetail.getPrepaymentAmount();
                    if (mProfile.getAccountBalance() > 0.0) {
                        remainingPrep += mProfile.getAccountBalance();
                    }
                }
            } else {
                // Without prepayment, the balance itself caps the payment in this check.
                remainingPrep = mProfile.getAccountBalance();
            }

            // The tighter of the two limits applies.
            double maxpaymentremaining = Math.min(maxpayment, remainingPrep);
            if (paymentAmount > maxpaymentremaining) {
                errorString = getString(R.string.payment_pay_invalid_max);
            }
        }

        return errorString;
    }

    //region AccountPaymentCreditCardEditCallback Interface

    @Override
    public void onCreditCardEditCompleted() {
        // After a successful card edit, the edit fragment is popped and the accounts reloaded so
        // the list shows the change; nothing happens if the activity is finishing.
        try {
            if (!isFinishing()) {
                // Remove from the stack and get all payment accounts again.
                getSupportFragmentManager().popBackStack();
                // Reloading clears the current account selection first, and
                // configurePreferredPaymentAccount picks one again when the response arrives.
                getPaymentAccounts();
            }
        } catch (IllegalStateException ise) {
            // popBackStack can throw IllegalStateException once the fragment manager has saved its
            // state; that is printed and the reload is skipped.
            ise.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreditCardEditCancelled() {
        // Cancelling only pops the edit fragment; the account list is not reloaded.
        getSupportFragmentManager().popBackStack();
    }

    //endregion

    //region AccountPaymentBankFinicityCallback Interface

    @Override
    public void onFinicityCompleted() {
        // Mirrors the card edit callback: pop the bank-link fragment and reload the accounts so a
        // newly linked account appears.
        try {
            if (!isFinishing()) {
                // Remove from the stack and get all payment accounts again.
                getSupportFragmentManager().popBackStack();
                getPaymentAccounts();
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onFinicityCanceled() {
        // Cancelling only pops the bank-link fragment.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Proceed to payment step three if validation is completed.
     */
    public void proceedToPaymentStepThree() {
        // The fee request starts only when an account is selected; otherwise a long snackbar asks
        // for one.
        if (mPaymentDetail.getPaymentAccountId() != null && !mPaymentDetail.getPaymentAccountId().isEmpty()) {
            // Display loading dialog and gather our payment fee.
            showProgressDialog(false);
            // The fee task validates the amount before sending and cancels itself with a snackbar
            // message when the amount or account is invalid; its failure path hides this dialog.
            getServiceFee();
        } else {
            // This snackbar uses LENGTH_LONG rather than the indefinite length used for the other
            // errors.
            final Snackbar snackbarNoAccount = Snackbar.make(findViewById(R.id.activity_payment_make_one_time), getString(R.string.payment_account_missing), Snackbar.LENGTH_LONG);
            snackbarNoAccount.setAction(getString(android.R.string.ok), (view) -> {
                snackbarNoAccount.dismiss();
            });
            snackbarNoAccount.show();
        }
    }

    @Override
    public void didSelectBankAccount(BankAccount bankAccount) {
        // The proxy is set before the handler runs, and the preference is saved after it, so the
        // saved id and display text belong to the new account.
        mPaymentAccountProxy = new PaymentAccountProxy(bankAccount);
        onPaymentAccountSelected(bankAccount);
        savePreferredPaymentAccount();
    }

    @Override
    public void didSelectCreditCardAccount(CreditCardAccount creditCardAccount) {
        mPaymentAccountProxy = new PaymentAccountProxy(creditCardAccount);
        onPaymentAccountSelected(creditCardAccount);
        savePreferredPaymentAccount();
    }

    @Override
    public void didSelectDebitCardAccount(CreditCardAccount creditCardAccount) {
        // Debit selections go through the credit card path; onPaymentAccountSelected reads the
        // card's own type, so the debit type is kept.
        didSelectCreditCardAccount(creditCardAccount);
    }

    @Override
    public void didSelectThirdPartyAccount(ThirdPartyPaymentAccount thirdPartyPaymentAccount) {
        mPaymentAccountProxy = new PaymentAccountProxy(thirdPartyPaymentAccount);
        onPaymentAccountSelected(thirdPartyPaymentAccount);
        savePreferredPaymentAccount();
    }

    /**
     * Keeps the account just chosen as the resident's preferred one, which
     * configurePreferredPaymentAccount picks first next time.
     */
    private void savePreferredPaymentAccount() {
        try {
            // Reads the per-user key, loads or creates that user's preference record, then stores
            // the selected id and display text.
            String userPreferenceKey = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).getString(getString(R.string.pref_key_pmuserexresxrefid), "");
            UserPreferenceTable userPreferenceTable = new UserPreferenceTable(this);
            userPreferenceTable.open();
            UserPreference userPreference = userPreferenceTable.getUserPreference(userPreferenceKey);
            if (userPreference == null) {
                userPreference = new UserPreference();
            }
            // The id was stored as a decimal string by the selection handler; a parse failure is
            // caught and logged below, and the preference is not saved.
            userPreference.setPreferredPaymentAccountHmy(Long.parseLong(mPaymentDetail.getPaymentAccountId()));
            // The masked account text written by the distribution step is stored as the preferred
            // account's description.
            userPreference.setPreferredPaymentAccountDescription(mPaymentDetail.getPaymentAccountEmail());
            userPreferenceTable.updateUserPreference(userPreferenceKey, userPreference);
            userPreferenceTable.close();
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * * Determines if the activity has finished all initialization steps.
     */
    private void checkStartActivity() {
        try {
            // Runs the first-load work only once: it needs all four readiness flags, and
            // mHasLoaded blocks later calls.
            if (mIsPaymentAccountsGetTaskCompleted && mIsAccountBalanceGetTaskCompleted && mIsPaymentConfigGetTaskCompleted
                    && mIsSupportedCardTypesTaskCompleted && !mHasLoaded) {
                // The flag is set before anything else so a nested callback cannot show the first
                // fragment twice.
                mHasLoaded = true;
                hideProgressDialog();
                // The displayed balance and service charge start as the PaymentDetail amount and
                // extra fee at the moment loading finishes.
                mAccountBalance = (mPaymentDetail != null) ? mPaymentDetail.getPaymentAmount() : 0.0d;
                mServiceCharge = (mPaymentDetail != null) ? mPaymentDetail.getExtraFeeAmount() : 0.0d;

                // Display the first fragment for the make a one-time payment workflow.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // The first step fragment replaces whatever fills the container and receives the
                // custom title.
                fragmentTransaction.replace(R.id.activity_payment_make_one_time_container,
                        PaymentMakeOneTimeStepOneFrag.newInstance(mCustomTitle));
                fragmentTransaction.commit();

                // A new WalletPay helper is created here, replacing any helper initMasterpass made
                // earlier.
                mWalletPay = new WalletPay(this, this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * * Triggered once the payment fee task has completed.
     *
     * @param isSuccessful The isSuccessful flag.
     */
    public void onGetPaymentFeeComplete(boolean isSuccessful) {
        // After the first load, checkStartActivity does nothing; the balance and service charge
        // are then refreshed from the detail, whose extra fee the fee task has just set.
        checkStartActivity();
        mAccountBalance = (mPaymentDetail != null) ? mPaymentDetail.getPaymentAmount() : 0.0d;
        mServiceCharge = (mPaymentDetail != null) ? mPaymentDetail.getExtraFeeAmount() : 0.0d;
        getCurrentFragmentListener().OnGetPaymentFeeComplete(isSuccessful);
    }

    /**
     * * Triggered once the get payment account task has completed.
     *
     * @param isSuccessful The isSuccessful flag.
     */
    void OnGetPaymentAccountComplete(boolean isSuccessful) {
        // Each completion handler calls checkStartActivity before notifying the fragment. A
        // fragment transaction's commit is asynchronous, so a fragment committed in that call may
        // not yet be found, in which case the no-op listener receives this event.
        checkStartActivity();
        getCurrentFragmentListener().OnGetPaymentAccountComplete(isSuccessful);
    }

    /**
     * * Triggered once the get account balance task has completed.
     *
     * @param isSuccessful The isSuccessful flag.
     */
    void onGetAccountBalanceComplete(boolean isSuccessful) {
        // Reports the balance request's outcome to the current fragment after giving
        // checkStartActivity its chance to start the workflow.
        checkStartActivity();
        getCurrentFragmentListener().OnGetAccountBalanceComplete(isSuccessful);
    }

    /**
     * * Triggered once the get payment config task has completed.
     *
     * @param isSuccessful The isSuccessful flag.
     */
    void OnPaymentConfigComplete(boolean isSuccessful) {
        // The supported card types task reports through this same callback, so fragments get
        // OnPaymentConfigComplete from two sources.
        checkStartActivity();
        getCurrentFragmentListener().OnPaymentConfigComplete(isSuccessful);
    }

    /**
     * * Triggered once the make a one-time payment task has completed.
     *
     * @param isSuccessful The isSuccessful flag.
     */
    void onPaymentComplete(boolean isSuccessful) {
        // Called by the payment, 3DS and third-party post tasks before any confirmation dialog is
        // shown.
        checkStartActivity();
        getCurrentFragmentListener().OnPaymentComplete(isSuccessful);
    }

    /**
     * * Triggered once the payment detail has been updated.
     */
    void OnPaymentDetailUpdate() {
        // Called from updatePaymentDetails after each account change or redistribution.
        checkStartActivity();
        getCurrentFragmentListener().OnPaymentDetailUpdate();
    }

    /**
     * * Passes an error message to the current fragment.
     *
     * @param error The error message.
     */
    void OnErrorMessage(String error) {
        // Forwards without checking; an empty or null message is passed on unchanged.
        getCurrentFragmentListener().OnErrorMessage(error);
    }

    /**
     * * Cancels any existing webservice tasks.
     */
    void OnCancelWebservice() {
        try {
            // Cancels only the loading requests that are still running; fee, payment and 3DS tasks
            // are left alone.
            if (mAccountBalanceGetTask != null && !mAccountBalanceGetTask.isCancelled() && !mIsAccountBalanceGetTaskCompleted) {
                mAccountBalanceGetTask.cancel(true);
            }
            if (mPaymentConfigGetTask != null && !mPaymentConfigGetTask.isCancelled() && !mIsPaymentConfigGetTaskCompleted) {
                mPaymentConfigGetTask.cancel(true);
            }
            if (mPaymentAccountsGetTask != null && !mPaymentAccountsGetTask.isCancelled() && !mIsPaymentAccountsGetTaskCompleted) {
                mPaymentAccountsGetTask.cancel(true);
            }
            if (mSupportedCardTypesTask != null && !mSupportedCardTypesTask.isCancelled() && !mIsSupportedCardTypesTaskCompleted) {
                mSupportedCardTypesTask.cancel(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The fragment is told about the cancellation even if no task was cancelled.
        getCurrentFragmentListener().OnCancelWebservice();
    }

    /**
     * * Return the current fragment listener.
     */
    public Common.PaymentActivityListener getCurrentFragmentListener() {
        // Returns the fragment currently in the container when it implements
        // PaymentActivityListener.
        Common.PaymentActivityListener listener = null;
        // getSupportFragmentManager is checked for null before the container lookup.
        if (getSupportFragmentManager() != null &&
                getSupportFragmentManager().findFragmentById(R.id.activity_payment_make_one_time_container) instanceof Common.PaymentActivityListener) {
            listener = (Common.PaymentActivityListener) getSupportFragmentManager().findFragmentById(R.id.activity_payment_make_one_time_container);
        }
        // Return an empty payment activity listener to avoid null checks.
        // This allows calling all of the PaymentActivityListener methods without a null check.
        if (listener == null) {
            // Without such a fragment, a listener whose methods do nothing is returned, so callers
            // never have to check for null.
            listener = new Common.PaymentActivityListener() {
                @Override
                public void OnErrorMessage(String error) {
                    // Do nothing.
                }

                @Override
                public void OnGetPaymentFeeComplete(boolean isSuccessful) {
                    // Do nothing.
                }

                @Override
                public void OnGetPaymentAccountComplete(boolean isSuccessful) {
                    // Do nothing.
                }

                @Override
                public void OnGetAccountBalanceComplete(boolean isSuccessful) {
                    // Do nothing.
                }

                @Override
                public void OnPaymentConfigComplete(boolean isSuccessful) {
                    // Do nothing.
                }

                @Override
                public void OnPaymentComplete(boolean isSuccessful) {
                    // Do nothing.
                }

                @Override
                public void OnPaymentDetailUpdate() {
                    // Do nothing.
                }

                @Override
                public void OnCancelWebservice() {
                    // Do nothing.
                }
            };
        }
        // Callers use the returned listener right away and keep no reference to it.
        return listener;
    }

    //region Webservice Tasks

    /**
     * * Gets the account balance and the unpaid charges.
     */
    private class AccountBalanceGetTask extends AsyncTask<Void, Void, Void> {

        // Controls the webservice for getting account balance information.
        private final PaymentAccountBalanceGetWs mWebService = new PaymentAccountBalanceGetWs();

        /**
         * Loads the account balance and unpaid charges, the prepayment limits and charge ordering
         * settings, and the reward point data. Failures in the background are recorded on the web
         * service object and end in cancellation, so onCancelled rather than onPostExecute handles
         * them.
         */
        @Override
        protected void onPreExecute() {
            // Clearing the flag makes makeOneTimePayment and checkStartActivity wait for this
            // request.
            mIsAccountBalanceGetTaskCompleted = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a pool thread; the web service object keeps any error code or message for
            // the UI-thread callbacks to read.
            try {
                // Execute the webservice to get the account balance.
                mWebService.getAccountBalance(PaymentMakeOneTimeActivity.this, false, false);
            } catch (RentCafeResidentException rcException) {
                // A resident exception's message becomes the web service error message before the
                // task is cancelled.
                mWebService.setErrorMessage(rcException.getMessage());
                // After cancel, AsyncTask calls onCancelled instead of onPostExecute.
                cancel(true);  // Cancel the task.
            } catch (RentCafeCertificateException rcException) {
                // A certificate failure is recorded as an error code, which onCancelled checks to
                // offer a retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);  // Cancel the task.
            } catch (Exception ex) {
                // Other exceptions are logged and cancel the task with no message, which leads to
                // the generic fatal error in onCancelled.
                Common.logException(ex);
                cancel(true);  // Cancel the task.
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                // A timeout reported by the web service logs the user out and reports failure; no
                // fatal dialog is shown in this case.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Display the unexpected error message.
                    Common.timeoutLogout(PaymentMakeOneTimeActivity.this);

                    // Pass the isSuccessful flag to update the view.
                    onGetAccountBalanceComplete(false);

                } else if (!mWebService.getErrorMessage().isEmpty()) {
                    // Pass the isSuccessful flag to update the view.
                    onGetAccountBalanceComplete(false);

                    // Display the error message in a popup that ends the activity.
                    showFatalErrorMessage();
                } else {
                    // Record the custom narrative.
                    if (mWebService.getCustomNarrative() != null && !mWebService.getCustomNarrative().isEmpty()) {
                        // Only a non-empty narrative is collected.
                        mCustomNarratives.add(mWebService.getCustomNarrative());
                    }

                    // Record the unpaid charges.
                    mPaymentDetail.getUnpaidCharges().clear();
                    // The existing charge list is emptied before the response's charges are set on
                    // the detail.
                    mPaymentDetail.setUnpaidCharges(mWebService.getUnpaidCharges());
                    // Prepayment amount and maximum go into PaymentDetail for
                    // validatePaymentAmount, and the prepayment to pay is zeroed until the next
                    // distribution.
                    mPaymentDetail.setPrepaymentAmount(mWebService.getPrepaymentAmount());
                    // The ordering flags set next (FIFO, newest first, and the two state rules)
                    // decide how the distribution sorts charges.
                    mPaymentDetail.setPrepaymentAmountToPay(0.0d);
                    mPaymentDetail.setMaxPrepaymentAmount(mWebService.getMaxPrepaymentAmount());
                    mPaymentDetail.setFIFOReceipts(mWebService.isFIFOReceipts());
                    mPaymentDetail.setPayNewestCharges(mWebService.isPayNewestCharges());
                    mPaymentDetail.setOregonRents(mWebService.isOregonRents());
                    mPaymentDetail.setMarylandRents(mWebService.isMarylandRents());

                    // Record the reward points information.
                    mPaymentDetail.setRewardPointsExisting(mWebService.getRewardPoints());
                    // Reward point data is copied as received; this class does not read it again.
                    mPaymentDetail.setRewardUserId(mWebService.getRewardUserId());
                    mPaymentDetail.setRewardPointValue(mWebService.getRewardPointValue());
                    mPaymentDetail.setMinRewardPointsToRedeem(mWebService.getMinRewardPointsToRedeem());
                    mPaymentDetail.setRewardAmount(mWebService.getRewardAmount());

                    // Record whether certain payment methods are enabled to be used for reward payment.
                    mPaymentDetail.setPayMethodsEnabledForRewardPayment(mWebService.getPayMethodsEnabledForRewardPayment());

                    // Record the prepayment amount to the resident object.
                    mProfile.setPrepaymentAmount(mWebService.getPrepaymentAmount());
                    // Whichever of the loading tasks finishes last with all flags true runs
                    // updatePaymentDetails, so distribution happens once every input is present.
                    mIsAccountBalanceGetTaskCompleted = true;
                    // When another request is still running, distribution waits for that task's
                    // own completion check.
                    if (mIsPaymentAccountsGetTaskCompleted && mIsPaymentConfigGetTaskCompleted && mIsSupportedCardTypesTaskCompleted) {
                        updatePaymentDetails();
                    }
                    // Pass the isSuccessful flag to update the view.
                    onGetAccountBalanceComplete(true);
                    // The options menu is rebuilt unless the activity is finishing.
                    if (!isFinishing()) {
                        invalidateOptionsMenu();
                    }
                }
            } catch (Exception ex) {
                // An exception while applying the response is logged and ends the workflow through
                // the fatal dialog.
                Common.logException(ex);
                showFatalErrorMessage();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A certificate error shows the invalid-certificate dialog and reports nothing
                // yet, so the flag stays false and the workflow waits. The dialog's callback
                // starts a fresh task.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // The retry creates a new task, because an AsyncTask instance can run only
                    // once.
                    Common.getInvalidCertificateAlertDialog(PaymentMakeOneTimeActivity.this, () -> {
                        mAccountBalanceGetTask = new AccountBalanceGetTask();
                        mAccountBalanceGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // Pass the isSuccessful flag to update the view.
                    onGetAccountBalanceComplete(false);

                    // Display the error message in a popup that ends the activity.
                    showFatalErrorMessage();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * * Gets the payment configuration.
     */
    private class PaymentConfigGetTask extends AsyncTask<Void, Void, Void> {

        // Controls the webservice for getting payment configuration information.
        private final PaymentConfigGetWs mWebService = new PaymentConfigGetWs();

        /**
         * Loads payment options: prepayment and partial payment rules, prepayment account and
         * charge code, roommate count, wallet checkout settings, and whether charge selection is
         * shown.
         */
        @Override
        protected void onPreExecute() {
            // Clearing the flag holds back the first step until the configuration is loaded again.
            mIsPaymentConfigGetTaskCompleted = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Errors in the background follow the same record-then-cancel pattern as the balance
            // task.
            try {
                // Execute the webservice to get the payment configurations.
                mWebService.getPaymentConfig(PaymentMakeOneTimeActivity.this);
            } catch (RentCafeResidentException rcException) {
                mWebService.setErrorMessage(rcException.getMessage());
                cancel(true);  // Cancel the task.
            } catch (RentCafeCertificateException rcException) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);  // Cancel the task.
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);  // Cancel the task.
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                // On timeout the failure is reported before logout. On a service error, only
                // student guarantors see the service's message; other residents get the generic
                // text, because showFatalErrorMessage replaces an empty message.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Pass the isSuccessful flag to update the view.
                    OnPaymentConfigComplete(false);

                    // Display the unexpected error message.
                    Common.timeoutLogout(PaymentMakeOneTimeActivity.this);

                } else if (!mWebService.getErrorMessage().isEmpty()) {
                    // Pass the isSuccessful flag to update the view.
                    OnPaymentConfigComplete(false);

                    // Display the webservice error message only to student guarantors.
                    showFatalErrorMessage((mProfile.isStudentGuarantor() ? mWebService.getErrorMessage() : ""));
                } else {
                    // Record any custom narratives.
                    if (mWebService.getCustomNarratives() != null && !mWebService.getCustomNarratives().isEmpty()) {
                        // All configuration narratives are appended after any already collected.
                        mCustomNarratives.addAll(mWebService.getCustomNarratives());
                    }

                    // Payment options.
                    mPaymentDetail.setPaymentOption(Common.PaymentOption.OneTime);
                    // The prepayment and partial payment flags stored here select which rule
                    // validatePaymentAmount applies.
                    mPaymentDetail.setIsPrepaymentAllowed(mWebService.isPrepayAllowed());
                    mPaymentDetail.setIsPartialPaymentAllowed(mWebService.isPartialPaymentAllowed());
                    mPaymentDetail.setPrepaymentAccountId(mWebService.getPrepayAccountId());
                    mPaymentDetail.setPrepaymentChargeCodeId(mWebService.getPrepayChargeCodeId());
                    mPaymentDetail.setRoommateCount(mWebService.getRoommateCount());
                    mPaymentDetail.setMasterpassEnabled(mWebService.isMasterpassEnabled());
                    mPaymentDetail.setMasterpassCheckoutId(mWebService.getMasterpassCheckoutId());
                    mPaymentDetail.setShouldShowPaymentChargeSelectInApp(mWebService.shouldShowPaymentChargeSelectInApp());

                    // Distribution runs here only when this is the last of the four loading flags
                    // to become true.
                    mIsPaymentConfigGetTaskCompleted = true;
                    if (mIsPaymentAccountsGetTaskCompleted && mIsAccountBalanceGetTaskCompleted && mIsSupportedCardTypesTaskCompleted) {
                        updatePaymentDetails();
                    }
                    // Pass the isSuccessful flag to update the view.
                    OnPaymentConfigComplete(true);
                    if (!isFinishing()) {
                        invalidateOptionsMenu();
                    }

                }
            } catch (Exception ex) {
                // Exceptions while applying the configuration end in the fatal dialog.
                Common.logException(ex);
                showFatalErrorMessage();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Same certificate retry as the balance task, restarting the configuration
                // request.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(PaymentMakeOneTimeActivity.this, () -> {
                        mPaymentConfigGetTask = new PaymentConfigGetTask();
                        mPaymentConfigGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // Pass the isSuccessful flag to update the view.
                    OnPaymentConfigComplete(false);

                    // Display the error message in a popup that ends the activity.
                    showFatalErrorMessage();
                }
            } catch (Throwable ex) {
                // All other cancellations report failure and end in the fatal dialog.
                Common.logException(ex);
            }
        }
    }

    /**
     * * Gets all payment accounts using the resident's profile.
     */
    private class PaymentAccountsGetTask extends AsyncTask<Void, Void, Void> {

        // Controls the webservice for getting payment account information.
        private final PaymentAccountsGetWs mWebService = new PaymentAccountsGetWs();

        /**
         * Loads the saved payment accounts and the WIPS and maintenance settings, adds an entry
         * for each third-party provider the profile enables, then chooses the preferred or first
         * available account.
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, so a refresh after an edit starts from
            // empty lists and no selected account.
            mIsPaymentAccountsGetTaskCompleted = false;

            // Reset the list of payment accounts since only the last set of accounts need to be used.
            initPaymentAccountMap();

            // Reset the payment detail account attributes.
            if (mPaymentDetail != null) {
                // Account id, display text, number and type label are blanked so no stale
                // selection survives the reload.
                mPaymentDetail.setPaymentAccountId("");

                mPaymentDetail.setPaymentAccountEmail("");
                mPaymentDetail.setPaymentAccountNumber("");
                mPaymentDetail.setPaymentAccountType("");

                // The description is cleared through the BankAccount overload.
                mPaymentDetail.setPaymentAccountDescription((BankAccount) null);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Errors in the background follow the same record-then-cancel pattern as the other
            // loading tasks.
            try {
                // Execute the webservice to retrieve the list of payment accounts.
                mWebService.getPaymentAccounts(PaymentMakeOneTimeActivity.this);
            } catch (RentCafeResidentException rcException) {
                mWebService.setErrorMessage(rcException.getMessage());
                cancel(true);  // Cancel the task.
            } catch (RentCafeCertificateException rcException) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);  // Cancel the task.
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);  // Cancel the task.
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                // On timeout the user is logged out before the failure is reported; on a service
                // error the fatal dialog is shown first.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Display the unexpected error message.
                    Common.timeoutLogout(PaymentMakeOneTimeActivity.this);

                    // Pass the isSuccessful flag to update the view.
                    OnGetPaymentAccountComplete(false);

                } else if (!mWebService.getErrorMessage().isEmpty()) {
                    // Display the error message in a popup that ends the activity.
                    showFatalErrorMessage();

                    // Pass the isSuccessful flag to update the view.
                    OnGetPaymentAccountComplete(false);

                } else {
                    // Record the WIPS and maintenance information.
                    mWIPSNumber = mWebService.getWIPSNumber();
                    // The WIPS values are kept on the activity for their getters, and the
                    // maintenance flags and messages are copied onto the profile.
                    mWIPSProvider = mWebService.getWIPSProvider();
                    mWIPSUrl = mWebService.getWIPSUrl();
                    // These calls update the profile object passed in at launch, or the empty one
                    // created in onCreate.
                    mProfile.setVPUnderMaintenance(mWebService.isVPUnderMaintenance());
                    mProfile.setVPMaintenanceMessage(mWebService.getVPMaintenanceMessage());
                    mProfile.setPaymentUnderMaintenance(mWebService.isPaymentUnderMaintenance());
                    mProfile.setCardPaymentUnderMaintenance(mWebService.isCardPaymentUnderMaintenance());
                    mProfile.setPaymentMaintenanceMessage(mWebService.getPaymentMaintenanceMessage());
                    mProfile.setCardPaymentMaintenanceMessage(mWebService.getCardPaymentMaintenanceMessage());

                    // Record the payment accounts.
                    if (mWebService.getBankAccounts() != null && !mWebService.getBankAccounts().isEmpty()) {
                        // Each list from the response is added only when it is non-empty, into the
                        // lists initPaymentAccountMap created in onPreExecute.
                        mPaymentAccounts.get(Common.PaymentType.ACH).addAll(mWebService.getBankAccounts());
                    }
                    if (mWebService.getCreditCardAccounts() != null && !mWebService.getCreditCardAccounts().isEmpty()) {
                        mPaymentAccounts.get(Common.PaymentType.CreditCard).addAll(mWebService.getCreditCardAccounts());
                    }
                    if (mWebService.getDebitCardAccounts() != null && !mWebService.getDebitCardAccounts().isEmpty()) {
                        mPaymentAccounts.get(Common.PaymentType.DebitCard).addAll(mWebService.getDebitCardAccounts());
                    }
                    // Third-party entries are built locally, one per provider the profile enables,
                    // in this fixed order; the fallback selection takes the first of them when no
                    // other kind is available.
                    if (mProfile.isWorldPayPaymentEnabled()) {
                        // Each entry is built from the context and a provider type only; no server
                        // account id comes with it.
                        mPaymentAccounts.get(Common.PaymentType.ThirdParty).add(new ThirdPartyPaymentAccount(PaymentMakeOneTimeActivity.this, Common.PaymentThirdPartyType.WorldPay));
                    }
                    if (mProfile.isPayPalPaymentEnabled()) {
                        mPaymentAccounts.get(Common.PaymentType.ThirdParty).add(new ThirdPartyPaymentAccount(PaymentMakeOneTimeActivity.this, Common.PaymentThirdPartyType.PayPal));
                    }
                    if (mProfile.isSagePayPaymentEnabled()) {
                        mPaymentAccounts.get(Common.PaymentType.ThirdParty).add(new ThirdPartyPaymentAccount(PaymentMakeOneTimeActivity.this, Common.PaymentThirdPartyType.SagePay));
                    }
                    if (mProfile.isCCAvenuePaymentEnabled()) {
                        mPaymentAccounts.get(Common.PaymentType.ThirdParty).add(new ThirdPartyPaymentAccount(PaymentMakeOneTimeActivity.this, Common.PaymentThirdPartyType.CCAvenue));
                    }
                    if (mProfile.isEMSPayPaymentEnabled()) {
                        mPaymentAccounts.get(Common.PaymentType.ThirdParty).add(new ThirdPartyPaymentAccount(PaymentMakeOneTimeActivity.this, Common.PaymentThirdPartyType.Ideal));
                    }
                    if (mProfile.isUAEPGSPaymentEnabled()) {
                        mPaymentAccounts.get(Common.PaymentType.ThirdParty).add(new ThirdPartyPaymentAccount(PaymentMakeOneTimeActivity.this, Common.PaymentThirdPartyType.UAEPGS));
                    }
                    if (mProfile.isMPGSPaymentEnabled()) {
                        mPaymentAccounts.get(Common.PaymentType.ThirdParty).add(new ThirdPartyPaymentAccount(PaymentMakeOneTimeActivity.this, Common.PaymentThirdPartyType.MPGS));
                    }

                    // Configure the payment detail with the preferred payment account if it exists and can be used.
                    configurePreferredPaymentAccount();

                    // The preferred account is chosen before this flag is set, so distribution
                    // runs with an account already in place.
                    mIsPaymentAccountsGetTaskCompleted = true;
                    // This flag is true at this point, so the check waits only on the other three.
                    if (mIsPaymentAccountsGetTaskCompleted && mIsAccountBalanceGetTaskCompleted && mIsPaymentConfigGetTaskCompleted && mIsSupportedCardTypesTaskCompleted) {
                        updatePaymentDetails();
                    }
                    // The accounts response narrative becomes the step two text before the
                    // fragment is notified.
                    mStepTwoNarrativeText = Formatter.formatCustomNarrative(mWebService.getCustomNarrative());
                    // The fragment learns of success after the account map and selection are
                    // complete.
                    OnGetPaymentAccountComplete(true);
                }
            } catch (Exception ex) {
                // Exceptions while applying the accounts end the workflow through the fatal
                // dialog.
                Common.logException(ex);
                showFatalErrorMessage();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Same certificate retry as the other loading tasks, restarting the accounts
                // request.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(PaymentMakeOneTimeActivity.this, () -> {
                        mPaymentAccountsGetTask = new PaymentAccountsGetTask();
                        mPaymentAccountsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // Pass the isSuccessful flag to update the view.
                    OnGetPaymentAccountComplete(false);

                    // Display the error message in a popup that ends the activity.
                    showFatalErrorMessage();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * * Retrieves the supported card types for the resident
     */
    private class SupportedCardTypesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Loads which card networks are accepted for credit and debit. A failure does not block
         * the workflow: onFailed marks every network unsupported but still sets the readiness
         * flag.
         */
        private final PaymentSupportedCardTypesGetWs mWebService = new PaymentSupportedCardTypesGetWs();

        /**
         * When this task runs, clearing its flag holds back checkStartActivity until it completes
         * or fails.
         */
        @Override
        protected void onPreExecute() {
            // Reset on the UI thread before the request starts.
            mIsSupportedCardTypesTaskCompleted = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Execute the webservice to get the supported card types.
                mWebService.getSupportedCardTypes(PaymentMakeOneTimeActivity.this);
            } catch (RentCafeResidentException rcException) {
                mWebService.setErrorMessage(rcException.getMessage());
                cancel(true);  // Cancel the task.
            } catch (RentCafeCertificateException rcException) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);  // Cancel the task.
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);  // Cancel the task.
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                // A timeout is reported through the configuration callback, the same one used for
                // success.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Pass the isSuccessful flag to update the view.
                    OnPaymentConfigComplete(false);

                    // Display the unexpected error message.
                    Common.timeoutLogout(PaymentMakeOneTimeActivity.this);

                } else if (!mWebService.getErrorMessage().isEmpty()) {
                    // A service error is not fatal; onFailed treats every network as unsupported.
                    onFailed();
                } else {
                    // Payment options.
                    mPaymentDetail.setIsVisaCreditSupported(mWebService.isVisaCreditSupported());
                    // Each credit and debit network flag is copied into PaymentDetail for the card
                    // fragments to read.
                    mPaymentDetail.setIsVisaDebitSupported(mWebService.isVisaDebitSupported());
                    mPaymentDetail.setIsMasterCardCreditSupported(mWebService.isMasterCardCreditSupported());
                    mPaymentDetail.setIsMasterCardDebitSupported(mWebService.isMasterCardDebitSupported());
                    mPaymentDetail.setIsAmexCreditSupported(mWebService.isAmexCreditSupported());
                    mPaymentDetail.setIsAmexDebitSupported(mWebService.isAmexDebitSupported());
                    mPaymentDetail.setIsDiscoverCreditSupported(mWebService.isDiscoverCreditSupported());
                    mPaymentDetail.setIsDiscoverDebitSupported(mWebService.isDiscoverDebitSupported());
                    mPaymentDetail.setIsDinerCreditSupported(mWebService.isDinerCreditSupported());
                    mPaymentDetail.setIsDinerDebitSupported(mWebService.isDinerDebitSupported());
                    mPaymentDetail.setIsJcbCreditSupported(mWebService.isJcbCreditSupported());
                    mPaymentDetail.setIsJcbDebitSupported(mWebService.isJcbDebitSupported());
                    mPaymentDetail.setIsUnionPayCreditSupported(mWebService.isUnionPayCreditSupported());
                    mPaymentDetail.setIsUnionPayDebitSupported(mWebService.isUnionPayDebitSupported());

                    // Setting the flag lets the last-finisher check run distribution.
                    mIsSupportedCardTypesTaskCompleted = true;
                    if (mIsPaymentAccountsGetTaskCompleted && mIsAccountBalanceGetTaskCompleted && mIsPaymentConfigGetTaskCompleted && mIsSupportedCardTypesTaskCompleted) {
                        updatePaymentDetails();
                    }
                    // Reported to fragments as a configuration completion.
                    OnPaymentConfigComplete(true);
                    if (!isFinishing()) {
                        invalidateOptionsMenu();
                    }
                }
            } catch (Exception ex) {
                // Exceptions also fall back to onFailed rather than the fatal dialog.
                Common.logException(ex);
                onFailed();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A certificate error offers a retry with a fresh task; every other cancellation
                // goes through onFailed.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(PaymentMakeOneTimeActivity.this, () -> {
                        mSupportedCardTypesTask = new SupportedCardTypesTask();
                        mSupportedCardTypesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // onFailed still reports success to the fragment, so the workflow continues
                    // with no card network supported.
                    onFailed();
                }
            } catch (Throwable ex) {
                Common.logException(ex);
                onFailed();
            }
        }

        /**
         * The failure path for all three callbacks: it turns every network flag off, then
         * completes exactly as a successful response would.
         */
        private void onFailed() {
            // Payment options.
            // Set all to false.
            mPaymentDetail.setIsVisaCreditSupported(false);
            // Every network is off for both credit and debit.
            mPaymentDetail.setIsVisaDebitSupported(false);
            mPaymentDetail.setIsMasterCardCreditSupported(false);
            mPaymentDetail.setIsMasterCardDebitSupported(false);
            mPaymentDetail.setIsAmexCreditSupported(false);
            mPaymentDetail.setIsAmexDebitSupported(false);
            mPaymentDetail.setIsDiscoverCreditSupported(false);
            mPaymentDetail.setIsDiscoverDebitSupported(false);
            mPaymentDetail.setIsDinerCreditSupported(false);
            mPaymentDetail.setIsDinerDebitSupported(false);
            mPaymentDetail.setIsJcbCreditSupported(false);
            mPaymentDetail.setIsJcbDebitSupported(false);
            mPaymentDetail.setIsUnionPayCreditSupported(false);
            mPaymentDetail.setIsUnionPayDebitSupported(false);

            // Marking the task complete even on failure keeps the first step from waiting forever.
            mIsSupportedCardTypesTaskCompleted = true;
            if (mIsPaymentAccountsGetTaskCompleted && mIsAccountBalanceGetTaskCompleted && mIsPaymentConfigGetTaskCompleted && mIsSupportedCardTypesTaskCompleted) {
                updatePaymentDetails();
            }
            // Reports success, as the normal path does, so fragments refresh their card options.
            OnPaymentConfigComplete(true);
            if (!isFinishing()) {
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * * Makes the one-time payment.
     */
    private class PaymentMakeOneTimeTask extends AsyncTask<Void, Void, Void> {

        // Controls the webservice for making a one-time payment.
        private final PaymentMakeOneTimeWs mWebService = new PaymentMakeOneTimeWs();

        /**
         * Submits the one-time payment. A third-party result opens the provider page in the web
         * view, whose redirect is later posted by PaymentResponseThirdPartyPostTask; other results
         * show the confirmation window. This task has no onPreExecute, so no progress dialog is
         * shown here.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // The current PaymentDetail is handed to the web service on the background thread just
            // before the request.
            try {
                // Set the payment details.
                mWebService.setPaymentDetail(mPaymentDetail);

                // Process the payment.
                mWebService.makeOneTimePayment(PaymentMakeOneTimeActivity.this);
            } catch (RentCafeResidentException rcException) {
                // Errors follow the record-then-cancel pattern, and onCancelled shows the failure
                // dialog.
                mWebService.setErrorMessage(rcException.getMessage());
                cancel(true);  // Cancel the task.
            } catch (RentCafeCertificateException rcException) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);  // Cancel the task.
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);  // Cancel the task.
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                // A timeout logs the user out and reports failure to the fragment.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Display the unexpected error message.
                    Common.timeoutLogout(PaymentMakeOneTimeActivity.this);
                    // Reported after logout starts; no dialog is shown for a timeout.
                    onPaymentComplete(false);

                } else if (!mWebService.getErrorMessage().isEmpty()) {
                    // Display the payment confirmation dialog with an error message.
                    showConfirmationWindow(false, Formatter.formatCustomNarrative(mWebService.getErrorMessage()));

                } else {
                    // Third-party payments store the receipt id and soft descriptor now. The final
                    // result comes from the provider page loaded below.
                    if (mPaymentDetail.getPaymentType() == Common.PaymentType.ThirdParty) {
                        // The receipt id from this response is kept and sent with the third-party
                        // response post.
                        mPaymentDetail.setReceiptId(mWebService.getPaymentReceiptId());
                        mPaymentDetail.setSoftDescriptor(mWebService.getSoftDescriptor());

                        // The payment web view shows the provider's page; nothing happens if the
                        // layout has no such view.
                        final WebView webView = findViewById(R.id.web_activity_payment_make_one_time_payment);
                        if (webView != null) {
                            // The view is made visible before its cookie and script settings are
                            // changed.
                            webView.setVisibility(View.VISIBLE);
                            // Cookies and third-party cookies are accepted for the provider page.
                            CookieManager.getInstance().setAcceptCookie(true);
                            CookieManager cookieManager = CookieManager.getInstance();
                            if (cookieManager != null) {
                                cookieManager.setAcceptThirdPartyCookies(webView, true);
                            }
                            // JavaScript, script-opened windows, multiple windows and DOM storage
                            // are enabled for the provider page.
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                            webView.getSettings().setSupportMultipleWindows(true);
                            webView.getSettings().setDomStorageEnabled(true);
                            // File access and file-URL access are turned off for the provider
                            // page.
                            webView.getSettings().setAllowFileAccess(false);
                            webView.getSettings().setAllowFileAccessFromFileURLs(false);
                            // A bare WebChromeClient is installed alongside the WebViewClient
                            // below.
                            webView.setWebChromeClient(new WebChromeClient() {
                            });
                            // The WebViewClient watches redirects for the provider results and for
                            // the two response pages handled in onPageFinished.
                            webView.setWebViewClient(new WebViewClient() {
                                // The deprecated String overload is used, so the URL arrives as
                                // plain text.
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Every requested URL is first loaded into this same view,
                                    // before it is checked for a provider result.
                                    view.loadUrl(url);
                                    // Stays null for URLs that match none of the four provider
                                    // markers, and then nothing is posted.
                                    PaymentResponseThirdParty paymentResponse = null;

                                    // Four case-insensitive substrings mark provider result
                                    // redirects; only those URLs are parsed for result parameters.
                                    if (url.toLowerCase().contains("paypalstatus")
                                            || url.toLowerCase().contains("worldpaynotification")
                                            || url.toLowerCase().contains("sagepaystatus")
                                            || url.toLowerCase().contains("mpgsresquesthandler")) {
                                        // Uri.getQueryParameter returns null for a parameter the
                                        // URL lacks, and that null goes into the response as it
                                        // is.
                                        Uri urlParts = Uri.parse(url);

                                        // Each provider names its result parameters differently.
                                        // For example, a first-branch URL with query
                                        // cm=7&tx=T1&st=S gives log id 7, transaction T1, status S
                                        // and the fixed cart id "0".
                                        if (url.toLowerCase().contains("paypalstatus")) {
                                            paymentResponse = new PaymentResponseThirdParty();
                                            paymentResponse.setLogId(urlParts.getQueryParameter("cm"));
                                            paymentResponse.setProvider("PAYPAL");
                                            paymentResponse.setTransId(urlParts.getQueryParameter("tx"));
                                            paymentResponse.setTranStatus(
                                                            urlParts.getQueryParameter("st"));
                                            // This provider sends no cart id, so "0" is used.
                                            paymentResponse.setCartId("0");
                                        } else if (url.toLowerCase().contains("worldpaynotification")) {
                                            // This branch also copies the fee and total amounts
                                            // from the query.
                                            paymentResponse = new PaymentResponseThirdParty();
                                            paymentResponse.setLogId(urlParts.getQueryParameter("logId"));
                                            paymentResponse.setProvider("WORLDPAY");
                                            paymentResponse.setTransId(urlParts.getQueryParameter("transId"));
                                            paymentResponse.setTranStatus(
                                                            urlParts.getQueryParameter("transStatus"));
                                            paymentResponse.setCartId(urlParts.getQueryParameter("cartId"));
                                            // The fee and total are copied only in this branch;
                                            // the other responses leave them unset.
                                            paymentResponse.setFeeAmt(urlParts.getQueryParameter("feeamt"));
                                            paymentResponse.setTotAmt(urlParts.getQueryParameter("totamt"));
                                        } else if (url.toLowerCase().contains("sagepaystatus")) {
                                            // Same fields as the branch above, without fee or
                                            // total.
                                            paymentResponse = new PaymentResponseThirdParty();
                                            paymentResponse.setLogId(urlParts.getQueryParameter("logId"));
                                            paymentResponse.setProvider("SAGEPAY");
                                            paymentResponse.setTransId(urlParts.getQueryParameter("transId"));
                                            paymentResponse.setTranStatus(urlParts.getQueryParameter("transStatus"));
                                            paymentResponse.setCartId(urlParts.getQueryParameter("cartId"));
                                        } else if (url.toLowerCase().contains("mpgsresquesthandler")) {
                                            // For this provider the result indicator becomes the
                                            // log id and the session version becomes the
                                            // transaction id; status and cart id are left unset.
                                            paymentResponse = new PaymentResponseThirdParty();
                                            // The provider label is a fixed string, as in the
                                            // other branches.
                                            paymentResponse.setLogId(urlParts.getQueryParameter("resultIndicator"));
                                            paymentResponse.setProvider("MPGS");
                                            // The provider label and the result indicator are all
                                            // that identify this payment in the post.
                                            paymentResponse.setTransId(urlParts.getQueryParameter("sessionversion"));
                                        }

                                        // A response still being posted is cancelled, so only the
                                        // latest result reaches the server.
                                        if (paymentResponse != null) {
                                            // The post task shows its own non-cancelable progress
                                            // dialog while it runs.
                                            if (mPaymentResponseThirdPartyPostTask != null) {
                                                mPaymentResponseThirdPartyPostTask.cancel(true);
                                            }
                                            mPaymentResponseThirdPartyPostTask = new PaymentResponseThirdPartyPostTask(paymentResponse);
                                            mPaymentResponseThirdPartyPostTask.execute();
                                        }

                                        // The view is hidden once a result is recognized,
                                        // uncovering the step fragment under it.
                                        webView.setVisibility(View.GONE);
                                        // Returns false for a recognized result and true for any
                                        // other URL; in both cases this view was already told to
                                        // load it above.
                                        return false;
                                    }
                                    // The return value for every URL that is not a recognized
                                    // result.
                                    return true;
                                }

                                // Handles the two response pages that are reached by page loads
                                // rather than redirects.
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    // On the response handler page, a javascript: URL calls the
                                    // page's own processResponse function with the hidden field's
                                    // value, and the view is then hidden.
                                    if (url != null && !url.isEmpty() && url.toLowerCase().contains("ccavresponsehandler")) {
                                        // Pass the response message to the page's JavaScript handler.
                                        view.loadUrl("javascript:window.ccavpaymentResponse.processResponse(document.getElementById('MobileCCAvResponseHandlerResponseMessage').value);");

                                        // The view is hidden after the script call is issued.
                                        webView.setVisibility(View.GONE);
                                    } else if (url != null && !url.isEmpty() && url.toLowerCase().contains("idealmobilepostpaymentresponse.aspx")) {
                                        // On the post-payment response page, the back button stops
                                        // working; finish later reads this page's URL to report
                                        // success.
                                        mHideBackButton = true;
                                        invalidateOptionsMenu();
                                    }
                                }

                                private void extractResponseFromPage(WebView webView) {
                                    webView.evaluateJavascript(
                                            "(function() {" +
                                                    "   var element = document.getElementById('MobileCCAvResponseHandlerResponseMessage');" +
                                                    "   if (element && element.value) {" +
                                                    "     return element.value;" +
                                                    "   }" +
                                                    "   return null; " +
                                                    "})();",
                                            value -> {
                                                if (value != null && !value.equals("null") && !value.isEmpty()) {
                                                    // Remove surrounding quotes and unescape if necessary.
                                                    String processedValue = value;
                                                    if (processedValue.startsWith("\"") && processedValue.endsWith("\"")) {
                                                        processedValue = processedValue.substring(1, processedValue.length() - 1);
                                                    }
                                                    processedValue = processedValue.replace("\\\"", "\"")
                                                            .replace("\\n", "\n")
                                                            .replace("\\r", "\r")
                                                            .replace("\\t", "\t")
                                                            .replace("\\\\", "\\");

                                                    PaymentResponseThirdParty paymentResponse = new PaymentResponseThirdParty();
                                                    paymentResponse.setLogId("");
                                                    paymentResponse.setProvider("CCAVENUE");
                                                    paymentResponse.setTransId("");
                                                    paymentResponse.setTranStatus(processedValue);
                                                    paymentResponse.setCartId("");

                                                    runOnUiThread(() -> {
                                                        if (mPaymentResponseThirdPartyPostTask != null) {
                                                            mPaymentResponseThirdPartyPostTask.cancel(true);
                                                        }
                                                        mPaymentResponseThirdPartyPostTask = new PaymentResponseThirdPartyPostTask(paymentResponse);
                                                        mPaymentResponseThirdPartyPostTask.execute();
                                                    });
                                                }
                                            });
                                }
                            });
                            // The stored response is URL-decoded into HTML, then base64-encoded so
                            // loadData takes it without percent-escaping.
                            webView.loadData(Base64.encodeToString(URLDecoder.decode(mWebService.getThirdPartyPaymentResponse()).getBytes(), Base64.DEFAULT), "text/html; charset=UTF-8", "base64");
                        }
                    } else {
                        // For direct payments, the receipt fields, in-progress state, autopay
                        // state, agent details and due day are copied for the confirmation window.
                        mPaymentDetail.setReceiptId(mWebService.getPaymentReceiptId());
                        mPaymentDetail.setSoftDescriptor(mWebService.getSoftDescriptor());
                        mPaymentDetail.setConfirmationCustomNarrative(mWebService.getCustomNarrative());

                        // The in-progress flag makes showConfirmationWindow use its in-progress
                        // branch.
                        mPaymentDetail.setInProgress(mWebService.isInProgress());
                        mPaymentDetail.setHasAutopaySetup(mWebService.hasAutopaySetup());
                        mPaymentDetail.setIsUsingPaymentAgent(mWebService.isUsingPaymentAgent());
                        mPaymentDetail.setReferenceId(mWebService.getReferenceId());
                        // The due day feeds the calendar reminder date built in
                        // showConfirmationWindow.
                        mPaymentDetail.setRentDueDay(mWebService.getRentDueDay());

                        // A positive total replaces the amount and zeroes the fee, because the
                        // window shows amount plus fee. For example, a total of 102.50 displays as
                        // 102.50 instead of 102.50 plus a 2.50 fee.
                        if (mWebService.getTotalPaymentAmount() > 0) {
                            // Left unchanged when the response reports no positive total.
                            mPaymentDetail.setPaymentAmount(mWebService.getTotalPaymentAmount());
                            mPaymentDetail.setExtraFeeAmount(0.0);
                        }

                        // Builds the confirmation message: an optional agent email line, then the
                        // soft descriptor, then the response narrative.
                        StringBuilder builder = new StringBuilder();
                        // The agent email line needs both the agent flag and a reference id.
                        if (mPaymentDetail.isUsingPaymentAgent() && mPaymentDetail.getReferenceId() != null && !mPaymentDetail.getReferenceId().isEmpty()) {
                            // The username saved in shared preferences is put into the agent email
                            // text.
                            final SharedPreferences pref = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                            String username = pref.getString(getString(R.string.pref_key_username), "");
                            builder.append(Formatter.formatCustomNarrative(getString(R.string.payment_pay_payment_agent_email, username)));
                        }
                        // formatCustomNarrative is applied to each part before it is appended.
                        builder.append(Formatter.formatCustomNarrative(mWebService.getSoftDescriptor())).append(Formatter.formatCustomNarrative(mWebService.getCustomNarrative()));
                        // The fragment is told of success before the dialog opens.
                        onPaymentComplete(true);
                        // The confirmation window sets the activity result when it is dismissed.
                        showConfirmationWindow(true, builder.toString());

                        // Analytics are logged only when the task was not cancelled and the
                        // activity is not finishing.
                        if (!isCancelled() && !isFinishing()) {
                            // Track the event if payment is successfully completed.
                            Common.logAnalyticCustom(PaymentMakeOneTimeActivity.this, Common.AnalyticsEvent.PaymentOneTimeMade.name());
                        }
                    }
                }
            } catch (Exception ex) {
                // An exception while handling the response is logged and shown as a generic
                // failure; a second exception there is logged too.
                Common.logException(ex);
                // The nested try makes sure a failure while reporting is also only logged.
                try {
                    onPaymentFailed(getString(R.string.err_msg_general_try_again));
                } catch (Exception ex2) {
                    Common.logException(ex2);
                }
            }
        }

        /**
         * Reached after a background error or an external cancel.
         */
        @Override
        protected void onCancelled() {
            // The service's message is shown when one exists, otherwise the generic try-again
            // text.
            try {
                // Only a non-null, non-empty message is used.
                if (mWebService.getErrorMessage() != null && !mWebService.getErrorMessage().isEmpty()) {
                    // Display the payment failed message with the supplied error message.
                    onPaymentFailed(mWebService.getErrorMessage());
                } else {
                    // Display the payment failed message with the generic error message.
                    onPaymentFailed(getString(R.string.err_msg_general_try_again));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Calls the parent activity's method to handle a failed payment and display the alert
         * dialog.
         *
         * @param error the error message to display.
         */
        private void onPaymentFailed(String error) {
            // Reports failure to the fragment, then opens an information dialog that does not
            // finish the activity, so the user can try again.
            try {
                // The fragment hears about the failure first.
                onPaymentComplete(false);
                // The dialog is skipped while the activity is finishing.
                if (!isFinishing()) {
                    Common.createInformationDialog(PaymentMakeOneTimeActivity.this, "", error);
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

    }

    /**
     * * Posts the third party payment response to the webserver.
     */
    private class PaymentResponseThirdPartyPostTask extends AsyncTask<Void, Void, Void> {

        // The progress dialog to display.
        private ProgressDialog mDialog;

        // Controls the webservice for forwarding the payment response to the webserver.
        private final PaymentResponseThirdPartyPostWs mWebService = new PaymentResponseThirdPartyPostWs();

        // The third party payment response to be submitted to the webserver.
        private final PaymentResponseThirdParty mPaymentResponse;

        /**
         * Posts one third-party result, built from the redirect URL or the response page, back to
         * the server with the current payment detail.
         */
        PaymentResponseThirdPartyPostTask(final PaymentResponseThirdParty paymentResponse) {
            // The response object is fixed at construction; a new result needs a new task.
            mPaymentResponse = paymentResponse;
        }

        /**
         * Shows a non-cancelable progress dialog owned by this task, separate from the activity's
         * loading dialog.
         */
        @Override
        protected void onPreExecute() {
            // Dismiss the previous progress dialog, if it exists.
            if (mDialog != null && mDialog.isShowing()) {
                // Dismisses a dialog this task is still showing.
                mDialog.dismiss();
            }

            // Instantiate the new progress dialog.
            mDialog = new ProgressDialog(PaymentMakeOneTimeActivity.this, R.style.RedesignBaseTheme_AlertDialog);
            // Uses the app's alert dialog style and the loading text.
            mDialog.setMessage(PaymentMakeOneTimeActivity.this.getString(R.string.loading));
            // Not cancelable, so the user cannot leave the screen while the response is being
            // posted.
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The payment detail and the provider response are both handed to the web service
            // before the post.
            try {
                // Execute the webservice to post the third party payment status.
                mWebService.setPaymentDetail(mPaymentDetail);
                mWebService.setThirdPartyPaymentResponse(mPaymentResponse);
                mWebService.setThirdPartyResponse(PaymentMakeOneTimeActivity.this);
            } catch (RentCafeResidentException rcException) {
                // A resident exception cancels without storing a message, so onCancelled shows the
                // generic text.
                cancel(true);  // Cancel the task.
            } catch (RentCafeCertificateException rcException) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);  // Cancel the task.
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);  // Cancel the task.
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            // The dialog is dismissed unless the activity is finishing.
            try {
                // Dismiss the progress dialog and display the appropriate alert.
                if (!isFinishing()) {
                    // mDialog was created in onPreExecute, so it is not null here.
                    mDialog.dismiss();
                }

                // A timeout logs the user out without a confirmation.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Display the unexpected error message.
                    Common.timeoutLogout(PaymentMakeOneTimeActivity.this);

                } else if (!mWebService.getErrorMessage().isEmpty()) {
                    // Display the error message received from the webservice response.
                    onPaymentFailed(mWebService.getErrorMessage());

                } else {
                    // The server's receipt id, soft descriptor and narrative replace the values
                    // stored when the payment task finished.
                    mPaymentDetail.setReceiptId(mWebService.getReceiptId());
                    mPaymentDetail.setSoftDescriptor(mWebService.getSoftDescriptor());
                    mPaymentDetail.setConfirmationCustomNarrative(mWebService.getCustomNarrative());
                    // onPostExecute only runs for tasks that were not cancelled, so the success
                    // branch is the one taken here.
                    if (!isCancelled()) {
                        onPaymentComplete(true);
                        showConfirmationWindow(true, Formatter.formatCustomNarrative(mWebService.getSoftDescriptor()) +
                                Formatter.formatCustomNarrative(mWebService.getCustomNarrative()));
                    } else {
                        onPaymentComplete(false);
                        showConfirmationWindow(false, mWebService.getErrorMessage());
                    }
                    // Analytics are logged for a completed one-time payment.
                    if (!isCancelled()) {
                        Common.logAnalyticCustom(PaymentMakeOneTimeActivity.this, Common.AnalyticsEvent.PaymentOneTimeMade.name());
                    }
                }
            } catch (Exception ex) {
                // Exceptions while applying the result end in the fatal dialog, which finishes the
                // activity.
                Common.logException(ex);
                showFatalErrorMessage();
            }
        }

        /**
         * Reached after a background error or when a newer result cancelled this post.
         */
        @Override
        protected void onCancelled() {
            try {
                // Dismiss the progress dialog and display the error alert.
                if (!isFinishing() && mDialog != null && mDialog.isShowing()) {
                    // The dialog is dismissed only if it exists and is showing, since cancellation
                    // can come before onPreExecute finished.
                    mDialog.dismiss();
                }

                // The service's message is shown when one exists, otherwise the generic text.
                if (mWebService.getErrorMessage() != null && !mWebService.getErrorMessage().isEmpty()) {
                    // Display the payment failed message with the supplied error message.
                    onPaymentFailed(mWebService.getErrorMessage());
                } else {
                    // Display the payment failed message with the generic error message.
                    onPaymentFailed(getString(R.string.err_msg_general_try_again));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Displays the alert dialog for a failed payment.
         *
         * @param error the error message to display.
         */
        private void onPaymentFailed(String error) {
            // Unlike the payment task's handler, this does not report completion to the fragment;
            // it only shows an information dialog.
            try {
                if (!isFinishing()) {
                    Common.createInformationDialog(PaymentMakeOneTimeActivity.this, "", error);
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * * Gets the payment fee for one-time payments.
     */
    private class PaymentFeeGetTask extends AsyncTask<Void, Void, Void> {

        // Controls the webservice for the payment fee.
        private final PaymentFeeGetWs mWebService = new PaymentFeeGetWs();

        /**
         * Checks the amount and account on the UI thread before any request. When a check fails it
         * shows a snackbar and cancels, so onCancelled runs instead of onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            // One indefinite snackbar is prepared with an OK action, and each failing check sets
            // its text before showing it.
            final Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_payment_make_one_time), "", Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(getString(android.R.string.ok), (view) -> {
                snackbar.dismiss();
            });

            // Check to ensure the payment amount is valid.
            String paymentamounterror = validatePaymentAmount(mPaymentDetail.getPaymentAmount());
            // The amount rules from validatePaymentAmount are checked first.
            if (paymentamounterror != null && !paymentamounterror.isEmpty()) {
                snackbar.setText(paymentamounterror);
                snackbar.show();
                cancel(true);
            } else if (mPaymentDetail.getPaymentAmount() <= 0.0 && mPaymentDetail.getPrepaymentAmount() <= 0.0) {
                // Fails when neither the payment nor the prepayment is positive.
                snackbar.setText(getString(R.string.payment_amount_invalid));
                snackbar.show();
                cancel(true);
            } else if (mPaymentDetail.getPaymentAccountId() == null || mPaymentDetail.getPaymentAccountId().isEmpty()) {
                // Check to make sure the payment account is provided. Otherwise, display an error.
                snackbar.setText(getString(R.string.payment_account_missing));
                // Fails when no account is selected.
                snackbar.show();
                // After any of these cancels, onCancelled reports fee failure and hides the
                // loading dialog.
                cancel(true);
            }

            // Toggle the flag.
            mIsPaymentFeeGetTaskCompleted = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The current PaymentDetail is sent with the fee request.
            try {
                // Execute the webservice to get the payment fee.
                mWebService.setPaymentDetail(mPaymentDetail);
                mWebService.getPaymentFee(PaymentMakeOneTimeActivity.this);
            } catch (RentCafeResidentException rcException) {
                mWebService.setErrorMessage(rcException.getMessage());
                cancel(true);  // Cancel the task.
            } catch (RentCafeCertificateException rcException) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);  // Cancel the task.
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);  // Cancel the task.
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                // A timeout logs the user out and reports failure.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Display the unexpected error message.
                    Common.timeoutLogout(PaymentMakeOneTimeActivity.this);

                    // Pass the isSuccessful flag to update the view.
                    onGetPaymentFeeComplete(false);

                } else if (!mWebService.getErrorMessage().isEmpty()) {
                    // Pass the isSuccessful flag to update the view.
                    onGetPaymentFeeComplete(false);

                    // On a service error, failure is reported, the flag reset and the dialog
                    // hidden, and the message is shown in an information dialog.
                    onTaskFailed();
                    // Display the error message.
                    Common.createInformationDialog(PaymentMakeOneTimeActivity.this, "", mWebService.getErrorMessage());
                } else {
                    // Online banking (YPP_OB) payments with 3DS support take no fee here; the
                    // receipt update later records the fee from the receipt.
                    boolean isNoFee = false;

                    // The check uses the resident profile from Common, not mProfile.
                    if (Common.getResidentProfile(PaymentMakeOneTimeActivity.this).is3DSPaymentSupported() && mPaymentDetail.getSelectedThirdPartyAccount() != null &&
                            mPaymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_OB) {
                        // Only the fee amount is forced to zero; the description and text below
                        // still come from the response.
                        isNoFee = true;
                    }

                    // Record the fee to the payment detail.
                    mIsPaymentFeeGetTaskCompleted = true;
                    // The fee stored here is added to the amount in the success confirmation.
                    mPaymentDetail.setExtraFeeAmount(isNoFee ? 0.0 : mWebService.getFeeAmount());
                    // The fee description, text, PP2 flag and transaction details are copied as
                    // returned.
                    mPaymentDetail.setExtraFeeDescription(mWebService.getFeeDescription());
                    mPaymentDetail.setExtraFeeText(mWebService.getFeeText());
                    mPaymentDetail.setIsPP2Fee(mWebService.isPP2Fee());
                    mPaymentDetail.setTransactionDetails(mWebService.getTransactionDetails());
                    // The fee narrative replaces the bottom bar text and is saved as the step
                    // three narrative.
                    mBottomMenuBar.setNarrativeText(Formatter.formatCustomNarrative(mWebService.getCustomNarrative()));
                    // getStepThreeNarrative puts this text in front of the profile's narrative.
                    mStepThreeNarrativeText = Formatter.formatCustomNarrative(mWebService.getCustomNarrative());

                    // Pass the isSuccessful flag to update the view.
                    onGetPaymentFeeComplete(true);
                    // The options menu is rebuilt after a successful fee fetch.
                    invalidateOptionsMenu();
                }
            } catch (Exception ex) {
                // Exceptions reset the fee flag and hide the loading dialog, without a fatal
                // dialog.
                Common.logException(ex);
                // The user stays on the current step and can try again.
                onTaskFailed();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A certificate error offers the retry dialog with a fresh fee task.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(PaymentMakeOneTimeActivity.this, () -> {
                        mFeeTask = new PaymentFeeGetTask();
                        mFeeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // Pass the isSuccessful flag to update the view.
                    onGetPaymentFeeComplete(false);

                    // Also reached after the validation cancels in onPreExecute, so the snackbar
                    // error is followed by a failed fee report.
                    onTaskFailed();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Resets the payment fee flag and hides the loading dialog when the task failed.
         */
        private void onTaskFailed() {
            // Toggle the flags for payment fee retrieval.
            mIsPaymentFeeGetTaskCompleted = false;
            // Clearing the flag sends makeOneTimePayment back through the fee step next time.
            hideProgressDialog();
        }

    }

    /**
     * * Updates the payment receipt after the 3DS authentication.
     */
    private class Payment3DSUpdateReceiptTask extends AsyncTask<Void, Void, Void> {

        // The progress dialog to display.
        private ProgressDialog mDialog;

        // Controls the webservice for updating the 3DS payment receipt.
        private final Payment3DSUpdateReceiptWs mWebService = new Payment3DSUpdateReceiptWs();

        /**
         * Sends the 3DS page response with both payment details to update the receipt, then shows
         * the outcome in the confirmation window. Shows its own non-cancelable progress dialog.
         */
        @Override
        protected void onPreExecute() {
            // Dismiss the previous progress dialog, if it exists.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            // Instantiate the new progress dialog.
            mDialog = new ProgressDialog(PaymentMakeOneTimeActivity.this, R.style.RedesignBaseTheme_AlertDialog);
            mDialog.setMessage(PaymentMakeOneTimeActivity.this.getString(R.string.loading));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The 3DS detail carries the page response saved by show3dsWebView.
            try {
                // Execute the webservice to update the receipt.
                mWebService.updateReceipt(PaymentMakeOneTimeActivity.this, mPaymentDetail, mPaymentDetail3DS);
            } catch (RentCafeResidentException rcException) {
                // A resident exception cancels without a message, so onCancelled shows the generic
                // text.
                cancel(true);  // Cancel the task.
            } catch (RentCafeCertificateException rcException) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);  // Cancel the task.
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);  // Cancel the task.
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                // The dialog is dismissed unless the activity is finishing.
                if (!isFinishing()) {
                    mDialog.dismiss();
                }

                // A timeout logs the user out without a confirmation.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Display the unexpected error message.
                    Common.timeoutLogout(PaymentMakeOneTimeActivity.this);

                } else if (!mWebService.getErrorMessage().isEmpty()) {
                    // A service error is shown as a failed payment in the confirmation window,
                    // whose OK finishes the activity.
                    onPaymentComplete(false);
                    showConfirmationWindow(false, mWebService.getErrorMessage());

                } else {
                    // In-progress state, receipt id, soft description and narrative come from the
                    // receipt response.
                    mPaymentDetail.setInProgress(mWebService.isInProgress());
                    mPaymentDetail.setReceiptId(mWebService.getPaymentReceiptId());
                    mPaymentDetail.setSoftDescriptor(mWebService.getSoftDescription());
                    mPaymentDetail.setConfirmationCustomNarrative(mWebService.getCustomNarrative());

                    // Online banking payments record the service fee from the receipt.
                    if (Common.getResidentProfile(PaymentMakeOneTimeActivity.this).is3DSPaymentSupported() && mPaymentDetail.getSelectedThirdPartyAccount() != null &&
                            mPaymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_OB) {
                        // For these payments, the fee that the fee task set to zero is replaced by
                        // the fee from the receipt, so the confirmation amount includes it.
                        mPaymentDetail.setExtraFeeAmount(mWebService.getServiceFee());
                    }

                    // onPostExecute only runs for tasks that were not cancelled, so the success
                    // branch is the one taken here.
                    if (!isCancelled()) {
                        onPaymentComplete(true);
                        // An in-progress payment shows a thank-you message; otherwise the message
                        // is the descriptor and narrative. The window's in-progress branch shows
                        // the narrative as its headline instead.
                        String message = mPaymentDetail.isInProgress() ? getString(R.string.thank_you) :
                                Formatter.formatCustomNarrative(mWebService.getSoftDescription()) +
                                        Formatter.formatCustomNarrative(mWebService.getCustomNarrative());
                        showConfirmationWindow(true, message);
                    } else {
                        onPaymentComplete(false);
                        // The failure branch shows the service's message in the confirmation
                        // window.
                        showConfirmationWindow(false, mWebService.getErrorMessage());
                    }
                    // Analytics are logged for the completed payment.
                    if (!isCancelled()) {
                        Common.logAnalyticCustom(PaymentMakeOneTimeActivity.this, Common.AnalyticsEvent.PaymentOneTimeMade.name());
                    }
                }
            } catch (Exception ex) {
                // Exceptions end in the fatal dialog, which finishes the activity.
                Common.logException(ex);
                showFatalErrorMessage();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // The dialog is dismissed only if it is showing and the activity is not finishing.
                if (!isFinishing() && mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                // The service's message is used when one exists, otherwise the generic text.
                if (mWebService.getErrorMessage() != null && !mWebService.getErrorMessage().isEmpty()) {
                    // Display the payment failed message with the supplied error message.
                    onPaymentFailed(mWebService.getErrorMessage());
                } else {
                    // Display the payment failed message with the generic error message.
                    onPaymentFailed(getString(R.string.err_msg_general_try_again));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Displays the alert dialog for a failed payment.
         *
         * @param error the error message to display.
         */
        private void onPaymentFailed(String error) {
            // Only shows an information dialog; the fragment is not told.
            try {
                if (!isFinishing()) {
                    Common.createInformationDialog(PaymentMakeOneTimeActivity.this, "", error);
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * * Initializes the 3DS payment and shows the authentication page.
     */
    private class Payment3DSInitTask extends AsyncTask<Void, Void, Void> {

        // The progress dialog to display.
        private ProgressDialog mDialog;

        // Controls the webservice for initializing the 3DS payment.
        private final Payment3DSInitWs mWebService = new Payment3DSInitWs();

        /**
         * Requests a 3DS authentication page for the selected card or account. On success, the
         * returned 3DS detail replaces the shared one and its page is shown in the web view.
         */
        @Override
        protected void onPreExecute() {
            // Dismiss the previous progress dialog, if it exists.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            // Instantiate the new progress dialog.
            mDialog = new ProgressDialog(PaymentMakeOneTimeActivity.this, R.style.RedesignBaseTheme_AlertDialog);
            mDialog.setMessage(PaymentMakeOneTimeActivity.this.getString(R.string.loading));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sends both the payment detail and the 3DS detail with the flags init3DSPayment
            // stored.
            try {
                // Execute the webservice to initialize the 3DS payment.
                mWebService.init3DSPayment(PaymentMakeOneTimeActivity.this, mPaymentDetail, mPaymentDetail3DS);
            } catch (RentCafeResidentException rcException) {
                // A resident exception cancels without a message, so onCancelled shows the generic
                // text.
                cancel(true);  // Cancel the task.
            } catch (RentCafeCertificateException rcException) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);  // Cancel the task.
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);  // Cancel the task.
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                // The activity's loading dialog is hidden as well as this task's own dialog.
                hideProgressDialog();
                // The task dialog is dismissed unless the activity is finishing.
                if (!isFinishing()) {
                    mDialog.dismiss();
                }

                // A timeout logs the user out.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Display the unexpected error message.
                    Common.timeoutLogout(PaymentMakeOneTimeActivity.this);

                } else if (!mWebService.getErrorMessage().isEmpty()) {
                    // A service error shows a failed payment in the confirmation window, which
                    // finishes the activity on OK.
                    showConfirmationWindow(false, mWebService.getErrorMessage());

                } else if (mWebService.get3DSPaymentDetail().getCmpiResponse() != null
                        && !mWebService.get3DSPaymentDetail().getCmpiResponse().isEmpty()) {
                    // Show the authentication page.
                    mPaymentDetail3DS = mWebService.get3DSPaymentDetail();
                    // The new 3DS detail is in place before show3dsWebView reads its
                    // authentication page.
                    show3dsWebView();
                } else {
                    // A response without an authentication page is shown as a generic failure in
                    // an information dialog, leaving the user on the current step.
                    onPaymentFailed(getString(R.string.err_msg_general_try_again));
                }
            } catch (Exception ex) {
                // Exceptions end in the fatal dialog.
                Common.logException(ex);
                showFatalErrorMessage();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // The dialog is dismissed only if it is showing and the activity is not finishing.
                if (!isFinishing() && mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                // The service's message is used when one exists, otherwise the generic text.
                if (mWebService.getErrorMessage() != null && !mWebService.getErrorMessage().isEmpty()) {
                    // Display the payment failed message with the supplied error message.
                    onPaymentFailed(mWebService.getErrorMessage());
                } else {
                    // Display the payment failed message with the generic error message.
                    onPaymentFailed(getString(R.string.err_msg_general_try_again));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Displays the alert dialog for a failed payment.
         *
         * @param error the error message to display.
         */
        private void onPaymentFailed(String error) {
            // Only shows an information dialog; the fragment is not told.
            try {
                if (!isFinishing()) {
                    Common.createInformationDialog(PaymentMakeOneTimeActivity.this, "", error);
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    //endregion

}
