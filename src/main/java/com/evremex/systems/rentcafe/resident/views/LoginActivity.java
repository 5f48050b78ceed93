/*
 * Hosts the sign-in screen and handles a sign-in link, a login carried by a "data" query
 * parameter, in a background task. onCreate reads the launch intent, tidies stored preferences,
 * asks once for notification permission and shows LoginMainFragment; onNewIntent repeats the link
 * check or opens the email screen for auto-login. Each onResume fetches system maintenance
 * messages into mMaintenanceMessages, which drives the warnings menu item and a dialog. The
 * options menu shows the current server country's flag and lets the user pick a new country by
 * list index. LoginTask sorts the returned resident profiles, and onSuccessfulLogin saves session
 * preferences and starts HomeActivity, passing along any query saved in mDeepLinkParams.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.Manifest;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.classes.SystemMaintenanceMessage;
import com.evremex.systems.rentcafe.resident.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.webservices.LoginWs;
import com.evremex.systems.rentcafe.resident.webservices.SystemMaintenanceMessageGetWs;

import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;

/**
 * Activity whose container R.id.container_activity_login holds the login fragments. It owns the
 * progress dialog, the maintenance message list and the single link-login task.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Boolean extra read in onNewIntent; when true, the back stack is cleared and
     * LoginEmailFragment is shown with the username extra.
     */
    public final static String BUNDLE_KEY_AUTO_LOGIN = "bundle_key_auto_login";
    public final static String BUNDLE_KEY_AUTO_LOGIN_PASSWORD = "bundle_key_auto_login_password";
    public final static String BUNDLE_KEY_AUTO_LOGIN_USERNAME = "bundle_key_auto_login_username";
    /**
     * Read from the saved state in onCreate and from result extras in onActivityResult; a true
     * value switches the app to night mode.
     */
    public final static String BUNDLE_KEY_FORCE_NIGHT_MODE = "bundle_key_has_launched";
    /**
     * Boolean extra set on the launch intent when a session timed out; onCreate then shows the
     * inactivity dialog and opens LoginMainFragment with launchLoginScreen true.
     */
    public final static String BUNDLE_KEY_TIMED_OUT = "flag_key_time_out";
    private KeyStore mKeyStore;
    /**
     * Registered in onStart and unregistered in onStop, so it gets local broadcasts only while the
     * activity is visible.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);
    /**
     * Holds the latest link-login task. Each new link cancels the previous task before replacing
     * it, and the certificate retry dialog replaces it too.
     */
    private LoginTask mLoginTask;
    private SystemMessagesTask mSystemMessageTask;
    private Dialog mProgressDialog;
    /**
     * Final list that is cleared and refilled in SystemMessagesTask.onPostExecute. Its size
     * decides whether the warnings menu item is visible.
     */
    private final ArrayList<SystemMaintenanceMessage> mMaintenanceMessages = new ArrayList<>();
    /**
     * Raw query string of the launching link when it had no "data" parameter, or of an auto-login
     * intent. It is put into the HomeActivity bundle on success and may be null.
     */
    private String mDeepLinkParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        boolean isQa = Common.IS_QA;
        // The link can come from the intent's data or from a Uri extra stored under the key
        // Intent.ACTION_VIEW. That extra must be a Uri, or the cast on the next statement throws
        // ClassCastException.
        Uri deepLink = getIntent() != null ? getIntent().getData() : null;
        Uri intentData = getIntent() != null && getIntent().getExtras() != null
                ? (Uri) getIntent().getExtras().get(Intent.ACTION_VIEW)
                : null;

        // A "data" parameter in the intent data wins over one in the extra. Only when neither
        // carries it is the whole query kept: with a query of page=pay and no data key,
        // mDeepLinkParams becomes "page=pay" and no login starts.
        if (deepLink != null && deepLink.getQueryParameter("data") != null) {
            String mfaData = deepLink.getQueryParameter("data");
            // Cancelling a running task makes AsyncTask call its onCancelled instead of
            // onPostExecute. That clears preferences and shows an error for the old task.
            if (mLoginTask != null) {
                mLoginTask.cancel(true);
            }
            mLoginTask = new LoginTask("link", mfaData);
            // Runs on the thread pool so it does not queue behind SystemMessagesTask, which also
            // uses THREAD_POOL_EXECUTOR.
            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (intentData != null && intentData.getQueryParameter("data") != null) {
            String mfaData = intentData.getQueryParameter("data");
            if (mLoginTask != null) {
                mLoginTask.cancel(true);
            }
            mLoginTask = new LoginTask("link", mfaData);
            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (deepLink != null && deepLink.getQuery() != null) {
            mDeepLinkParams = deepLink.getQuery();
        }

        // onSaveInstanceState always stores false under this key, so a state saved by this
        // activity never turns night mode on here.
        if (savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_KEY_FORCE_NIGHT_MODE)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        if (Common.DEBUG_WEB_VIEW) {
            // Debugging is enabled only when both DEBUG_WEB_VIEW and IS_QA are true; with
            // DEBUG_WEB_VIEW true and IS_QA false it is explicitly turned off.
            WebView.setWebContentsDebuggingEnabled(Common.IS_QA);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(
                ColorManager.getInstance().getColor(this, R.color.background_dark_content));

        // In QA builds the stored URL preference is reset to an empty string on every create.
        // commit writes it before the preferences are read again below.
        if (Common.IS_QA) {
            final SharedPreferences prefs = getSharedPreferences(
                    getString(R.string.pref_key), MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(
                    getString(R.string.pref_key_net_core_url), "");
            prefsEditor.commit();
        }

        // Loads colors before the fragment is built, so the first screen uses the stored colors.
        ColorManager.getInstance().setColorsFromDatabase(this);

        final SharedPreferences prefs = getSharedPreferences(
                getString(R.string.pref_key), MODE_PRIVATE);
        // Tracks whether any change was queued, so commit, a synchronous disk write, runs only
        // when needed.
        boolean hasEdits = false;
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        final boolean rememberMe = prefs.getBoolean(
                getString(R.string.pref_key_remember_me), false);
        boolean useBiometrics = prefs.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false);
        // Without remember-me or biometrics no session is kept, so the push-notification signed-in
        // flag is reset to false.
        if (!rememberMe && !useBiometrics) {
            prefsEditor.putBoolean(getString(R.string.pref_key_push_notification_is_user_signed_in), false);
            hasEdits = true;
        }
        // Each stored widget credential key is removed on every create, whether or not a login
        // follows.
        if (prefs.contains(getString(R.string.pref_key_username_widget))) {
            prefsEditor.remove(getString(R.string.pref_key_username_widget));
            hasEdits = true;
        }
        if (prefs.contains(getString(R.string.pref_key_password_widget))) {
            prefsEditor.remove(getString(R.string.pref_key_password_widget));
            hasEdits = true;
        }
        if (prefs.contains(getString(R.string.pref_key_pmuserexresxrefid_widget))) {
            prefsEditor.remove(getString(R.string.pref_key_pmuserexresxrefid_widget));
            hasEdits = true;
        }
        if (hasEdits) {
            prefsEditor.commit();
        }
        // POST_NOTIFICATIONS is a runtime permission from API 33 (TIRAMISU). The requested flag is
        // stored right after asking, whatever the user answers, so the prompt is shown at most
        // once. The request code is 6.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_key), MODE_PRIVATE);
            if (!preferences.getBoolean(getString(R.string.pref_key_notification_permission_requested), false)) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 6);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.pref_key_notification_permission_requested), true);
                editor.apply();
            }
        }
        // Local variable despite its m prefix; it becomes launchLoginScreen for the fragment
        // below.
        boolean mTimedOut = false;
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.getBoolean(BUNDLE_KEY_TIMED_OUT)) {
                mTimedOut = true;
                // Removed so that later reads of getIntent in this instance no longer see the
                // timeout flag.
                getIntent().removeExtra(BUNDLE_KEY_TIMED_OUT);
                Common.createInformationDialog(this, "",
                        getString(R.string.login_inactive));
            }
        }

        // Any positive white-label company or property id counts. Such apps are pinned to the US
        // server here, and the country menu item is hidden in onCreateOptionsMenu.
        boolean isWhiteLabelApp =
                Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0;
        if (isWhiteLabelApp) {
            Common.setCountry(this, Common.WebServiceServerCountry.US);
        }
        final boolean launchLoginScreen = mTimedOut;
        LoginMainFragment mainView = LoginMainFragment.newInstance(launchLoginScreen);

        final FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        // replace, not add, so any fragment already in the container is swapped out rather than
        // stacked under the new one.
        transaction.replace(R.id.container_activity_login, mainView, "login_main");
        transaction.commit();
    }

    /**
     * These four helpers match the DialogInterface.OnClickListener signature and ignore id.
     * finishAndDismiss and dismissAndFinish differ only in whether finish or dismiss runs first.
     */
    private void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void finishAndDismiss(DialogInterface dialog, int id) {
        finish();
        dialog.dismiss();
    }

    private void dismissDialogAgain(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void dismissAndFinish(DialogInterface dialog, int id) {
        dialog.dismiss();
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only broadcasts whose action is "current_activity_intent_filter" reach the receiver.
        final IntentFilter filter = new IntentFilter("current_activity_intent_filter");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh fetch runs on every resume. Any previous task is cancelled first, so at most one
        // tracked task writes the message list.
        if (mSystemMessageTask != null) {
            mSystemMessageTask.cancel(true);
        }
        mSystemMessageTask = new SystemMessagesTask();
        mSystemMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), MODE_PRIVATE);
        // Clears cookies for the previously signed-in user's id, or for an empty id when none was
        // stored.
        String pmUserExResXrefId = prefs.getString(getString(R.string.pref_key_previous_user_pmuserexresxrefid), "");
        Common.clearCookies(this, pmUserExResXrefId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are not checked. Any result with extras is handled, including
        // the one from HomeActivity, which is started with request code 0.
        if (data != null && data.getExtras() != null) {
            if (data.getExtras().getBoolean(BUNDLE_KEY_FORCE_NIGHT_MODE)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            // A missing key reads as false, which shows biometrics again.
            boolean hideBiometric = data.getExtras().getBoolean("bundle_key_hide_biometric");
            LoginEmailFragment fragment = null;
            // The flag is applied only when a fragment tagged "login_email" exists; otherwise the
            // result is ignored apart from night mode.
            if (getSupportFragmentManager().findFragmentByTag("login_email") != null) {
                fragment = (LoginEmailFragment) getSupportFragmentManager().findFragmentByTag("login_email");
                if (fragment != null) {
                    fragment.setHideBiometric(hideBiometric);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always writes false, overwriting any value, before the superclass saves the rest of the
        // state.
        savedInstanceState.putBoolean(BUNDLE_KEY_FORCE_NIGHT_MODE, false);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        try {
            // Cancelling on stop keeps the task from showing its dialog while the activity is not
            // visible. Errors from cancel are only logged.
            if (mSystemMessageTask != null) {
                mSystemMessageTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
        // Unregisters after super.onStop, matching the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // The same link handling as in onCreate, for links delivered to a running instance.
            if (intent.getData() != null && intent.getData().getQueryParameter("data") != null) {
                String mfaData = intent.getData().getQueryParameter("data");
                if (mLoginTask != null) {
                    mLoginTask.cancel(true);
                }
                mLoginTask = new LoginTask("link", mfaData);
                mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (intent.getExtras() != null && intent.getExtras().getBoolean(BUNDLE_KEY_AUTO_LOGIN)) {
                // Overwrites any earlier saved query; it is null when the intent has no data.
                mDeepLinkParams = intent.getData() != null ? intent.getData().getQuery() : null;

                String username = intent.getExtras().getString(BUNDLE_KEY_AUTO_LOGIN_USERNAME);
                // This statement reads the password extra and discards it; only the username
                // reaches the fragment.
                intent.getExtras().getString(BUNDLE_KEY_AUTO_LOGIN_PASSWORD);

                // Matches the tag that onActivityResult looks up, so biometric updates reach this
                // fragment.
                final String BACKSTACK = "login_email";
                // Pops every back-stack entry. Only the constant comes from the framework
                // FragmentManager; the call is made on the support fragment manager.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                LoginEmailFragment fragment =
                        LoginEmailFragment.newInstance(true,
                                username,
                                true);
                final FragmentTransaction transaction =
                        getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.container_activity_login, fragment, "login_email");
                // Added on top of the existing fragment and put on the back stack, so Back returns
                // to the screen below.
                transaction.addToBackStack(BACKSTACK);
                transaction.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_login, menu);

        MenuItem menuItemWarnings = menu.findItem(R.id.action_warnings);
        // Hidden until SystemMessagesTask fills the list and calls invalidateOptionsMenu, which
        // rebuilds the menu through this method.
        menuItemWarnings.setVisible(mMaintenanceMessages.size() > 0);

        final Common.WebServiceServerCountry country = Common.getCountry(this);
        String flagAccessibilityDescription = "";
        int flagResourceId = R.drawable.ic_action_flag_us;
        // Each case indexes R.array.countries, so the array order must match both this switch and
        // the picker below: index 0 is AUSTRALIA and 22 is US. A country not listed keeps the US
        // flag and an empty name.
        switch (country) {
            case AUSTRALIA:
                flagResourceId = R.drawable.ic_action_flag_au;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[0];
                break;
            case AUSTRIA:
                flagResourceId = R.drawable.ic_action_flag_aut;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[1];
                break;
            case BELGIUM:
                flagResourceId = R.drawable.ic_action_flag_bel;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[2];
                break;
            case CANADA:
                flagResourceId = R.drawable.ic_action_flag_ca;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[3];
                break;
            case CHILE:
                flagResourceId = R.drawable.ic_action_flag_chl;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[4];
                break;
            case COLOMBIA:
                flagResourceId = R.drawable.ic_action_flag_col;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[5];
                break;
            case DENMARK:
                flagResourceId = R.drawable.ic_action_flag_den;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[6];
                break;
            case FRANCE:
                flagResourceId = R.drawable.ic_action_flag_fr;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[7];
                break;
            case GERMANY:
                flagResourceId = R.drawable.ic_action_flag_de;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[8];
                break;
            case INDIA:
                flagResourceId = R.drawable.ic_action_flag_in;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[9];
                break;
            case IRELAND:
                flagResourceId = R.drawable.ic_action_flag_irl;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[10];
                break;
            case ITALY:
                flagResourceId = R.drawable.ic_action_flag_it;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[11];
                break;
            case MEXICO:
                flagResourceId = R.drawable.ic_action_flag_mex;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[12];
                break;
            case NETHERLANDS:
                flagResourceId = R.drawable.ic_action_flag_nl;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[13];
                break;
            case POLAND:
                flagResourceId = R.drawable.ic_action_flag_pl;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[14];
                break;
            case PORTUGAL:
                flagResourceId = R.drawable.ic_action_flag_prt;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[15];
                break;
            case QATAR:
                flagResourceId = R.drawable.ic_action_flag_qa;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[16];
                break;
            case SPAIN:
                flagResourceId = R.drawable.ic_action_flag_es;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[17];
                break;
            case SWEDEN:
                flagResourceId = R.drawable.ic_action_flag_swe;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[18];
                break;
            case TRINIDAD_TOBAGO:
                flagResourceId = R.drawable.ic_action_flag_tt;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[19];
                break;
            case UAE:
                flagResourceId = R.drawable.ic_action_flag_uae;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[20];
                break;
            case UK:
                flagResourceId = R.drawable.ic_action_flag_uk;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[21];
                break;
            case US:
                flagResourceId = R.drawable.ic_action_flag_us;
                flagAccessibilityDescription = getResources().getStringArray(R.array.countries)[22];
                break;
        }
        // QA builds use a fixed accessibility string. Other builds wrap the country name, for
        // example the entry at index 3 for CANADA, in the login_select_country_acc format.
        if (Common.IS_QA) {
            flagAccessibilityDescription = getString(R.string.acc_id_login_country);
        } else {
            flagAccessibilityDescription = getString(R.string.login_select_country_acc, flagAccessibilityDescription);
        }
        boolean isWhiteLabelApp =
                Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0;
        MenuItem menuItemCountry = menu.findItem(R.id.action_country);
        MenuItemCompat.setContentDescription(menuItemCountry, flagAccessibilityDescription);
        // Hidden in white-label apps, whose country onCreate fixes to US.
        menuItemCountry.setVisible(!isWhiteLabelApp);
        menuItemCountry.setIcon(flagResourceId);

        MenuItem homeMenuItem = menu.findItem(android.R.id.home);
        // The home item gets an accessibility description only in QA builds and only if the menu
        // has one.
        if (homeMenuItem != null && Common.IS_QA) {
            MenuItemCompat.setContentDescription(homeMenuItem, getString(R.string.acc_id_back));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_warnings) {
            // Joins the messages with a blank line between them. Each escaped backslash-n becomes
            // a real line separator, and each message is prefixed with a bullet. With "A" and
            // "B\nC" the result is " ● A", a blank line, then " ● B" and "C" on its own line.
            StringBuilder builder = new StringBuilder();
            String message;
            for (SystemMaintenanceMessage systemMaintenanceMessage : mMaintenanceMessages) {
                message = systemMaintenanceMessage.getMessage();
                if (builder.length() > 0) {
                    builder.append(System.getProperty("line.separator"));
                    builder.append(System.getProperty("line.separator"));
                }
                message = message.replace("\\n", System.getProperty("line.separator"));
                builder.append(" ").append("\u25cf").append(" ").append(message);
            }
            // With an empty list the builder stays empty and no dialog is shown.
            if (!builder.toString().isEmpty()) {
                Common.createInformationDialog(this, "", builder.toString());
            }
            return true;
        } else if (item.getItemId() == R.id.action_country) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.login_select_country);
            // i is the position in R.array.countries, the same order the flag switch uses. An
            // index outside 0 to 22 changes nothing, but the menu is still rebuilt.
            builder.setItems(R.array.countries, (dialogInterface, i) -> {
                switch (i) {
                    case 0:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.AUSTRALIA);
                        break;
                    case 1:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.AUSTRIA);
                        break;
                    case 2:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.BELGIUM);
                        break;
                    case 3:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.CANADA);
                        break;
                    case 4:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.CHILE);
                        break;
                    case 5:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.COLOMBIA);
                        break;
                    case 6:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.DENMARK);
                        break;
                    case 7:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.FRANCE);
                        break;
                    case 8:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.GERMANY);
                        break;
                    case 9:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.INDIA);
                        break;
                    case 10:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.IRELAND);
                        break;
                    case 11:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.ITALY);
                        break;
                    case 12:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.MEXICO);
                        break;
                    case 13:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.NETHERLANDS);
                        break;
                    case 14:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.POLAND);
                        break;
                    case 15:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.PORTUGAL);
                        break;
                    case 16:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.QATAR);
                        break;
                    case 17:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.SPAIN);
                        break;
                    case 18:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.SWEDEN);
                        break;
                    case 19:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.TRINIDAD_TOBAGO);
                        break;
                    case 20:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.UAE);
                        break;
                    case 21:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.UK);
                        break;
                    case 22:
                        Common.setCountry(LoginActivity.this, Common.WebServiceServerCountry.US);
                        break;
                }
                // Rebuilds the menu so the flag and description show the new country right away.
                invalidateOptionsMenu();
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_login);
                // Only LoginEmailPasswordFragment is told about the change, and only when it is
                // the fragment currently in the container.
                if (fragment instanceof LoginEmailPasswordFragment) {
                    LoginEmailPasswordFragment emailPasswordFragment = (LoginEmailPasswordFragment) fragment;
                    emailPasswordFragment.onCountryUpdated();
                }
            });
            Dialog dialog = builder.create();
            dialog.show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves session preferences, then opens HomeActivity with the profiles and any saved link
     * query. Called from LoginTask after a successful link login.
     */
    void onSuccessfulLogin(ArrayList<ResidentProfile> residentProfiles, Common.LoginMethodType loginMethodType) {
        Common.readDayNightPreference(this);

        final SharedPreferences prefs =
                getSharedPreferences(getString(R.string.pref_key), MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(getString(
                R.string.pref_key_is_first_time_user), false);
        prefsEditor.putBoolean(getString(R.string.pref_key_push_notification_is_user_signed_in), true);
        // Any method other than Password counts as an MFA session; only OtpSms and OtpSmsNew count
        // as verification-code logins.
        prefsEditor.putBoolean(getString(R.string.pref_key_mfa_session), loginMethodType != Common.LoginMethodType.Password);
        prefsEditor.putBoolean(getString(R.string.pref_key_is_using_verification_code), loginMethodType == Common.LoginMethodType.OtpSms || loginMethodType == Common.LoginMethodType.OtpSmsNew);
        prefsEditor.putInt(getString(R.string.pref_key_login_method),
                Formatter.fromLoginMethodTypeToInt(loginMethodType));
        //Clear token from previous login
        if (loginMethodType != Common.LoginMethodType.Password) {
            prefsEditor.putString(getString(R.string.pref_key_token), "");
        }
        // commit is synchronous, so HomeActivity sees these values as soon as it starts.
        prefsEditor.commit();

        Bundle bundle = new Bundle();
        bundle.putSerializable("bundle_key_profiles", residentProfiles);
        bundle.putString("bundle_key_deep_link_params", mDeepLinkParams);
        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
        // Started for result with request code 0, so values HomeActivity returns come back through
        // onActivityResult.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    /**
     * Runs the link login off the main thread. A failure in doInBackground stores an error or code
     * on the service and cancels the task, so onCancelled runs instead of onPostExecute.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task builds its own service object, which carries the profiles, error message and
         * error code from doInBackground to the UI callbacks.
         */
        private final LoginWs mWebService;
        private final String mMfaMethod;
        private final String mMfaPayload;

        LoginTask(final String mfaMethod, final String mfaPayLoad) {
            mWebService = new LoginWs();
            mMfaMethod = mfaMethod;
            mMfaPayload = mfaPayLoad;
        }

        @Override
        protected void onPreExecute() {
            try {
                // Shown on the main thread before the request; a failure to show it is only
                // logged.
                Common.showProgressDialog(LoginActivity.this);
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.loginWithMFA(LoginActivity.this, "", mMfaMethod, mMfaPayload);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (SocketTimeoutException e) {
                // A timeout is turned into the login_timeout text; other unexpected errors get a
                // general text and are logged.
                mWebService.setErrorMessage(getString(R.string.login_timeout));
                cancel(true);
            } catch (Exception e) {
                mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Hidden first, so the progress dialog closes on every path, including when the
                // activity is finishing.
                Common.hideProgressDialog(LoginActivity.this);
                if (isFinishing()) {
                    // An empty error message means the call succeeded and its profiles are
                    // checked.
                    return;
                } else if (mWebService.getErrorMessage().isEmpty()) {

                    final boolean areAllInactive;
                    boolean allAreInactive = true;
                    boolean allAreInMaintenance = true;
                    boolean allAreDisabledLogin = true;

                    // Works out whether every profile is inactive, in maintenance or
                    // login-disabled. An empty list leaves all three true, which leads to the
                    // no-active-profile dialog further down.
                    for (ResidentProfile residentProfile : mWebService.getResidentProfiles()) {
                        if (!residentProfile.isInactive()) {
                            allAreInactive = false;
                        }
                        if (!residentProfile.isPropertyInMaintenanceMode()) {
                            allAreInMaintenance = false;
                        }
                        if (!residentProfile.isAppLoginDisabled()) {
                            allAreDisabledLogin = false;
                        }
                    }
                    areAllInactive = allAreInactive;

                    // Blocks entry when every profile shares one blocking state. Disabled login is
                    // checked before maintenance, and the locked message covers the all-inactive
                    // case.
                    if (areAllInactive || allAreInMaintenance || allAreDisabledLogin) {

                        if (!mWebService.getResidentProfiles().isEmpty()) {
                            if (allAreDisabledLogin) {
                                // Uses the first profile's narrative when all profiles match it,
                                // ignoring case. For example "Closed" and "closed" keep "Closed",
                                // while "Closed" and "Upgrade" fall back to the generic
                                // login_disabled text.
                                String title = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();
                                for (ResidentProfile residentProfile : mWebService.getResidentProfiles()) {
                                    if (!residentProfile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(title)) {
                                        title = getString(R.string.login_disabled);
                                    }
                                }
                                if (!isFinishing()) {
                                    Common.createInformationDialogForLogin(LoginActivity.this, "", title);
                                }
                            } else if (allAreInMaintenance) {
                                // The same narrative rule, with login_accounts_maintenance as the
                                // fallback.
                                String title = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();
                                for (ResidentProfile residentProfile : mWebService.getResidentProfiles()) {
                                    if (!residentProfile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(title)) {
                                        title = getString(R.string.login_accounts_maintenance);
                                    }
                                }
                                if (!isFinishing()) {
                                    Common.createInformationDialogForLogin(LoginActivity.this, "", title);
                                }
                            } else {
                                Common.createInformationDialog(LoginActivity.this, "",
                                        getString(R.string.login_accounts_locked));
                            }
                        } else {
                            Common.logAnalyticCustom(LoginActivity.this, Common.AnalyticsEvent.SignInFailure.name());
                            if (!isFinishing()) {
                                Common.createInformationDialog(LoginActivity.this, "",
                                        getString(R.string.login_no_active_profile));
                            }
                        }

                    } else {
                        // At least one profile can sign in. The analytics events are logged before
                        // moving on.
                        if (!isFinishing()) {
                            Common.logAnalyticCustom(LoginActivity.this, Common.AnalyticsEvent.SignInUsernamePassword.name());

                            final Bundle bundle = new Bundle();
                            // Logged to Firebase Analytics as a LOGIN event with METHOD set to
                            // EmailPassword, whatever mMfaMethod is.
                            bundle.putString(
                                    FirebaseAnalytics.Param.METHOD,
                                    Common.LogInType.EmailPassword.name());
                            final FirebaseAnalytics mFirebaseAnalytics =
                                    FirebaseAnalytics.getInstance(LoginActivity.this);
                            mFirebaseAnalytics.logEvent(
                                    FirebaseAnalytics.Event.LOGIN,
                                    bundle);

                            final SharedPreferences.Editor prefsEditor =
                                    getSharedPreferences(getString(R.string.pref_key), MODE_PRIVATE).edit();
                            // Remember-me is switched off and HIDE_BIOMETRIC_ON_LOGIN is set
                            // before HomeActivity starts.
                            prefsEditor.putBoolean(getString(R.string.pref_key_remember_me), false);
                            prefsEditor.commit();
                            Common.HIDE_BIOMETRIC_ON_LOGIN = true;

                            // mMfaMethod, "link" when the task is started from an intent, is
                            // turned into the LoginMethodType that onSuccessfulLogin stores.
                            onSuccessfulLogin(mWebService.getResidentProfiles(), Formatter.fromStringToLoginMethodType(LoginActivity.this, mMfaMethod));
                        }
                    }
                } else {
                    Common.logAnalyticCustom(LoginActivity.this, Common.AnalyticsEvent.SignInFailure.name());
                    Common.createInformationDialog(LoginActivity.this, "", mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread after cancel(true), both for failures and for cancels from
            // onCreate or onNewIntent. In every case preferences are cleared through
            // Common.clearPreferences.
            try {
                Common.hideProgressDialog(LoginActivity.this);
                Common.clearPreferences(LoginActivity.this);
                // A certificate error offers a retry that starts a new task with the same method
                // and payload and stores it in mLoginTask. Any other cancel shows the fixed
                // system_login_error text, not the stored message.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Dialog dialog =
                            Common.getInvalidCertificateAlertDialog(
                                    LoginActivity.this,
                                    () -> {
                                        mLoginTask =
                                                new LoginTask(mMfaMethod, mMfaPayload);
                                        mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    });
                    dialog.show();
                } else {
                    Common.showErrorMessage(LoginActivity.this, getString(R.string.system_login_error));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Dismisses any dialog already shown, so at most one is open. The null check covers
     * Common.showLoadingDialog returning null, in which case null is returned.
     */
    public Dialog showProgressDialog(boolean isCancellable) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = Common.showLoadingDialog(this);
        if (mProgressDialog != null) {
            mProgressDialog.setCancelable(isCancellable);
        }
        return mProgressDialog;
    }

    /**
     * Dismisses without clearing the field, so a later showProgressDialog call dismisses the same
     * dialog again before replacing it.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Fetches system maintenance messages on each resume. It has no onCancelled override, so a
     * failed fetch is only logged and leaves the list as it was.
     */
    private class SystemMessagesTask extends AsyncTask<Void, Void, Void> {

        private final SystemMaintenanceMessageGetWs mWebService;

        SystemMessagesTask() {
            mWebService = new SystemMaintenanceMessageGetWs();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getSystemMaintenanceMessages(LoginActivity.this);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Cleared before the error check, so a run that reaches here with an error message
                // leaves the list empty and the menu is not rebuilt.
                mMaintenanceMessages.clear();
                if (mWebService.getErrorMessage().length() == 0) {
                    mMaintenanceMessages.addAll(mWebService.getMaintenanceMessages());
                    invalidateOptionsMenu();
                }
                // Every successful fetch that returns messages opens the same bullet-list dialog
                // as the warnings item, so one appears on each resume while messages exist.
                if (mMaintenanceMessages != null && mMaintenanceMessages.size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    String message;
                    for (SystemMaintenanceMessage systemMaintenanceMessage : mMaintenanceMessages) {
                        message = systemMaintenanceMessage.getMessage();
                        if (builder.length() > 0) {
                            builder.append(System.getProperty("line.separator"));
                            builder.append(System.getProperty("line.separator"));
                        }
                        message = message.replace("\\n", System.getProperty("line.separator"));
                        builder.append(" ").append("\u25cf").append(" ").append(message);
                    }
                    Common.createInformationDialog(LoginActivity.this, "", builder.toString());
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
