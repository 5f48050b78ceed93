/*
 * Drives the home screen after sign-in. It takes the selected resident profile from the launching
 * intent, or sends the user to choose one. onProfileUpdated then stores the profile's ids in
 * shared preferences, rebuilds the home fragments and starts a batch of AsyncTasks: payment info,
 * announcements, inspection status, menu set, custom pages, contacts, work orders and
 * translations. Each task sets its mHasCompleted flag on the UI thread when it ends, and the
 * shared progress dialog closes once all eight flags are true or a 15-second timer forces it.
 * Results reach the home fragments through sendUpdateToListeners, and the smart home link reuses a
 * ten-minute cache of the smart home web service result.
 */
package com.evremex.systems.rentcafe.resident.views.redesign;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norravia.sdk.HomeIQSDK;
import com.norravia.sdk.homeiqrc.classes.AccessScheduleData;
import com.norravia.sdk.homeiqrc.classes.BLELockData;
import com.norravia.sdk.homeiqrc.classes.BLEPassData;
import com.norravia.sdk.utils.Logger;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.classes.MenuItemData;
import com.evremex.systems.rentcafe.resident.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.Request;
import com.evremex.systems.rentcafe.resident.classes.ResidentContact;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.classes.SmartHomeBLELock;
import com.evremex.systems.rentcafe.resident.classes.SmartHomeBLELockSchedule;
import com.evremex.systems.rentcafe.resident.classes.SmartHomeBLEPass;
import com.evremex.systems.rentcafe.resident.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.data.ProfilePhotoTable;
import com.evremex.systems.rentcafe.resident.utils.CafeSessionGrabber;
import com.evremex.systems.rentcafe.resident.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.PropertyRatingReview;
import com.evremex.systems.rentcafe.resident.utils.RequestRating;
import com.evremex.systems.rentcafe.resident.utils.SmartHomeLoggerImpl;
import com.evremex.systems.rentcafe.resident.utils.Translator;
import com.evremex.systems.rentcafe.resident.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.views.FingerprintActivity;
import com.evremex.systems.rentcafe.resident.views.GuarantorResidentSelectionActivity;
import com.evremex.systems.rentcafe.resident.views.HighTrafficActivity;
import com.evremex.systems.rentcafe.resident.views.PaymentAutopayStartFragment;
import com.evremex.systems.rentcafe.resident.views.PaymentMakeOneTimeActivity;
import com.evremex.systems.rentcafe.resident.views.ProfileSelectionActivity;
import com.evremex.systems.rentcafe.resident.views.PropertyAnnouncementPopupFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyBulletinBoardFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyResAdvocacyStepOneFragment;
import com.evremex.systems.rentcafe.resident.views.PushNotificationSettingsFragment;
import com.evremex.systems.rentcafe.resident.views.SmartHomeFragment;
import com.evremex.systems.rentcafe.resident.views.WebViewFragment;
import com.evremex.systems.rentcafe.resident.webservices.CustomPagesWs;
import com.evremex.systems.rentcafe.resident.webservices.InspectionInfoGetWs;
import com.evremex.systems.rentcafe.resident.webservices.MenuSetGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentInfoGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PropertyAnnouncementsGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PushNotificationTokenSetWs;
import com.evremex.systems.rentcafe.resident.webservices.RequestRatingGetWs;
import com.evremex.systems.rentcafe.resident.webservices.ResidentContactListWs;
import com.evremex.systems.rentcafe.resident.webservices.SmartHomeInfoGetWs;
import com.evremex.systems.rentcafe.resident.webservices.TranslationsWs;
import com.evremex.systems.rentcafe.resident.webservices.WebServiceUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implements MenuLinkListener so the navigation drawer reports taps through onMenuItemClicked. The
 * unchecked suppression covers the casts of Serializable extras back to ArrayList<ResidentProfile>
 * and ArrayList<Request>.
 */
@SuppressWarnings("unchecked")
public class HomeActivity extends AppCompatActivity implements CustomNavigationView.MenuLinkListener {

    /**
     * Request codes given to startActivityForResult and matched by the switch in onActivityResult.
     * That switch also handles the raw codes 100 and 200, so a new constant must not take either
     * of those values or one already listed here.
     */
    public final static int INTENT_REQUEST_CODE_MAKE_ONE_TIME_PAYMENT = 10;
    public final static int INTENT_REQUEST_CODE_SETTINGS = 7;
    public final static int INTENT_REQUEST_CODE_PAYMENT = 9;
    public final static int INTENT_REQUEST_CODE_PROFILE_SELECTION = 4;
    public final static int INTENT_REQUEST_CODE_ANNOUNCEMENT = 13;
    public final static int INTENT_REQUEST_CODE_CREATE_RESERVATION = 12;
    public final static int INTENT_REQUEST_CODE_REQUEST_WORK_ORDER = 11;
    public final static int INTENT_REQUEST_CODE_FINGERPRINT_SIGN_IN = 8;
    public final static int INTENT_REQUEST_CODE_RESIDENT_SELECTION = 14;
    public final static int INTENT_REQUEST_CODE_CHECKSCAN = 15;
    public final static int INTENT_REQUEST_CODE_CHECK_DEPOSIT_SUMMARY = 16;
    public final static int INTENT_REQUEST_CODE_PENDING_DEPOSITS = 17;
    public final static int INTENT_REQUEST_CODE_HIGH_TRAFFIC_WORKFLOW = 18;
    /**
     * Age limit for mSmartHomeInfoCache: 10 * 60 * 1000 = 600,000 ms. isSmartHomeCacheValid uses a
     * strict less-than, so a result exactly 600,000 ms old already counts as stale and is fetched
     * again.
     */
    private final static long SMART_HOME_CACHE_EXPIRY_MS = 10 * 60 * 1000; // 10 minutes

    /**
     * Event codes passed to HomeActivityListener.OnEvent. PAYMENT_INFO_REQUEST_START and _END
     * bracket a payment load, but onAsyncTaskFailed also sends _END whichever task failed, so a
     * listener can receive _END without a matching LOADED.
     */
    final static int EVENT_PROFILE_UPDATED = 1;
    final static int EVENT_PAYMENT_INFO_LOADED = 2;
    final static int EVENT_PAYMENT_INFO_REQUEST_START = 3;
    final static int EVENT_PAYMENT_INFO_REQUEST_END = 4;
    final static int EVENT_ONE_TIME_PAYMENT_MADE = 5;
    final static int EVENT_MENU_SET_LOADED = 6;
    final static int EVENT_CUSTOM_PAGES_LOADED = 7;

    /**
     * Extra keys exchanged with child activities through their result intents; the three private
     * keys are used only for this activity's own saved instance state.
     */
    public static final String BUNDLE_KEY_ANNOUNCEMENT_TYPE = "bundle_key_announcement_type";
    public static final String BUNDLE_KEY_LOG_OUT = "bundle_key_log_out";
    public static final String BUNDLE_KEY_SUCCESSFUL_PAYMENT = "bundle_key_successful_payment";
    public static final String BUNDLE_KEY_SUCCESSFUL_PAYMENT_SHOW_CALENDAR = "bundle_key_successful_payment_show_calendar";
    public static final String BUNDLE_KEY_SUCCESSFUL_PAYMENT_NEXT_DUE_DAY = "bundle_key_successful_payment_next_due_day";
    public static final String BUNDLE_KEY_SETUP_AUTO_PAY = "bundle_key_setup_auto_pay";
    public static final String BUNDLE_KEY_SHOW_RATE_US = "bundle_key_show_rate_us";
    public static final String BUNDLE_KEY_HIGH_TRAFFIC_OPTION = "bundle_key_high_traffic_option";
    private static final String BUNDLE_KEY_HIDE_ANNOUNCEMENTS = "bundle_key_hide_announcements";
    private static final String BUNDLE_KEY_UNRATED_WO = "bundle_key_unrated_wo";
    private static final String BUNDLE_KEY_PROFILE_PHOTO_PATH = "bundle_key_profile_photo_path";

    /**
     * Active profile. The payment, inspection, custom page, contact and translation tasks write
     * their results into this object in place, and navToActivity passes it to every child activity
     * it starts.
     */
    protected ResidentProfile mProfile = new ResidentProfile();
    /**
     * Resident picked by a student guarantor in GuarantorResidentSelectionActivity. While it is
     * null for a guarantor profile, onProfileUpdated sends the user to that selection screen
     * instead of starting the load tasks.
     */
    protected GuarantorResident mResident;
    /**
     * Every profile of the signed-in user, copied from the launching intent. Two or more with none
     * selected triggers profile selection, and the selected profile's position in this list
     * becomes the index given to CafeSessionGrabber.
     */
    protected ArrayList<ResidentProfile> mResidentProfiles = new ArrayList<>();
    protected ArrayList<PropertyAnnouncement> mAnnouncements = new ArrayList<>();
    protected ArrayList<CustomPage> mCustomPages = new ArrayList<>();
    protected ArrayList<ResidentContact> mResidentContacts = new ArrayList<>();

    protected Dialog mProgressDialog;
    protected DrawerLayout mDrawerLayout;
    /**
     * Receivers of sendUpdateToListeners, in insertion order. Each rebuild in onProfileUpdated
     * removes the old name card and tile fragments from this list before adding their
     * replacements.
     */
    protected ArrayList<HomeActivityListener> mHomeActivityListeners = new ArrayList<>();
    /**
     * Narrative text from the contact list result; assigned only when ResidentContactListTask
     * finishes without an error message.
     */
    protected String mCustomNarrative;

    /**
     * Work orders still awaiting a rating, filled by WorkOrderTask. Kept in saved instance state
     * so the rating dialog opened from the announcement result still has them after the activity
     * is recreated.
     */
    private final ArrayList<Request> mUnratedRequests = new ArrayList<>();
    /**
     * Deep link text from the launching intent. handleDeepLinkIntent clears it once it matches the
     * resident advocacy link, so that link is acted on one time.
     */
    private String mDeepLinkParams = "";
    /**
     * Tiles and menu items from MenuSetGetTask, kept so TranslationsGetTask can send them again
     * after translations arrive and so getMenuItems can hand out the live list.
     */
    private final ArrayList<MenuItemData> mTileSet = new ArrayList<>();
    private final ArrayList<MenuItemData> mMenuItems = new ArrayList<>();
    /**
     * Completion flags, one per task that uses the progress dialog. Each task sets its flag
     * however it ends, and hideProgressDialog(false) dismisses only when all eight are true.
     * onProfileUpdated marks tasks a profile does not run as complete up front so they never hold
     * the dialog open.
     */
    private boolean mHasCompletedPropertyAnnouncementsGetTask = false;
    private boolean mHasCompletedPaymentInfoTask = false;
    private boolean mHasCompletedInspectionInfoTask = false;
    private boolean mHasCompletedMenuSetGetTask = false;
    private boolean mHasCompletedCustomPageTask = false;
    private boolean mHasCompletedResidentContactListTask = false;
    private boolean mHasCompletedWorkOrderTask = false;
    private boolean mHasCompletedTranslationTask = false;
    /**
     * Handles to running tasks, kept so each one can be cancelled before its replacement starts
     * and again in onStop.
     */
    private PropertyAnnouncementsGetTask mAnnouncementsGetTask;
    private PaymentInfoTask mPaymentInfoTask;
    private PushNotificationTokenSetTask mPushNotificationTokenSetTask;
    private InspectionInfoTask mInspectionInfoTask;
    private MenuSetGetTask mMenuSetGetTask;
    private CustomPageTask mCustomPageTask;
    private ResidentContactListTask mResidentContactListTask;
    private WorkOrderTask mWorkOrderTask;
    private TranslationsGetTask mTranslationsGetTask;
    private CustomNavigationView mNavigationView = null;
    /**
     * Path read by the code-200 result to build the profile photo. It is kept in instance state so
     * it survives recreation of this activity while another activity is in front.
     */
    private String mProfilePhotoPath = "";
    /**
     * True between onPause and onResume. Announcement and deep-link handling check it and, while
     * paused, set their waiting flag so onResume performs the action instead.
     */
    private boolean isPaused = false;
    private boolean mIsWaitingToShowAnnouncements = false;
    /**
     * Limits the announcement popup to one showing per screen; restored from saved state so a
     * recreated activity does not show it a second time.
     */
    private boolean mHasShownAnnouncements = false;
    private boolean mShowInspectionAnnouncement = false;
    private boolean mShowWorkOrderRatingAnnouncement = false;
    private boolean mIsRetryingPaymentInfoTask = false;
    private boolean mIsWaitingToHandleDeepLink = false;
    /**
     * Whether the welcome narrative has been shown. onStop resets it, so the first profile rebuild
     * after the activity is started again shows the message again.
     */
    private boolean mHasSeenWelcomeMessage = false;
    /**
     * Registered in onStart and unregistered in onStop with LocalBroadcastManager, so cloud
     * message broadcasts reach this screen only while it is started.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);
    /**
     * Background fetch that fills the smart home cache before the user taps the link; restarted
     * from onResume and onProfileUpdated.
     */
    private SmartHomeInfoPrefetchTask mSmartHomeInfoPrefetchTask = null;

    // Smart Home Unified
    private Dialog mSmartHomeLoadingDialog;
    /**
     * Last successful smart home web service result and the wall-clock time it was stored; null
     * with timestamp 0 means no entry. clearSmartHomeCache resets both at the start of every
     * profile update so data fetched for a previous profile is dropped.
     */
    private SmartHomeInfoGetWs mSmartHomeInfoCache = null;
    private long mSmartHomeInfoCacheTimestamp = 0;

    /**
     * Replaces a null profile with an empty ResidentProfile before returning it, so callers such
     * as the home fragments always get a non-null object.
     */
    public ResidentProfile getResidentProfile() {
        if (mProfile == null) mProfile = new ResidentProfile();
        return mProfile;
    }

    public GuarantorResident getGuarantorResident() {
        return mResident;
    }

    /**
     * Returns the field itself, not a copy; MenuSetGetTask clears and refills this list in place,
     * so a caller holding it sees later menu loads.
     */
    public ArrayList<MenuItemData> getMenuItems() {
        return mMenuItems;
    }

    /**
     * Sets up the toolbar and drawer, restores saved state, reads the profile, profile list and
     * deep link from the launching intent, then either sends the user to profile selection or
     * calls onProfileUpdated to build the screen. The fingerprint offer is started on both paths.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Common.checkUserInactivity(this);

        Common.setCustomTitle(this, getString(R.string.home));
        // The menu icon is tinted with the themed light colour before it becomes the up indicator;
        // onOptionsItemSelected turns a tap on it into opening or closing the drawer.
        Drawable iconDrawable = ContextCompat.getDrawable(this, R.drawable.ic_menu);
        if (iconDrawable != null) {
            iconDrawable.setColorFilter(ColorManager.getInstance().getColor(this, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(iconDrawable);
            // Common.IS_QA picks which content description the home button gets;
            // onCreateOptionsMenu repeats the same choice for the home menu item.
            if (Common.IS_QA) {
                getSupportActionBar().setHomeActionContentDescription(getString(R.string.acc_id_home_menu));
            } else {
                getSupportActionBar().setHomeActionContentDescription(getString(R.string.acc_id_home_navigation));
            }
        }

        setContentView(R.layout.activity_home);

        // If the signed-in username equals, ignoring case, the one stored for fingerprint sign-in,
        // the fingerprint-disabled flag is cleared. Both values default to an empty string, so two
        // unset preferences also count as a match.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        String currentUsername = prefs.getString(getString(R.string.pref_key_username), "");
        String usernameWithFingerprint = prefs.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");
        if (currentUsername.equalsIgnoreCase(usernameWithFingerprint)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(getString(R.string.pref_key_is_fingerprint_disabled), false);
            edit.commit();
        }

        // The home background gets a SRC_OVER tint from the colour manager; for limited-access
        // profiles onProfileUpdated later shrinks this view to 500 px high.
        Drawable drawable = ColorManager.getInstance().getDrawable(this, R.drawable.background_home);
        drawable.setColorFilter(ColorManager.getInstance().getColor(this, R.color.home_bg_tint), PorterDuff.Mode.SRC_OVER);
        findViewById(R.id.background_activity_home).setBackground(drawable);

        // The navigation view needs its listener and activity set before onProfileUpdated calls
        // initView on it later in this method.
        mNavigationView = findViewById(R.id.cnv_activity_home_nav_view);
        mNavigationView.setMenuLinkListener(this);
        mNavigationView.setActivity(this);
        mDrawerLayout = findViewById(R.id.drawer_activity_home_layout);

        // Restores state written by onSaveInstanceState and removes each key after reading it. Any
        // exception is logged and startup carries on with the field defaults, so a bad saved
        // bundle does not stop the screen from loading.
        try {
            if (savedInstanceState != null) {
                if (savedInstanceState.getString(BUNDLE_KEY_PROFILE_PHOTO_PATH) != null) {
                    mProfilePhotoPath = savedInstanceState.getString(BUNDLE_KEY_PROFILE_PHOTO_PATH);
                    savedInstanceState.remove(BUNDLE_KEY_PROFILE_PHOTO_PATH);
                }
                if (savedInstanceState.getSerializable(BUNDLE_KEY_UNRATED_WO) != null) {
                    mUnratedRequests.clear();
                    ArrayList<Request> unratedRequests = (ArrayList<Request>) savedInstanceState.getSerializable(BUNDLE_KEY_UNRATED_WO);
                    if (unratedRequests != null)
                        mUnratedRequests.addAll(unratedRequests);
                    savedInstanceState.remove(BUNDLE_KEY_UNRATED_WO);
                }
                // getBoolean returns false for a missing key, so a saved bundle without it allows
                // the announcement popup again.
                mHasShownAnnouncements = savedInstanceState.getBoolean(BUNDLE_KEY_HIDE_ANNOUNCEMENTS);
                savedInstanceState.remove(BUNDLE_KEY_HIDE_ANNOUNCEMENTS);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        // Get resident and profile info
        if (getIntent() != null && getIntent().getExtras() != null) {
            // Profile and resident arrive as Serializable extras; absent keys keep the defaults,
            // an empty ResidentProfile and a null resident.
            Bundle bundle = getIntent().getExtras();
            if (bundle.getSerializable("bundle_key_selected_profile") != null) {
                mProfile = (ResidentProfile) bundle.getSerializable("bundle_key_selected_profile");
            }
            if (bundle.getSerializable("bundle_key_selected_resident") != null) {
                mResident = (GuarantorResident) bundle.getSerializable("bundle_key_selected_resident");
            }
        }

        // Copies the profile list from the intent. With no list and no named profile, neither
        // branch below calls onProfileUpdated, so no tasks start until a child activity returns a
        // profile.
        mResidentProfiles.clear();
        if (getIntent() != null && getIntent().getExtras() != null) {
            ArrayList<ResidentProfile> profiles = (ArrayList<ResidentProfile>) getIntent().getExtras().getSerializable("bundle_key_profiles");
            if (profiles != null)
                mResidentProfiles.addAll(profiles);
            getIntent().getExtras().remove("bundle_key_profiles");

            // A missing deep link stays an empty string, which handleDeepLinkIntent treats as
            // nothing to do.
            if (getIntent().getExtras().containsKey("bundle_key_deep_link_params"))
                mDeepLinkParams = getIntent().getExtras().getString("bundle_key_deep_link_params", "");
            getIntent().removeExtra("bundle_key_deep_link_params");
        }

        // A profile counts as selected only when its full name is non-empty. With two or more
        // profiles and none selected, ProfileSelectionActivity is opened and its choice returns as
        // INTENT_REQUEST_CODE_PROFILE_SELECTION; with exactly one profile it is applied below
        // without asking.
        if (mResidentProfiles.size() > 1 && (mProfile == null || mProfile.getFullName() == null || mProfile.getFullName().isEmpty())) {
            Intent intent = new Intent(this, ProfileSelectionActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("bundle_key_profiles", mResidentProfiles);
            intent.putExtras(bundle);
            startActivityForResult(intent, INTENT_REQUEST_CODE_PROFILE_SELECTION);

            // The fingerprint offer is started here as well because the early return skips the
            // call at the end of onCreate.
            showFingerprintSetup();
            return;
        }

        // Order of preference: a named profile from the intent, else the first entry of the
        // profile list.
        if (mProfile != null && mProfile.getFullName() != null && !mProfile.getFullName().isEmpty()) {
            // Profile is already loaded
            onProfileUpdated(mProfile);
        } else if (!mResidentProfiles.isEmpty()) {
            // Only one profile, set it automatically
            onProfileUpdated(mResidentProfiles.get(0));
        }

        showFingerprintSetup();
    }

    /**
     * Registers the broadcast receiver and restarts a payment load that onStop interrupted.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Push notification, update only if the app is currently open
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));

        // A payment info load cancelled by onStop starts again here.
        if (mPaymentInfoTask != null && mPaymentInfoTask.isCancelled() && !mPaymentInfoTask.mHasFailed && !mHasCompletedPaymentInfoTask) {
            // The conditions pick out a task cancelled from outside: mHasFailed false excludes the
            // task's own failure path, which retries by itself, and the completion flag excludes a
            // task that already delivered. A new instance is needed because an AsyncTask can be
            // executed only once.
            mPaymentInfoTask = new PaymentInfoTask();
            mPaymentInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs at most one deferred action per resume, and a pending deep link takes priority over the
     * waiting announcement popup. It then refreshes the smart home cache in the background when
     * the profile offers smart home, the network is reachable and a profile id is stored.
     */
    @Override
    protected void onResume() {
        super.onResume();

        isPaused = false;
        Common.HIDE_BIOMETRIC_ON_LOGIN = false;

        if (mIsWaitingToHandleDeepLink) {
            mIsWaitingToHandleDeepLink = false;
            handleDeepLinkIntent();
        } else if (mIsWaitingToShowAnnouncements && !mHasShownAnnouncements) {
            // Both flags change before navigating, so a second resume before the popup returns
            // does not open another one.
            mIsWaitingToShowAnnouncements = false;
            mHasShownAnnouncements = true;

            Bundle blankActivityBundle = new Bundle();
            blankActivityBundle.putString("bundle_key_start_with_fragment_name", PropertyAnnouncementPopupFragment.class.getCanonicalName());
            blankActivityBundle.putSerializable("bundle_key_selected_profile", mProfile);
            blankActivityBundle.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", INTENT_REQUEST_CODE_ANNOUNCEMENT);
            navToActivity(BlankActivity.class, blankActivityBundle);
        }

        // The prefetch needs a non-empty stored profile id. A prefetch still running is cancelled
        // first so only the newest one fills the cache.
        if (mProfile != null && mProfile.shouldShowSmartHome() && WebServiceUtil.hasNetworkConnectivity(this)) {
            SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
            String pmUserExResXRefId = prefs.getString(getString(R.string.pref_key_pmuserexresxrefid), "");
            if (!pmUserExResXRefId.isEmpty()) {
                if (mSmartHomeInfoPrefetchTask != null) mSmartHomeInfoPrefetchTask.cancel(true);
                mSmartHomeInfoPrefetchTask = new SmartHomeInfoPrefetchTask();
                mSmartHomeInfoPrefetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Only records the paused state; running tasks continue and any popup they would open is
     * deferred through the waiting flags.
     */
    @Override
    protected void onPause() {
        super.onPause();

        isPaused = true;
    }

    /**
     * Unregisters the receiver and cancels every running task with interruption, so each one's
     * onCancelled runs on the UI thread. PaymentInfoTask tells this outside cancel apart through
     * mHasFailed so onStart can restart it; the other loaders mark themselves complete and are not
     * reloaded until the next profile update.
     */
    @Override
    protected void onStop() {
        // Push notification, stop monitoring activity
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

        try {
            if (mAnnouncementsGetTask != null) mAnnouncementsGetTask.cancel(true);
            if (mPaymentInfoTask != null) mPaymentInfoTask.cancel(true);
            if (mPushNotificationTokenSetTask != null) mPushNotificationTokenSetTask.cancel(true);
            if (mInspectionInfoTask != null) mInspectionInfoTask.cancel(true);
            if (mMenuSetGetTask != null) mMenuSetGetTask.cancel(true);
            if (mCustomPageTask != null) mCustomPageTask.cancel(true);
            if (mResidentContactListTask != null) mResidentContactListTask.cancel(true);
            if (mWorkOrderTask != null) mWorkOrderTask.cancel(true);
            if (mTranslationsGetTask != null) mTranslationsGetTask.cancel(true);
            if (mSmartHomeInfoPrefetchTask != null) mSmartHomeInfoPrefetchTask.cancel(true);
            // Cleared so the welcome narrative shows again on the next profile rebuild after the
            // activity restarts.
            mHasSeenWelcomeMessage = false;
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }

    /**
     * Writes the three private keys that onCreate reads back. An empty photo path and an empty
     * unrated list are left out, and onCreate treats a missing key as no data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(BUNDLE_KEY_HIDE_ANNOUNCEMENTS, mHasShownAnnouncements);

        if (mProfilePhotoPath != null && !mProfilePhotoPath.isEmpty()) {
            outState.putString(BUNDLE_KEY_PROFILE_PHOTO_PATH, mProfilePhotoPath);
        }

        if (mUnratedRequests != null && !mUnratedRequests.isEmpty()) {
            outState.putSerializable(BUNDLE_KEY_UNRATED_WO, mUnratedRequests);
        }
    }

    /**
     * Inflates nothing; it walks the items already present, sets the home item's content
     * description and disables the hidden action with an empty description. Returning true keeps
     * the menu shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == android.R.id.home) {
                if (Common.IS_QA) {
                    MenuItemCompat.setContentDescription(item, getString(R.string.acc_id_home_menu));
                } else {
                    MenuItemCompat.setContentDescription(item, getString(R.string.acc_id_home_navigation));
                }
            } else if (item.getItemId() == R.id.action_hidden) {
                MenuItemCompat.setContentDescription(item, "");
                item.setEnabled(false);
            }
        }
        return true;
    }

    /**
     * The home button toggles the drawer; when closing, the navigation menu is collapsed first so
     * it reopens folded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mNavigationView.collapseMenu();
                mDrawerLayout.closeDrawer(Gravity.START);
            } else {
                mDrawerLayout.openDrawer(Gravity.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the result of every child activity. A cancelled high-traffic workflow turns that
     * workflow off and rebuilds. Otherwise a result code other than OK or CANCELED shows a generic
     * error and stops, except for fingerprint sign-in. The switch then acts per request code, and
     * finally any result carrying BUNDLE_KEY_SHOW_RATE_US may open the rate-us dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Collapsing first means every return from a child screen leaves the drawer menu folded.
        mNavigationView.collapseMenu();

        if (requestCode == INTENT_REQUEST_CODE_HIGH_TRAFFIC_WORKFLOW && resultCode == RESULT_CANCELED) {
            mProfile.setShowHighTrafficWorkflow(false);
            onProfileUpdated(mProfile);
            return;
        } else {
            // Example: a child that finishes with RESULT_FIRST_USER (1) for the payment code gets
            // the error snackbar, and neither the switch nor the rate-us check runs.
            if (requestCode != INTENT_REQUEST_CODE_FINGERPRINT_SIGN_IN && resultCode != RESULT_CANCELED && resultCode != RESULT_OK) {
                Snackbar.make(findViewById(R.id.activity_home_content_container), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                return;
            }
        }

        switch (requestCode) {
            // The profile chosen in ProfileSelectionActivity goes through onProfileUpdated, which
            // ignores a null profile.
            case INTENT_REQUEST_CODE_PROFILE_SELECTION:
                if (data != null && data.getExtras() != null) {
                    ResidentProfile profile = (ResidentProfile) data.getExtras().getSerializable("bundle_key_selected_profile");
                    onProfileUpdated(profile);
                }
                break;
            // Only RESULT_OK reaches this case, since a cancelled workflow returned above. Payment
            // opens the one-time payment screen, whose result returns as MAKE_ONE_TIME_PAYMENT.
            // WorkOrder turns the workflow off, rebuilds the screen and opens the maintenance
            // history link as if it had been tapped in the drawer.
            case INTENT_REQUEST_CODE_HIGH_TRAFFIC_WORKFLOW:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String option = data.getExtras().getString(BUNDLE_KEY_HIGH_TRAFFIC_OPTION);
                    if (option != null && !option.isEmpty()) {
                        // The returned string must match a HighTrafficOption constant name
                        // exactly, because valueOf does the conversion.
                        Common.HighTrafficOption highTrafficOption = Common.HighTrafficOption.valueOf(option);
                        if (highTrafficOption == Common.HighTrafficOption.Payment) {
                            Intent intent = new Intent(this, PaymentMakeOneTimeActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("bundle_key_selected_profile", mProfile);
                            bundle.putSerializable("bundle_key_selected_resident", Common.getGuarantorResident(this));
                            intent.putExtras(bundle);
                            startActivityForResult(intent, HomeActivity.INTENT_REQUEST_CODE_MAKE_ONE_TIME_PAYMENT);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        } else if (highTrafficOption == Common.HighTrafficOption.WorkOrder) {
                            mProfile.setShowHighTrafficWorkflow(false);
                            onProfileUpdated(mProfile);

                            Bundle bundle = new Bundle();
                            bundle.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", INTENT_REQUEST_CODE_REQUEST_WORK_ORDER);
                            onMenuItemClicked(new CustomNavigationView.GridLink(getString(R.string.menu_wo_history), CommonActivity.class, bundle, null, getString(R.string.acc_id_menu_maintenance_history)));
                        }
                    }
                }
                break;
            // A returned profile replaces mProfile directly, without onProfileUpdated, so no tasks
            // restart and preferences are not rewritten.
            case INTENT_REQUEST_CODE_PAYMENT:
                if (data != null && data.getExtras() != null) {
                    ResidentProfile profile = (ResidentProfile) data.getExtras().getSerializable("bundle_key_selected_profile");
                    if (profile != null)
                        mProfile = profile;
                }
                break;
            // A cancelled payment only ends the high-traffic workflow if it was on. A completed
            // payment signs the user out when in that workflow, then reloads payment info and
            // follows up with the autopay setup screen, the rate-us dialog or a calendar reminder
            // for the next due date, checked in that order.
            case INTENT_REQUEST_CODE_MAKE_ONE_TIME_PAYMENT:
                if (resultCode == RESULT_CANCELED) {
                    if (mProfile.showHighTrafficWorkflow()) {
                        mProfile.setShowHighTrafficWorkflow(false);
                        onProfileUpdated(mProfile);
                    }
                    break;
                }
                if (mProfile.showHighTrafficWorkflow()) {
                    // User made payment
                    Common.logout(this);
                }
                // Cancelling first stops the old task's onPostExecute from running and overwriting
                // the new balance; resetting the flag keeps the progress dialog open for the
                // reload.
                if (mPaymentInfoTask != null) mPaymentInfoTask.cancel(true);
                mHasCompletedPaymentInfoTask = false;
                mPaymentInfoTask = new PaymentInfoTask();
                mPaymentInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                if (data != null && data.getExtras() != null) {
                    if (data.getExtras().getBoolean(BUNDLE_KEY_SETUP_AUTO_PAY)) {
                        Intent intent = new Intent(this, BlankActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("bundle_key_selected_profile", mProfile);
                        bundle.putString("bundle_key_start_with_fragment_name", PaymentAutopayStartFragment.class.getCanonicalName());
                        bundle.putString("bundle_key_fragment_title", getString(R.string.menu_payments_auto_pay));
                        intent.putExtras(bundle);
                        // Autopay setup reuses INTENT_REQUEST_CODE_PAYMENT so the profile it
                        // returns is picked up by that case.
                        startActivityForResult(intent, INTENT_REQUEST_CODE_PAYMENT);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    } else if (data.getExtras().getBoolean(BUNDLE_KEY_SUCCESSFUL_PAYMENT)) {
                        if (!isFinishing())
                            Common.logAnalyticCustom(this, Common.AnalyticsEvent.PaymentOneTimeMade.name());
                        // The rate-us extra is removed because this branch already shows the
                        // dialog; otherwise the check after the switch would open it a second
                        // time.
                        data.removeExtra(BUNDLE_KEY_SHOW_RATE_US);
                        PropertyRatingReview.showRateUsDialog(this, false);
                    } else if (data.getExtras().getBoolean(BUNDLE_KEY_SUCCESSFUL_PAYMENT_SHOW_CALENDAR)) {
                        if (!isFinishing())
                            Common.logAnalyticCustom(this, Common.AnalyticsEvent.PaymentOneTimeMade.name());
                        try {
                            // Without the due-day extra, nextDue stays at the current time. Only
                            // an extra that is present but null falls back to midnight on day 1 of
                            // the following month, with seconds and milliseconds zeroed.
                            Calendar nextDue = Calendar.getInstance();
                            if (data.getExtras().containsKey(BUNDLE_KEY_SUCCESSFUL_PAYMENT_NEXT_DUE_DAY))
                                nextDue = (Calendar) data.getExtras().getSerializable(BUNDLE_KEY_SUCCESSFUL_PAYMENT_NEXT_DUE_DAY);
                            if (nextDue == null) {
                                nextDue = Calendar.getInstance();
                                nextDue.add(Calendar.MONTH, 1);
                                nextDue.set(Calendar.DATE, 1);
                                nextDue.set(Calendar.HOUR_OF_DAY, 0);
                                nextDue.set(Calendar.MINUTE, 0);
                                nextDue.set(Calendar.SECOND, 0);
                                nextDue.set(Calendar.MILLISECOND, 0);
                            }
                            // ACTION_EDIT with the event MIME type opens a calendar editor
                            // prefilled with the reminder title and a 60,000 ms span; if no app
                            // can handle it, the exception is logged and nothing else happens.
                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            intent.setType("vnd.android.cursor.item/event");
                            intent.putExtra(CalendarContract.Events.TITLE, getString(R.string.payment_pay_reminder_title));
                            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, nextDue.getTimeInMillis());
                            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, nextDue.getTimeInMillis() + 60 * 1000);
                            startActivity(intent);
                        } catch (Exception e) {
                            Common.logException(e);
                        }
                    }
                }
                break;
            // Settings returns either a changed profile, which triggers a rebuild, or a sign-out
            // request. Sign-out clears the push-notification sign-in state and finishes this
            // activity with RESULT_OK and the has_launched and hide_biometric extras.
            case INTENT_REQUEST_CODE_SETTINGS:
                if (data != null && data.getExtras() != null) {
                    if (data.getExtras().getSerializable("bundle_key_selected_profile") != null) {
                        onProfileUpdated((ResidentProfile) data.getExtras().getSerializable("bundle_key_selected_profile"));
                    } else if (data.getExtras().getBoolean(BUNDLE_KEY_LOG_OUT)) {
                        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean(getString(R.string.pref_key_push_notification_is_user_signed_in), false);
                        edit.putString(getString(R.string.pref_key_push_notification_pmuserexresxrefid), "");
                        edit.commit();

                        Intent intent = new Intent();
                        intent.putExtra("bundle_key_has_launched", true);
                        intent.putExtra("bundle_key_hide_biometric", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            // After the fingerprint offer closes, the screen is rebuilt when a named profile
            // exists, unless the announcement popup is still waiting to show.
            case INTENT_REQUEST_CODE_FINGERPRINT_SIGN_IN:
                if (mProfile != null && mProfile.getFullName() != null && !mProfile.getFullName().isEmpty() && !mIsWaitingToShowAnnouncements) {
                    onProfileUpdated(mProfile);
                }
                break;
            // The announcement popup reports which follow-up the user chose: a work-order rating
            // opens the rating dialog over mUnratedRequests, a property review opens the category
            // picker, and any other type needs nothing here. The string must match an
            // AnnouncementEventType name exactly.
            case INTENT_REQUEST_CODE_ANNOUNCEMENT:
                if (data != null && data.getExtras() != null && data.getExtras().getString(BUNDLE_KEY_ANNOUNCEMENT_TYPE) != null) {
                    PropertyAnnouncement.AnnouncementEventType eventType = PropertyAnnouncement.AnnouncementEventType.valueOf(data.getExtras().getString(BUNDLE_KEY_ANNOUNCEMENT_TYPE));
                    if (eventType == PropertyAnnouncement.AnnouncementEventType.WoRating) {
                        RequestRating.showWORatingDialog(this, mUnratedRequests, null);
                    } else if (eventType == PropertyAnnouncement.AnnouncementEventType.PropertyReview) {
                        PropertyRatingReview.showPropertyReviewCategoryDialog(this);
                    }
                }
                break;
            // The returned resident replaces mResident even if it is null. Its autopay label, when
            // present, goes through translateContent and then translateCustomLabel into the
            // profile before the rebuild.
            case INTENT_REQUEST_CODE_RESIDENT_SELECTION:
                if (data != null && data.getExtras() != null) {
                    mResident = (GuarantorResident) data.getExtras().getSerializable("bundle_key_selected_resident");
                }
                if (mResident != null && mResident.getAutopayLabel() != null && !mResident.getAutopayLabel().isEmpty() && mProfile != null) {
                    mProfile.setAutopayLabel(Translator.translateCustomLabel(this, Translator.translateContent(this, mResident.getAutopayLabel())));
                }
                onProfileUpdated(mProfile);
                break;
            // Code 100 carries a picked image URI. The stream is decoded to a Bitmap here and
            // PhotoFromBitmapTask encodes and stores it. OutOfMemoryError is caught by its own
            // clause because it is an Error, not an Exception.
            case 100:
                InputStream inputStream = null;
                try {
                    if (data != null && data.getData() != null) {
                        inputStream = getContentResolver().openInputStream(data.getData());
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        new PhotoFromBitmapTask().execute(bitmap);
                    }
                } catch (FileNotFoundException e) {
                    Common.logException(e);
                } catch (OutOfMemoryError e) {
                    Common.logException(e);
                } catch (Exception e) {
                    Common.logException(e);
                } finally {
                    try {
                        // The stream is closed after decodeStream has read it, whether decoding
                        // succeeded or threw.
                        if (inputStream != null) inputStream.close();
                    } catch (Exception e) {
                        Common.logException(e);
                    }
                }
                break;
            // Code 200 rebuilds the photo from mProfilePhotoPath, the path set through
            // setProfilePhotoPath or restored from instance state.
            case 200:
                try {
                    new PhotoFromFileTask().execute(mProfilePhotoPath);
                } catch (OutOfMemoryError e) {
                    Common.logException(e);
                } catch (Exception e) {
                    Common.logException(e);
                }
                break;
            default:
                break;
        }

        // Runs for every request code that did not return early. The extra is removed after
        // reading so the same result is not acted on twice.
        if (data != null && data.getExtras() != null) {
            // Show the rate us dialog if requested
            if (data.getExtras().containsKey(BUNDLE_KEY_SHOW_RATE_US)) {
                if (data.getExtras().getBoolean(BUNDLE_KEY_SHOW_RATE_US))
                    PropertyRatingReview.showRateUsDialog(this, false);
                data.removeExtra(BUNDLE_KEY_SHOW_RATE_US);
            }
        }

    }

    /**
     * Back never leaves directly; it asks to sign out. Confirming clears cookies for the
     * previously stored profile id, blanks the session id and push sign-in state, and finishes
     * with RESULT_OK and the has_launched, time_out (false) and hide_biometric extras. Cancelling
     * only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        try {
            Common.hideSoftKeyboard(this);
            AlertDialog dialog = Common.createWarningDialog(this, "", getString(R.string.dialog_sign_out), getString(R.string.sign_out), getString(android.R.string.cancel), (dialog1, which) -> {
                // Log out user
                SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                String pmUserExResXRefId = prefs.getString(getString(R.string.pref_key_previous_user_pmuserexresxrefid), "");
                Common.clearCookies(this, pmUserExResXRefId);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(getString(R.string.pref_key_session_id), "");
                edit.commit();

                // Preferences are read again and a second editor is used; both commits are
                // synchronous, so both writes are on disk before finish runs.
                prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                edit = prefs.edit();
                edit.putBoolean(getString(R.string.pref_key_push_notification_is_user_signed_in), false);
                edit.putString(getString(R.string.pref_key_push_notification_pmuserexresxrefid), "");
                edit.commit();

                Intent intent = new Intent();
                intent.putExtra("bundle_key_has_launched", true);
                intent.putExtra("flag_key_time_out", false);
                intent.putExtra("bundle_key_hide_biometric", true);
                setResult(RESULT_OK, intent);
                finish();
            }, null);
            // In QA builds the dialog buttons get content descriptions; a null dialog from
            // createWarningDialog skips this.
            if (dialog != null && Common.IS_QA) {
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setContentDescription(getString(R.string.acc_id_log_out));
                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setContentDescription(getString(R.string.acc_id_cancel_dialog));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared failure path for the tasks: shows the message, sends PAYMENT_INFO_REQUEST_END
     * whichever task failed, and tries a non-forced dialog close, which succeeds only if every
     * completion flag is already true.
     */
    private void onAsyncTaskFailed(String errorMessage) {
        Snackbar.make(findViewById(R.id.activity_home_content_container), errorMessage, Snackbar.LENGTH_LONG).show();
        sendUpdateToListeners(EVENT_PAYMENT_INFO_REQUEST_END, null);
        hideProgressDialog(false);
    }

    /**
     * Starts a child activity with the current resident and profile added to the extras and
     * KEY_START_ACTIVITY_FOR_RESULT_CODE as the request code; with no code it uses 0, which the
     * switch in onActivityResult ignores. A Bundle holding both deepLink and a custom page in its
     * fragment args is treated instead as an external link, launched from the page URL with Play
     * Store fallbacks.
     */
    public void navToActivity(Class<?> tar, Bundle extras) {
        if (tar == null) return;

        Intent intent = new Intent(this, tar);
        if (extras == null) extras = new Bundle();
        if (extras.containsKey("deepLink") && extras.containsKey("bundle_key_start_fragment_with_args")) {
            // Custom page deep link, parse the Intent from its URL and open it directly
            Bundle fragmentBundle = extras.getBundle("bundle_key_start_fragment_with_args");
            if (fragmentBundle != null && fragmentBundle.containsKey("custom_page_detail")) {
                CustomPage customPage = (CustomPage) fragmentBundle.getSerializable("custom_page_detail");
                if (customPage != null) {
                    try {
                        // URI_INTENT_SCHEME accepts the intent: form as well as plain URLs; a
                        // malformed URL throws here and ends in the generic error dialog from the
                        // outer catch.
                        Intent deepLinkIntent = Intent.parseUri(customPage.getUrl(), Intent.URI_INTENT_SCHEME);
                        restrictToBrowsableIntent(deepLinkIntent);

                        try {
                            startActivityForResult(deepLinkIntent, 200);
                        } catch (Exception e) {
                            // App isn't installed, navigate to play store if the intent names a package
                            if (deepLinkIntent.getPackage() != null) {
                                // A launch failure for an intent that names a package sends the
                                // user to that package's store page.
                                Common.navigateToPlayStoreFromPackageName(this, deepLinkIntent.getPackage());
                            } else {
                                // Try again using the URL as the package name
                                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                // The second attempt uses the whole URL string as the package of a
                                // bare ACTION_VIEW intent; when that also fails, the store page
                                // for that package is opened if a package is set.
                                intent2.setPackage(customPage.getUrl());
                                try {
                                    startActivityForResult(intent2, 200);
                                } catch (Exception e1) {
                                    // App isn't installed anyway, navigate to play store
                                    if (intent2.getPackage() != null) {
                                        Common.navigateToPlayStoreFromPackageName(this, intent2.getPackage());
                                    } else {
                                        // This throw is caught by the outer handler, which shows
                                        // the generic error dialog.
                                        throw new ActivityNotFoundException();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Common.createInformationDialog(this, getString(R.string.err_msg_general), "");
                    }
                }

                // Reached only when the args held custom_page_detail, so a null page here also
                // starts nothing; args without that key fall through to the normal launch below.
                return;
            }
        }
        // Every normal launch carries the current resident and profile; include_res_profiles also
        // adds the full profile list, or an empty list when it is null.
        extras.putSerializable("bundle_key_selected_resident", mResident);
        extras.putSerializable("bundle_key_selected_profile", mProfile);
        if (extras.containsKey("include_res_profiles")) {
            extras.putSerializable("bundle_key_profiles", mResidentProfiles == null ? new ArrayList<ResidentProfile>() : mResidentProfiles);
        }
        intent.putExtras(extras);
        startActivityForResult(intent, extras.containsKey("KEY_START_ACTIVITY_FOR_RESULT_CODE") ? extras.getInt("KEY_START_ACTIVITY_FOR_RESULT_CODE") : 0);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Narrows an intent parsed from a custom page URL. CATEGORY_BROWSABLE limits resolution to
     * activities that accept browsable launches, clearing component and selector removes any
     * explicit target, and masking out the four grant flags means the launched app receives no
     * read, write, persistable or prefix URI permission from this app.
     */
    private void restrictToBrowsableIntent(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
    }

    /**
     * Must be called before starting the activity that returns with code 200, since that result
     * reads this path.
     */
    public void setProfilePhotoPath(String photoPath) {
        mProfilePhotoPath = photoPath;
    }

    /**
     * Applies a profile and rebuilds the screen. It clears the smart home cache, blanks the
     * session id when the profile id changed, adjusts the high-traffic flag and stores ids in
     * preferences. Then high-traffic mode loads only payment info, full access starts the loaders
     * and rebuilds the fragments, and limited access shows a reduced layout. Task callbacks call
     * it again when they switch the high-traffic workflow off.
     */
    private void onProfileUpdated(ResidentProfile profile) {
        if (profile == null) return;

        clearSmartHomeCache();
        // The session is reset only when both the old and new ids are non-empty and differ by a
        // case-sensitive compareTo; an empty id on either side keeps the session.
        if (mProfile != null
                && mProfile.getPmUserExResXRefId() != null && !mProfile.getPmUserExResXRefId().isEmpty()
                && profile.getPmUserExResXRefId() != null && !profile.getPmUserExResXRefId().isEmpty()
                && mProfile.getPmUserExResXRefId().compareTo(profile.getPmUserExResXRefId()) != 0) {
            // User selected a different profile, reset session
            SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(getString(R.string.pref_key_session_id), "");
            edit.commit();
        }

        // A profile flagged for high traffic that is a maintenance-only portal or a student
        // guarantor ends with the flag false, so those profiles never take the high-traffic branch
        // below.
        profile.setShowHighTrafficWorkflow(profile.showHighTrafficWorkflow() && !profile.isMaintenanceOnlyPortal() && !profile.isStudentGuarantor());
        mProfile = profile;
        mNavigationView.initView();

        Bundle bundle;
        // The current profile is written back into the launching intent with putExtras, which
        // merges it into the intent's own extras so later reads of getIntent() see it.
        if (getIntent() != null) {
            if (getIntent().getExtras() == null)
                bundle = new Bundle();
            else
                bundle = getIntent().getExtras();

            if (bundle.containsKey("bundle_key_selected_profile")) {
                bundle.remove("bundle_key_selected_profile");
            }
            bundle.putSerializable("bundle_key_selected_profile", mProfile);
            // Store the resident profile in the intent extras
            getIntent().putExtras(bundle);
        }
        // Cookies are cleared for the new profile id; the id is stored under the previous-user,
        // current and push-notification keys, the payment manager and PWIO flags are saved, and
        // the three widget values are blanked.
        Common.clearCookies(this, mProfile.getPmUserExResXRefId());
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(getString(R.string.pref_key_previous_user_pmuserexresxrefid), mProfile.getPmUserExResXRefId());
        edit.putString(getString(R.string.pref_key_pmuserexresxrefid), mProfile.getPmUserExResXRefId());
        edit.putBoolean(getString(R.string.pref_key_resident_is_using_payment_manager), mProfile.isUsingPaymentManager());
        edit.putBoolean(getString(R.string.pref_key_resident_is_using_pwio), mProfile.isUsingPWIO());
        edit.putString(getString(R.string.pref_key_push_notification_pmuserexresxrefid), mProfile.getPmUserExResXRefId());
        edit.putString(getString(R.string.pref_key_username_widget), "");
        edit.putString(getString(R.string.pref_key_password_widget), "");
        edit.putString(getString(R.string.pref_key_pmuserexresxrefid_widget), "");
        edit.commit();

        // High-traffic path: only the payment load runs. Its onPostExecute then opens the
        // high-traffic popup or, when no one-time method is enabled, switches the workflow off and
        // calls this method again, which then skips this branch.
        if (!mProfile.hasLimitedAccess() && mProfile.showHighTrafficWorkflow() && !mProfile.isMaintenanceOnlyPortal()) {
            sendUpdateToListeners(EVENT_PROFILE_UPDATED, null);

            if (mPaymentInfoTask != null) mPaymentInfoTask.cancel(true);
            mHasCompletedPaymentInfoTask = false;
            mPaymentInfoTask = new PaymentInfoTask();
            mPaymentInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!mProfile.hasLimitedAccess()) {
            // Notification channels and token registration run for every full-access profile,
            // before the branch below picks what to open.
            configurePushNotification();

            // The move-in tracker takes over: it opens a web view in BlankActivity with
            // startActivity, not for a result, and none of the load tasks start.
            if (mProfile.showMoveInTracker() && mProfile.getCaffeineResPortalUrl() != null && !mProfile.getCaffeineResPortalUrl().isEmpty()) {
                Bundle webviewArgs = new Bundle();
                webviewArgs.putSerializable("bundle_key_url", mProfile.getCaffeineResPortalUrl());
                webviewArgs.putSerializable("bundle_key_title", getString(R.string.move_in_tracker).toUpperCase());
                webviewArgs.putBoolean("bundle_key_can_go_back", false);
                webviewArgs.putBoolean("bundle_key_show_cancel", false);
                webviewArgs.putBoolean("bundle_key_allow_zoom", true);
                webviewArgs.putString("bundle_key_web_view_type", Common.WebViewType.MoveInTracker.name());

                Bundle blankActivityArgs = new Bundle();
                blankActivityArgs.putParcelable("bundle_key_start_fragment_with_args", webviewArgs);
                blankActivityArgs.putString("bundle_key_fragment_title", getString(R.string.move_in_tracker).toUpperCase());
                blankActivityArgs.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());

                Intent intent = new Intent(this, BlankActivity.class);
                intent.putExtras(blankActivityArgs);
                startActivity(intent);
            } else if (mProfile.isStudentGuarantor() && mResident == null) {
                // A guarantor without a chosen resident picks one first; the
                // INTENT_REQUEST_CODE_RESIDENT_SELECTION result calls back here with mResident
                // set.
                Intent intent = new Intent(this, GuarantorResidentSelectionActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putSerializable("bundle_key_selected_profile", mProfile);
                intent.putExtras(bundle2);
                startActivityForResult(intent, INTENT_REQUEST_CODE_RESIDENT_SELECTION);
            } else {
                // Start all the tasks
                if (!mProfile.isMaintenanceOnlyPortal()) {
                    // Each loader restarts the same way: cancel the old task so its callbacks do
                    // not run, reset its completion flag, then execute a new instance on the
                    // thread pool so the loads run in parallel rather than queued behind each
                    // other as execute() would.
                    if (mPaymentInfoTask != null) mPaymentInfoTask.cancel(true);
                    mHasCompletedPaymentInfoTask = false;
                    mPaymentInfoTask = new PaymentInfoTask();
                    mPaymentInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Marked complete because maintenance-only portals load no payment info, so
                    // hideProgressDialog does not wait for it.
                    mHasCompletedPaymentInfoTask = true;
                }

                if (!mProfile.isStudentGuarantor()) {
                    // Guarantor doesn't support these calls
                    if (mAnnouncementsGetTask != null) mAnnouncementsGetTask.cancel(true);
                    mHasCompletedPropertyAnnouncementsGetTask = false;
                    mAnnouncementsGetTask = new PropertyAnnouncementsGetTask();
                    mAnnouncementsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    if (mInspectionInfoTask != null) mInspectionInfoTask.cancel(true);
                    mHasCompletedInspectionInfoTask = false;
                    mInspectionInfoTask = new InspectionInfoTask();
                    mInspectionInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    if (mCustomPageTask != null) mCustomPageTask.cancel(true);
                    mHasCompletedCustomPageTask = false;
                    mCustomPageTask = new CustomPageTask();
                    mCustomPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    if (mResidentContactListTask != null) mResidentContactListTask.cancel(true);
                    mHasCompletedResidentContactListTask = false;
                    mResidentContactListTask = new ResidentContactListTask();
                    mResidentContactListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // Work-order ratings load only when the profile uses them; otherwise the flag
                    // is set and the rating announcement turned off so showAnnouncements neither
                    // waits for nor shows it.
                    if (mProfile.isUsingWorkOrderRating()) {
                        if (mWorkOrderTask != null) mWorkOrderTask.cancel(true);
                        mHasCompletedWorkOrderTask = false;
                        mWorkOrderTask = new WorkOrderTask();
                        mWorkOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        mHasCompletedWorkOrderTask = true;
                        mShowWorkOrderRatingAnnouncement = false;
                    }
                } else {
                    // Guarantor branch: the five tasks it skips are marked complete so the
                    // progress dialog and showAnnouncements can proceed without them.
                    mHasCompletedPropertyAnnouncementsGetTask = true;
                    mHasCompletedInspectionInfoTask = true;
                    mHasCompletedCustomPageTask = true;
                    mHasCompletedResidentContactListTask = true;
                    mHasCompletedWorkOrderTask = true;
                    mShowWorkOrderRatingAnnouncement = false;
                }

                // Configure menus based on profile
                if (mMenuSetGetTask != null) mMenuSetGetTask.cancel(true);
                // The menu set loads for every profile that reaches this branch, including
                // guarantors and maintenance-only portals.
                mHasCompletedMenuSetGetTask = false;
                mMenuSetGetTask = new MenuSetGetTask();
                mMenuSetGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Pre-fetch home-iq smart home info for cache (~10 min)
                if (mProfile.shouldShowSmartHome()) {
                    // Only one prefetch runs at a time; onResume can start another soon after, and
                    // cancelling the older one leaves the cache to the newest result.
                    if (mSmartHomeInfoPrefetchTask != null) mSmartHomeInfoPrefetchTask.cancel(true);
                    mSmartHomeInfoPrefetchTask = new SmartHomeInfoPrefetchTask();
                    mSmartHomeInfoPrefetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                // Translations load only for a non-English device language. Null, empty or "en" in
                // any letter case marks the task complete; for example "fr" starts the task.
                String language = Common.getDeviceLanguage();
                if (language == null || language.isEmpty() || language.compareToIgnoreCase("en") == 0) {
                    mHasCompletedTranslationTask = true;
                } else {
                    mTranslationsGetTask = new TranslationsGetTask();
                    mTranslationsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                // Both calls return at once if their preconditions are unmet. The three
                // announcement flags were just reset, and each of those tasks calls
                // showAnnouncements again when it ends; the deep link runs now or waits for
                // onResume.
                showAnnouncements();
                handleDeepLinkIntent();
            }

            // Welcome narrative in the bottom bar: shown once per start of the activity and only
            // when the profile has a welcome message. If it has not been seen but there is no
            // message, the bar keeps its current visibility.
            View container = findViewById(R.id.container_activity_home_bmb);
            final BottomMenuBar bmb = findViewById(R.id.bmb_activity_home);
            if (!mHasSeenWelcomeMessage && bmb != null) {
                if (mProfile.getWelcomeMessage() != null && !mProfile.getWelcomeMessage().isEmpty()) {
                    mHasSeenWelcomeMessage = true;
                    container.setVisibility(View.VISIBLE);
                    bmb.setVisibility(View.VISIBLE);
                    bmb.setNarrativeHTMLText(mProfile.getWelcomeMessage());
                    bmb.getActionButton().setVisibility(View.GONE);
                    bmb.showNarrativeDialog();
                }
            } else {
                container.setVisibility(View.GONE);
                bmb.setVisibility(View.GONE);
                bmb.getActionButton().setVisibility(View.GONE);
            }

            // Old home fragments are found by tag and removed, and the two listener fragments are
            // dropped from the listener list so events no longer go to detached fragments;
            // leftover views in the container are then cleared.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragment_home_name_card");
            if (fragment != null) getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            mHomeActivityListeners.remove(fragment);
            fragment = getSupportFragmentManager().findFragmentByTag("fragment_home_tile_button");
            if (fragment != null) getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            mHomeActivityListeners.remove(fragment);
            fragment = getSupportFragmentManager().findFragmentByTag("fragment_bulletin_board");
            if (fragment != null) getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            ((LinearLayout) findViewById(R.id.activity_home_content_container)).removeAllViews();

            // The new name card and tile fragments are registered as listeners before being added,
            // so they are in the list when the first events go out.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            HomeNameCardFragment infoCardFragment = new HomeNameCardFragment();
            addHomeActivityListener(infoCardFragment);
            transaction.add(R.id.activity_home_content_container, infoCardFragment, "fragment_home_name_card");
            transaction.commit();

            HomeTileButtonFragment buttonFragment = new HomeTileButtonFragment();
            addHomeActivityListener(buttonFragment);
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.activity_home_content_container, buttonFragment, "fragment_home_tile_button");
            transaction.commit();

            // The bulletin board appears only when the profile enables it, limited to 3 messages
            // with a title; it is not registered as a listener.
            if (mProfile.showBulletinBoard()) {
                transaction = getSupportFragmentManager().beginTransaction();
                PropertyBulletinBoardFragment bulletinBoardFragment = new PropertyBulletinBoardFragment();
                Bundle bundle1 = new Bundle();
                bundle1.putInt("argument_message_limit", 3);
                bundle1.putBoolean("bundle_key_show_title", true);
                bulletinBoardFragment.setArguments(bundle1);
                transaction.add(R.id.activity_home_content_container, bulletinBoardFragment, "fragment_bulletin_board");
                transaction.commit();
            }
            // The fragments get their views now, before the tasks started above post their results.
            getSupportFragmentManager().executePendingTransactions();

            sendUpdateToListeners(EVENT_PROFILE_UPDATED, null);

            // Force the progress dialog closed after 15 seconds
            new Handler().postDelayed(() -> hideProgressDialog(true), 15000);

            // Find the index of the selected profile
            int residentIndex = 0;
            // Counts the entries before the one whose id matches the profile. Example: with ids
            // [A, B, C] and profile B the loop stops on the second next() with residentIndex 1;
            // with no match the index ends equal to the list size.
            Iterator<ResidentProfile> iterator = mResidentProfiles.iterator();
            while (iterator.hasNext() && !iterator.next().getPmUserExResXRefId().equals(mProfile.getPmUserExResXRefId())) {
                residentIndex++;
            }
            CafeSessionGrabber.getInstance().setResidentIndex(residentIndex);
            CafeSessionGrabber.getInstance().start(this);
        } else {
            // Limited access, use the first resident
            CafeSessionGrabber.getInstance().setResidentIndex(0);
            CafeSessionGrabber.getInstance().start(this);

            // Limited access rebuilds the same two fragments without the bulletin board, starts no
            // load tasks, sends no PROFILE_UPDATED event and shortens the background view to 500
            // px high.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragment_home_name_card");
            if (fragment != null) getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            mHomeActivityListeners.remove(fragment);
            fragment = getSupportFragmentManager().findFragmentByTag("fragment_home_tile_button");
            if (fragment != null) getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            mHomeActivityListeners.remove(fragment);
            fragment = getSupportFragmentManager().findFragmentByTag("fragment_bulletin_board");
            if (fragment != null) getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            ((LinearLayout) findViewById(R.id.activity_home_content_container)).removeAllViews();
            (findViewById(R.id.background_activity_home)).setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500));

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            HomeNameCardFragment infoCardFragment = new HomeNameCardFragment();
            addHomeActivityListener(infoCardFragment);
            transaction.add(R.id.activity_home_content_container, infoCardFragment, "fragment_home_name_card");
            transaction.commit();

            HomeTileButtonFragment buttonFragment = new HomeTileButtonFragment();
            addHomeActivityListener(buttonFragment);
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.activity_home_content_container, buttonFragment, "fragment_home_tile_button");
            transaction.commit();
        }
    }

    /**
     * Creates four notification channels, property and work order at default importance and
     * payment and system at high, then asks Firebase Messaging for the current token and hands a
     * non-empty one to PushNotificationTokenSetTask. Creating a channel that already exists does
     * not reset the importance the user chose for it.
     */
    private void configurePushNotification() {
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(getString(R.string.notification_id_property), getString(R.string.notification_title_property), NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel(getString(R.string.notification_id_payment), getString(R.string.notification_title_payment), NotificationManager.IMPORTANCE_HIGH));
            manager.createNotificationChannel(new NotificationChannel(getString(R.string.notification_id_work_order), getString(R.string.notification_title_work_order), NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel(getString(R.string.notification_id_system), getString(R.string.notification_title_system), NotificationManager.IMPORTANCE_HIGH));

            // Firebase delivers this completion callback on the main thread, so the token task can
            // be started from it directly.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    String token = task.getResult();
                    if (token != null && !token.isEmpty()) {
                        if (mPushNotificationTokenSetTask != null) mPushNotificationTokenSetTask.cancel(true);
                        mPushNotificationTokenSetTask = new PushNotificationTokenSetTask(token);
                        mPushNotificationTokenSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Offers fingerprint sign-in once per username. It appears only if this user has not been
     * asked, fingerprint is not in use, the hardware exists, no username is registered for
     * fingerprint sign-in and the session is not MFA. The user is recorded as asked before
     * FingerprintActivity starts, so the next call for the same user skips the offer.
     */
    private void showFingerprintSetup() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        String username = prefs.getString(getString(R.string.pref_key_username), "");
        String usernameWithFingerprint = prefs.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");
        boolean isUsingFingerprint = prefs.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false);
        // Copied into a new HashSet because the set returned by getStringSet must not be changed
        // in place.
        Set<String> usersWhoAccepted = new HashSet<>(prefs.getStringSet(getString(R.string.pref_key_has_asked_fingerprint_setup_users), new HashSet<>()));
        // Asked requires both the global flag and this username in the set. Example: if user A was
        // asked, user B still gets the offer, provided the other conditions hold.
        boolean hasAskedFingerprint = prefs.getBoolean(getString(R.string.pref_key_has_asked_fingerprint_setup), false) && usersWhoAccepted.contains(username);

        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        boolean isMfaSession = sharedPreferences.getBoolean(getString(R.string.pref_key_mfa_session), false);

        if (!hasAskedFingerprint && !isUsingFingerprint && fingerprintManager != null && fingerprintManager.isHardwareDetected() && usernameWithFingerprint.isEmpty() && !isMfaSession) {
            usersWhoAccepted.add(username);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(getString(R.string.pref_key_has_asked_fingerprint_setup), true);
            edit.putStringSet(getString(R.string.pref_key_has_asked_fingerprint_setup_users), usersWhoAccepted);
            edit.commit();
            startActivityForResult(new Intent(this, FingerprintActivity.class), INTENT_REQUEST_CODE_FINGERPRINT_SIGN_IN);
        }
    }

    /**
     * Opens the announcement popup once the announcement, inspection and work-order tasks have all
     * finished and at least one has something to show. While paused it sets
     * mIsWaitingToShowAnnouncements for onResume, and mHasShownAnnouncements limits it to one
     * showing. Each of the three tasks calls this when it ends, so the last one to finish opens
     * the popup.
     */
    private void showAnnouncements() {
        if (!mHasCompletedPropertyAnnouncementsGetTask || !mHasCompletedInspectionInfoTask || !mHasCompletedWorkOrderTask) {
            return;
        }

        if ((mAnnouncements != null && !mAnnouncements.isEmpty()) || mShowInspectionAnnouncement || mShowWorkOrderRatingAnnouncement) {
            if (!isPaused) {
                if (!mHasShownAnnouncements) {
                    mHasShownAnnouncements = true;

                    // The announcement list goes into the fragment args; navToActivity adds
                    // profile and resident at the top level and leaves these args unchanged.
                    Bundle fragmentBundle = new Bundle();
                    fragmentBundle.putSerializable("bundle_key_announcements", mAnnouncements);

                    Bundle intentBundle = new Bundle();
                    intentBundle.putString("bundle_key_start_with_fragment_name", PropertyAnnouncementPopupFragment.class.getCanonicalName());
                    intentBundle.putBundle("bundle_key_start_fragment_with_args", fragmentBundle);
                    intentBundle.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", INTENT_REQUEST_CODE_ANNOUNCEMENT);
                    navToActivity(BlankActivity.class, intentBundle);
                }
            } else {
                mIsWaitingToShowAnnouncements = true;
            }
        }
    }

    /**
     * The result returns as INTENT_REQUEST_CODE_HIGH_TRAFFIC_WORKFLOW: cancelling turns the
     * workflow off, and RESULT_OK carries the chosen option.
     */
    private void showHighTrafficWorkflowPopup() {
        Intent intent = new Intent(this, HighTrafficActivity.class);
        startActivityForResult(intent, INTENT_REQUEST_CODE_HIGH_TRAFFIC_WORKFLOW);
    }

    /**
     * Only a link whose text contains resadvocacy in any letter case is recognised, for example
     * "ResAdvocacy=1". It is cleared and opens the resident advocacy step-one screen when the
     * profile shows advocacy and is not a guarantor. Any other non-empty text is kept and does
     * nothing.
     */
    private void handleDeepLinkIntent() {
        // Wait until activity is in view before handling deep link
        if (mDeepLinkParams != null && !mDeepLinkParams.isEmpty()) {
            if (!isPaused) {
                mIsWaitingToHandleDeepLink = false;
                // Handle deep link params as necessary
                if (mDeepLinkParams.toLowerCase().contains("resadvocacy")) {
                    mDeepLinkParams = "";
                    if (mProfile.showResAdvocacy() && !mProfile.isStudentGuarantor()) {
                        Snackbar.make(findViewById(android.R.id.content), "show ra " + mDeepLinkParams, Snackbar.LENGTH_LONG).show();

                        Bundle bundle = new Bundle();
                        bundle.putString("bundle_key_start_with_fragment_name", PropertyResAdvocacyStepOneFragment.class.getCanonicalName());
                        bundle.putString("bundle_key_fragment_title", getString(R.string.menu_res_advocacy));
                        navToActivity(BlankActivity.class, bundle);
                    }
                }
            } else {
                mIsWaitingToHandleDeepLink = true;
            }
        }
    }

    /**
     * Creates the dialog only if none exists, so all the tasks that call this from onPreExecute
     * share one dialog.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = Common.showLoadingDialog(this);
        }
    }

    /**
     * A forced call dismisses whatever the task state; a normal call dismisses only when all eight
     * completion flags are true. Nothing happens while finishing, and any exception is printed and
     * ignored. Example: with every task done except translations, each non-forced call leaves the
     * dialog up until TranslationsGetTask ends.
     */
    private void hideProgressDialog(boolean shouldForce) {
        try {
            if (!isFinishing()) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    if (shouldForce) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    // Make sure all the async tasks that shows the progress dialog have finished then hide it
                    else if (mHasCompletedPaymentInfoTask && mHasCompletedResidentContactListTask && mHasCompletedCustomPageTask && mHasCompletedMenuSetGetTask && mHasCompletedInspectionInfoTask && mHasCompletedPropertyAnnouncementsGetTask && mHasCompletedWorkOrderTask && mHasCompletedTranslationTask) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the drawer, then checks in order: feedback by content description, property review by
     * title ignoring case, smart home by flag or by content description when no activity class is
     * set, an intent-only link with an optional third-party warning for external links, and last
     * an activity link through navToActivity.
     */
    @Override
    public void onMenuItemClicked(CustomNavigationView.GridLink menuItem) {
        mDrawerLayout.closeDrawer(Gravity.START);
        // Links passed here need a non-null content description, since it is the first thing
        // compared.
        if (menuItem.getContentDescription().equals(getString(R.string.acc_id_menu_give_feedback))) {
            PropertyRatingReview.showRateUsDialog(this, true);
        } else if (menuItem.getTitle().equalsIgnoreCase(getString(R.string.menu_property_review))) {
            PropertyRatingReview.showPropertyReviewCategoryDialog(this);
        } else if (menuItem.isSmartHomeLink() || (menuItem.getActivityClass() == null && menuItem.getContentDescription() != null && menuItem.getContentDescription().equals(getString(R.string.acc_id_menu_smart_home)))) {
            openSmartHomeUnified();

        } else if (menuItem.getActivityClass() == null && menuItem.getIntent() != null) {
            // The warning dialog appears only for an external link that
            // Common.showThirdPartyLinkWarning accepts for its URL; title, message and button
            // texts come from the profile, and continuing starts the link's intent.
            if (menuItem.isExternalLink() && Common.showThirdPartyLinkWarning(this, menuItem.getExternalLinkUrl())) {
                String dialogTitle = mProfile.getThirdPartyLinkDialogTitle();
                Common.createWarningDialog(this, dialogTitle == null || dialogTitle.isEmpty() ? "" : dialogTitle, mProfile.getThirdPartyLinkDialogMessage(), mProfile.getThirdPartyLinkContinueButtonText(), mProfile.getThirdPartyLinkCancelButtonText(), (dialog, which) -> startActivity(menuItem.getIntent()), (dialog, which) -> dialog.dismiss());
            } else {
                startActivity(menuItem.getIntent());
            }
        } else if (menuItem.getActivityClass() != null) {
            navToActivity(menuItem.getActivityClass(), menuItem.getExtras());
        }
    }

    /**
     * Delivers synchronously, on the calling thread, to every listener in registration order; the
     * tasks call it from onPostExecute, so listeners run on the UI thread. A listener must not add
     * or remove listeners inside OnEvent, because the list is being iterated.
     */
    public void sendUpdateToListeners(final int event, Bundle eventArgs) {
        for (HomeActivityListener listener : mHomeActivityListeners) {
            listener.OnEvent(event, eventArgs);
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice receives each event twice.
     */
    public void addHomeActivityListener(HomeActivityListener listener) {
        mHomeActivityListeners.add(listener);
    }

    /**
     * Fetches smart home info only to warm the cache: it shows no dialog and touches no completion
     * flag. A failure returns null and leaves any existing cache as it was.
     */
    private class SmartHomeInfoPrefetchTask extends AsyncTask<Void, Void, SmartHomeInfoGetWs> {
        @Override
        protected SmartHomeInfoGetWs doInBackground(Void... params) {
            try {
                SmartHomeInfoGetWs webService = new SmartHomeInfoGetWs();
                webService.getSmartHomeInfo(HomeActivity.this);
                return webService;
            } catch (Exception e) {
                Common.logException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(SmartHomeInfoGetWs webService) {
            // Results arriving after the activity is finishing or destroyed are dropped. Only an
            // empty error message counts as success, and the timestamp is taken on delivery, so
            // the ten-minute window starts when the result reaches the UI thread.
            if (isFinishing() || isDestroyed()) return;
            if (webService != null && webService.getErrorMessage().isEmpty()) {
                mSmartHomeInfoCache = webService;
                mSmartHomeInfoCacheTimestamp = System.currentTimeMillis();
            }
        }
    }

    /*********************
     * Async Tasks
     **************************/
    private class PaymentInfoTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task owns its web service object, so a replacement task starts from an empty
         * result; onPostExecute copies the account and payment-method fields from it into
         * mProfile.
         */
        private final PaymentInfoGetWs mWebService = new PaymentInfoGetWs();
        /**
         * Compared against 3 when a timeout is caught; while it is below 3, one immediate second
         * call is made.
         */
        private int mRetryCount = 0;
        /**
         * Written on the background thread when the task cancels itself after a failure and read
         * on the UI thread by onCancelled and onStart; volatile makes the write visible there. It
         * stays false when another caller cancels the task, which is how the two cases are told
         * apart.
         */
        private volatile boolean mHasFailed = false;

        /**
         * Opens the shared progress dialog and sends PAYMENT_INFO_REQUEST_START before the
         * background call begins.
         */
        @Override
        protected void onPreExecute() {
            try {
                mRetryCount = 0;
                showProgressDialog();
                sendUpdateToListeners(EVENT_PAYMENT_INFO_REQUEST_START, null);
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Every failure ends in cancel(true) with mHasFailed set, so onCancelled runs instead of
         * onPostExecute. A server error keeps its message, a certificate failure records
         * CERTIFICATE_ERROR for the certificate dialog, and a timeout gets one immediate second
         * call before giving up.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.accountInfoGet(HomeActivity.this);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                mHasFailed = true;
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                mHasFailed = true;
                cancel(true);
            } catch (InterruptedIOException e) {
                // Server slow or hanging and timed out, retry
                if (mRetryCount < 3) {
                    try {
                        mWebService.accountInfoGet(HomeActivity.this);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        mHasFailed = true;
                        cancel(true);
                    }
                } else {
                    mHasFailed = true;
                    cancel(true);
                }
            } catch (Exception e) {
                Common.logException(e);
                mHasFailed = true;
                cancel(true);
            }

            return null;
        }

        /**
         * Runs only for a task that was not cancelled. After marking payment complete, a
         * TIMEOUT_ERROR code signs the user out, an empty error message copies balances and
         * payment methods into mProfile and notifies listeners, and any other message shows an
         * error, except the "not setup for Online Payments" text.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedPaymentInfoTask = true;
                mIsRetryingPaymentInfoTask = false;
                mProfile.setIsPaymentInfoTaskCompleted(true);
                // Tried here, but the dialog closes only if every other task has also finished.
                hideProgressDialog(false);

                // The timeout code is checked before the error message, so it signs the user out
                // even when a message is also present.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else {
                    if (mWebService.getErrorMessage().isEmpty()) {
                        Common.setCurrencyCode(HomeActivity.this, mWebService.getCurrencyCode());
                        if (mProfile != null) {
                            mProfile.setPrePayCustomNarrative(mWebService.getCustomNarrative());
                            mProfile.setAccountBalance(mWebService.getAccountBalance());
                            mProfile.setMonthlyAutoPayment(mWebService.getMonthlyAutoPayAmount());
                            mProfile.setIsOneTimeAchEnabled(mWebService.isOneTimeAchEnabled());
                            mProfile.setIsOneTimeCreditCardEnabled(mWebService.isOneTimeCreditCardEnabled());
                            mProfile.setIsOneTimeDebitCardEnabled(mWebService.isOneTimeDebitCardEnabled());
                            mProfile.setIsRecurringAchEnabled(mWebService.isRecurringAchEnabled());
                            mProfile.setIsRecurringCreditCardEnabled(mWebService.isRecurringCreditCardEnabled());
                            mProfile.setIsRecurringDebitCardEnabled(mWebService.isRecurringDebitCardEnabled());
                            mProfile.setThirdPartyPaymentEnabled(mWebService.isThirdPartyPaymentEnabled());
                            mProfile.setWorldPayPaymentEnabled(mWebService.isWorldPayEnabled());
                            mProfile.setSagePayPaymentEnabled(mWebService.isSagePayEnabled());
                            mProfile.setPayPalPaymentEnabled(mWebService.isPayPalEnabled());
                            mProfile.setCCAvenuePaymentEnabled(mWebService.isCCAvenueEnabled());
                            mProfile.setEMSPayPaymentEnabled(mWebService.isEMSPayEnabled());
                            mProfile.setUAEPGSPaymentEnabled(mWebService.isUAEPGSEnabled());
                            mProfile.setMPGSPaymentEnabled(mWebService.isMPGSEnabled());
                            mProfile.setCanAddBankAccount(mWebService.canAddBankAccount());
                            mProfile.setCanAddCreditCardAccount(mWebService.canAddCreditCardAccount());
                            mProfile.setCanAddDebitCardAccount(mWebService.canAddDebitCardAccount());
                            mProfile.setShouldShowPaymentRecentActivity(mWebService.shouldShowPaymentRecentActivity());
                            mProfile.setAchPaymentEnabled(mWebService.isAchPaymentEnabled());
                            mProfile.setCreditCardPaymentEnabled(mWebService.isCreditCardPaymentEnabled());
                            mProfile.setDebitCardPaymentEnabled(mWebService.isDebitCardPaymentEnabled());
                            mProfile.setShowBalanceDue(mWebService.showBalanceDue());
                            mProfile.setBalanceDue(mWebService.getBalanceDue());
                            mProfile.setShowUtilityBalance(mWebService.showUtilityBalance());
                            mProfile.setUtilityBalance(mWebService.getUtilityBalance());

                            // The server's payment manager and PWIO flags replace the profile's
                            // values only for guarantors; other profiles keep their existing
                            // values.
                            if (mProfile.isStudentGuarantor()) {
                                mProfile.setIsUsingPaymentManager(mWebService.isUsingPaymentManager());
                                mProfile.setIsUsingPWIO(mWebService.isUsingPWIO());
                            }

                            sendUpdateToListeners(EVENT_PAYMENT_INFO_LOADED, null);
                            sendUpdateToListeners(EVENT_PAYMENT_INFO_REQUEST_END, null);
                            mNavigationView.initView();

                            // Payments count as enabled only outside maintenance-only portals,
                            // with the payment section shown and at least one one-time method on:
                            // ACH, credit, debit or third party. Recurring methods do not count; a
                            // profile with only recurring ACH gives false, so the high-traffic
                            // workflow is switched off.
                            boolean isPaymentEnabled = !mProfile.isMaintenanceOnlyPortal() && !mProfile.hidePaymentSection() && (mProfile.isOneTimeAchEnabled() || mProfile.isOneTimeCreditCardEnabled() || mProfile.isOneTimeDebitCardEnabled() || mProfile.isThirdPartyPaymentEnabled());
                            if (mProfile.showHighTrafficWorkflow()) {
                                if (isPaymentEnabled) {
                                    showHighTrafficWorkflowPopup();
                                } else {
                                    // No payments available on server, disable it for now
                                    mProfile.setShowHighTrafficWorkflow(false);
                                    // Calling onProfileUpdated with the flag off rebuilds the
                                    // screen through the normal path, which starts the other
                                    // loaders.
                                    onProfileUpdated(mProfile);
                                }
                            }
                        }
                    } else {
                        String errorMessage = mWebService.getErrorMessage();

                        // This exact message is neither shown nor used to end the high-traffic
                        // workflow.
                        if (errorMessage.contains("This community is not setup for Online Payments at this time.")) {
                            // ignore
                        } else {
                            if (mProfile.showHighTrafficWorkflow()) {
                                mProfile.setShowHighTrafficWorkflow(false);
                                onProfileUpdated(mProfile);
                            }

                            onAsyncTaskFailed(mWebService.getErrorMessage());
                        }
                    }
                }
            } catch (Exception e) {
                // If any exception occurred then reset high traffic workflow mode
                if (mProfile.showHighTrafficWorkflow()) {
                    mProfile.setShowHighTrafficWorkflow(false);
                    onProfileUpdated(mProfile);
                }

                mHasCompletedPaymentInfoTask = true;
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Reached from any cancel(true) in doInBackground, or from onStop. A certificate failure
         * shows a dialog whose action restarts the task. Any other failure gets one automatic
         * retry after 2000 ms. A cancel from outside the task is left to the newer task or to
         * onStart.
         */
        @Override
        protected void onCancelled() {
            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // The dialog's action creates a new task instead of running this one again,
                    // because an AsyncTask can be executed only once. The completion flag stays
                    // false meanwhile, so the progress dialog waits for the retry or the 15-second
                    // forced close.
                    AlertDialog certificateDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this, () -> {
                        mPaymentInfoTask = new PaymentInfoTask();
                        mPaymentInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    });

                    certificateDialog.show();
                } else if (!mHasFailed) {
                    // Cancelled from outside; a newer task or onStart takes over.
                } else if (!mIsRetryingPaymentInfoTask) {
                    // Marks the automatic retry as in flight; onPostExecute and the final failure
                    // branch clear it, so after a success the next failure again gets one retry.
                    // Example: first failure, retry after 2000 ms; that retry fails too, so the
                    // branch below shows the error.
                    mIsRetryingPaymentInfoTask = true;
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        mPaymentInfoTask = new PaymentInfoTask();
                        mPaymentInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }, 2000);
                } else {
                    // The second failure in a row counts as a finished load so the dialog and
                    // listeners are released, and the high-traffic workflow is turned off.
                    mHasCompletedPaymentInfoTask = true;
                    mIsRetryingPaymentInfoTask = false;
                    hideProgressDialog(false);
                    mProfile.setIsPaymentInfoTaskCompleted(true);
                    sendUpdateToListeners(EVENT_PAYMENT_INFO_REQUEST_END, null);

                    // On failure reset high traffic workflow mode
                    if (mProfile.showHighTrafficWorkflow()) {
                        mProfile.setShowHighTrafficWorkflow(false);
                        onProfileUpdated(mProfile);
                    }

                    if (!isFinishing())
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    private class PropertyAnnouncementsGetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Loads popup announcements; it adds up to two locally built entries and feeds
         * showAnnouncements when it ends.
         */
        private final PropertyAnnouncementsGetWs mWebService = new PropertyAnnouncementsGetWs();
        private int mRetryCount = 0;

        @Override
        protected void onPreExecute() {
            try {
                mRetryCount = 0;
                showProgressDialog();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The popup flag is set before each call, including the timeout retry, which
                // reuses the same web service object.
                mWebService.setIsForPopUps(true);
                mWebService.getPropertyAnnouncements(HomeActivity.this, false);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (InterruptedIOException e) {
                // Server slow or hanging and timed out, retry
                if (mRetryCount < 3) {
                    try {
                        mWebService.setIsForPopUps(true);
                        mWebService.getPropertyAnnouncements(HomeActivity.this, false);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        cancel(true);
                    }

                } else {
                    cancel(true);
                }
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        /**
         * Replaces mAnnouncements with the server list plus any local entries. An error leaves the
         * list empty, which on its own does not open the popup.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedPropertyAnnouncementsGetTask = true;
                mAnnouncements.clear();

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else {
                    if (mWebService.getErrorMessage().isEmpty()) {
                        if (mWebService.getAnnouncements() != null && !mWebService.getAnnouncements().isEmpty()) {
                            mAnnouncements.addAll(mWebService.getAnnouncements());
                        }

                        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                        boolean hasSeenPropertyReviewAnnouncement = prefs.getBoolean(getString(R.string.pref_key_has_seen_prop_review_announcement), false);
                        // The property review entry is added only when no white-label company or
                        // property is set (both values 0 or below), the profile shows reviews,
                        // none has been submitted and the announcement has not been seen; it
                        // cannot be opted out of.
                        if (Common.getWhiteLabelCompany() <= 0 && Common.getWhiteLabelProperty() <= 0 && mProfile.showPropertyReview() && !mProfile.hasSubmittedPropertyReview() && !hasSeenPropertyReviewAnnouncement) {
                            PropertyAnnouncement announcement = new PropertyAnnouncement();
                            announcement.setTitle(getString(R.string.property_review_title));
                            announcement.setDescription(getString(R.string.property_review_message));
                            announcement.setIsOptOutDisabled(true);
                            announcement.setEventType(PropertyAnnouncement.AnnouncementEventType.PropertyReview);
                            mAnnouncements.add(announcement);
                        }

                        // The resident advocacy entry needs both the feature and its announcement
                        // switch on, and the user can opt out of it.
                        if (mProfile.showResAdvocacy() && mProfile.showResAdvocacyAnnouncement()) {
                            PropertyAnnouncement announcement = new PropertyAnnouncement();
                            announcement.setTitle(getString(R.string.res_advocacy_announcement_title));
                            announcement.setDescription(getString(R.string.res_advocacy_announcement_message));
                            announcement.setIsOptOutDisabled(false);
                            announcement.setEventType(PropertyAnnouncement.AnnouncementEventType.ResidentAdvocacy);
                            mAnnouncements.add(announcement);
                        }

                        showAnnouncements();
                        invalidateOptionsMenu();
                    } else {
                        // Error
                        // Do nothing
                    }
                }

                hideProgressDialog(false);
            } catch (Exception e) {
                // An exception still marks the task complete and calls showAnnouncements, so
                // inspection and rating announcements are not held back.
                mHasCompletedPropertyAnnouncementsGetTask = true;
                showAnnouncements();
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Apart from a certificate failure, which offers a retry dialog, a cancelled load counts
         * as finished with whatever mAnnouncements already holds, so the popup can still open for
         * inspection or rating announcements.
         */
        @Override
        protected void onCancelled() {
            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    AlertDialog certificateDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this, () -> {
                        mAnnouncementsGetTask = new PropertyAnnouncementsGetTask();
                        mAnnouncementsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    });

                    certificateDialog.show();
                } else {
                    mHasCompletedPropertyAnnouncementsGetTask = true;
                    showAnnouncements();
                    hideProgressDialog(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class PushNotificationTokenSetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Registers the push token with the server; onPreExecute skips the call when the same user
         * has already sent the same token.
         */
        private final PushNotificationTokenSetWs mWebService = new PushNotificationTokenSetWs();
        private final String mNewToken;

        PushNotificationTokenSetTask(final String newToken) {
            mNewToken = newToken;
        }

        /**
         * Cancels before any network call for an empty token, or when the stored token and user
         * match the current ones, user ignoring case and token exactly, with the sent flag set.
         * Example: user "user1" stored, "USER1" now, same token and flag set, so the call is
         * skipped.
         */
        @Override
        protected void onPreExecute() {
            try {
                if (mNewToken == null || mNewToken.length() == 0) {
                    cancel(true);
                } else {
                    SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                    String oldToken = prefs.getString(getString(R.string.pref_key_push_notification_token), "");
                    String oldTokenUser = prefs.getString(getString(R.string.pref_key_push_notification_token_user), "");
                    String username = prefs.getString(getString(R.string.pref_key_username), "");
                    boolean hasSentToken = prefs.getBoolean(getString(R.string.pref_key_push_notification_has_resend_token), false);
                    if (username != null && username.length() > 0 && oldTokenUser != null && oldTokenUser.length() > 0 && oldToken != null && oldToken.length() > 0 && username.compareToIgnoreCase(oldTokenUser) == 0 && oldToken.compareTo(mNewToken) == 0 && hasSentToken) {
                        // New token is the same as old one, don't make the call
                        cancel(true);
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * A failure cancels the task, so onPostExecute does not run and the stored token stays as
         * it was; the next registration tries again.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.setPushNotificationToken(HomeActivity.this, mNewToken);
            } catch (RentCafeResidentException ex) {
                ex.printStackTrace();
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        /**
         * A null or empty error message counts as success. The token, its username and the sent
         * flag are stored with apply(), which writes asynchronously; they are the values
         * onPreExecute compares on the next run.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                if (mWebService.getErrorMessage() == null || mWebService.getErrorMessage().length() == 0) {
                    SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString(getString(R.string.pref_key_push_notification_token), mNewToken);
                    edit.putString(getString(R.string.pref_key_push_notification_token_user), prefs.getString(getString(R.string.pref_key_username), ""));
                    edit.putBoolean(getString(R.string.pref_key_push_notification_has_resend_token), true);
                    edit.apply();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    private class InspectionInfoTask extends AsyncTask<Void, Void, Void> {
        /**
         * Loads inspection form status, which decides whether the drawer shows the inspection form
         * and whether an inspection announcement is queued.
         */
        private final InspectionInfoGetWs mWebService = new InspectionInfoGetWs();
        private int mRetryCount = 0;

        @Override
        protected void onPreExecute() {
            try {
                mRetryCount = 0;
                showProgressDialog();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getInspectionFormInfo(HomeActivity.this);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (InterruptedIOException e) {
                // Server slow or hanging and timed out, retry
                if (mRetryCount < 3) {
                    try {
                        mWebService.getInspectionFormInfo(HomeActivity.this);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        cancel(true);
                    }
                } else {
                    cancel(true);
                }
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedInspectionInfoTask = true;

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else {
                    if (mWebService.getErrorMessage().isEmpty()) {
                        // The form is offered when an inspection is in progress, when a known form
                        // type has property or company setup, or when the type is Unknown but a
                        // property or company submission exists. Example: type Unknown, property
                        // setup, nothing submitted and nothing in progress gives false.
                        boolean hasInspectionFormSubmission = mWebService.hasInProgressInspection()
                                || ((mWebService.getFormType() != Common.InspectionType.Unknown) && (mWebService.hasPropertySetup() || mWebService.hasCompanySetup()))
                                || ((mWebService.getFormType() == Common.InspectionType.Unknown) && (mWebService.hasSubmittedProperty() || mWebService.hasSubmittedCompany()));
                        mProfile.setShowInspectionForm(hasInspectionFormSubmission);
                        if (mNavigationView != null)
                            mNavigationView.initView();

                        // The announcement needs the server's show flag, setup at either level and
                        // no submission at either level; company setup together with a property
                        // submission gives false.
                        mShowInspectionAnnouncement = mWebService.showAnnouncement()
                                && (mWebService.hasCompanySetup() || mWebService.hasPropertySetup())
                                && !mWebService.hasSubmittedCompany() && !mWebService.hasSubmittedProperty();
                        showAnnouncements();
                        invalidateOptionsMenu();
                    } else {
                        // error
                        // do nothing
                    }
                }

                hideProgressDialog(false);
            } catch (Exception e) {
                mHasCompletedInspectionInfoTask = true;
                showAnnouncements();
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Certificate failures offer a retry; any other cancel marks the task complete so
         * showAnnouncements and the progress dialog can move on.
         */
        @Override
        protected void onCancelled() {
            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    AlertDialog certificateDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this, () -> {
                        mInspectionInfoTask = new InspectionInfoTask();
                        mInspectionInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    });

                    certificateDialog.show();
                } else {
                    mHasCompletedInspectionInfoTask = true;
                    showAnnouncements();
                    hideProgressDialog(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class MenuSetGetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Loads the server menu and tile set; when the server says to use the default menu set,
         * nothing is replaced and no event is sent.
         */
        private final MenuSetGetWs mWebService = new MenuSetGetWs();
        private int mRetryCount = 0;

        @Override
        protected void onPreExecute() {
            try {
                mRetryCount = 0;
                showProgressDialog();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getMenuSet(HomeActivity.this);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (InterruptedIOException e) {
                // Server slow or hanging and timed out, retry
                if (mRetryCount < 3) {
                    try {
                        mWebService.getMenuSet(HomeActivity.this);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        cancel(true);
                    }
                } else {
                    cancel(true);
                }
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedMenuSetGetTask = true;
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else {
                    if (mWebService.getErrorMessage().isEmpty()) {
                        // Use the server menu set unless the default one should be used
                        if (!mWebService.useDefaultMenuSet()) {
                            ArrayList<MenuItemData> menuItems = mWebService.getMenuItems();
                            // For non-guarantor profiles a push notification settings entry is
                            // ensured. The loop looks for its key at the top level or one level
                            // down and remembers the top-level menu_settings item; keys are
                            // compared ignoring case.
                            if (!Common.getResidentProfile(HomeActivity.this).isStudentGuarantor()) {
                                boolean hasPushNotificationSetting = false;
                                MenuItemData settingsItem = null;
                                for (MenuItemData menuItem : menuItems) {
                                    if (menuItem.getKey().equalsIgnoreCase("menu_settings_pushnotifications")) {
                                        hasPushNotificationSetting = true;
                                    } else if (menuItem.getKey().equalsIgnoreCase("menu_settings")) {
                                        settingsItem = menuItem;
                                    }

                                    // Sub-items are scanned only until a match is found; after
                                    // that each top-level item is still checked for menu_settings.
                                    if (!hasPushNotificationSetting) {
                                        for (MenuItemData subMenuItem : menuItem.getSubItems()) {
                                            if (subMenuItem.getKey().equalsIgnoreCase("menu_settings_pushnotifications")) {
                                                hasPushNotificationSetting = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Ensure push notification setting is in the list
                                if (!hasPushNotificationSetting) {
                                    // A missing entry is added as a Standard item. With a
                                    // top-level menu_settings item it becomes that item's sub-item
                                    // with the item's id as parent; without one it goes at the end
                                    // of the top level with parent 0.
                                    Bundle bundle = new Bundle();
                                    bundle.putString("bundle_key_start_with_fragment_name", PushNotificationSettingsFragment.class.getCanonicalName());
                                    bundle.putString("bundle_key_fragment_title", getString(R.string.menu_push_notification));
                                    MenuItemData item = new MenuItemData();
                                    item.setCaption(getString(R.string.menu_push_notification));
                                    item.setKey("menu_settings_pushnotifications");
                                    item.setParentId(settingsItem != null ? settingsItem.getHmy() : 0);
                                    item.setType(MenuItemData.MenuItemType.Standard);

                                    if (settingsItem != null) {
                                        // Add as a sub menu
                                        settingsItem.getSubItems().add(item);
                                    } else {
                                        menuItems.add(item);
                                    }
                                }
                            }
                            // Refilled in place so the list returned by getMenuItems stays
                            // current; the drawer is then handed the same list object.
                            mMenuItems.clear();
                            if (menuItems != null && !menuItems.isEmpty()) {
                                mMenuItems.addAll(menuItems);
                            }

                            if (mNavigationView != null) {
                                mNavigationView.setMenuItems(mMenuItems);
                                mNavigationView.initView();
                            }

                            // The tile set is kept for TranslationsGetTask and sent as
                            // ARG_TILE_ITEMS with EVENT_MENU_SET_LOADED; an empty server tile set
                            // still sends the event with an empty list.
                            mTileSet.clear();
                            if (mWebService.getTileSet() != null && !mWebService.getTileSet().isEmpty()) {
                                mTileSet.addAll(mWebService.getTileSet());
                            }

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("ARG_TILE_ITEMS", mTileSet);
                            sendUpdateToListeners(EVENT_MENU_SET_LOADED, bundle);
                        }
                    } else {
                        // error
                        // do nothing
                    }
                }

                hideProgressDialog(false);
            } catch (Exception e) {
                mHasCompletedMenuSetGetTask = true;
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Certificate failures offer a retry dialog; any other cancel marks the menu load complete
         * and tries to close the dialog.
         */
        @Override
        protected void onCancelled() {
            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    AlertDialog certificateDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this, () -> {
                        mMenuSetGetTask = new MenuSetGetTask();
                        mMenuSetGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    });

                    certificateDialog.show();
                } else {
                    mHasCompletedMenuSetGetTask = true;
                    hideProgressDialog(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class CustomPageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Loads custom pages for the drawer and the listeners; the profile's custom-page
         * completion flag is false while it runs.
         */
        private final CustomPagesWs mWebService = new CustomPagesWs();
        private int mRetryCount = 0;

        @Override
        protected void onPreExecute() {
            try {
                mRetryCount = 0;
                showProgressDialog();
                // Set back to true only in onPostExecute; a cancelled task leaves it false.
                mProfile.setIsCustomPageTaskCompleted(false);
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getCustomPages(HomeActivity.this);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (InterruptedIOException e) {
                // Server slow or hanging and timed out, retry
                if (mRetryCount < 3) {
                    try {
                        mWebService.getCustomPages(HomeActivity.this);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        cancel(true);
                    }
                } else {
                    cancel(true);
                }
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedCustomPageTask = true;
                mProfile.setIsCustomPageTaskCompleted(true);
                // Cleared before the result is checked, so an error leaves no custom pages. The
                // drawer and listeners are updated only when at least one page arrives.
                mCustomPages.clear();
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else {
                    if (mWebService.getErrorMessage().isEmpty()) {
                        if (mWebService.getCustomPages() != null && !mWebService.getCustomPages().isEmpty()) {
                            mCustomPages.addAll(mWebService.getCustomPages());

                            if (mNavigationView != null) {
                                mNavigationView.setCustomPages(mCustomPages);
                                mNavigationView.initView();
                            }

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("ARG_CUSTOM_PAGES", mCustomPages);
                            sendUpdateToListeners(EVENT_CUSTOM_PAGES_LOADED, bundle);
                        }
                    } else {
                        // Not authorized response. Do nothing.
                        if (!mWebService.getErrorMessage().contains("Invalid request")) {
                            // Error
                            onAsyncTaskFailed(getString(R.string.err_msg_general));
                        }
                    }
                }

                hideProgressDialog(false);
            } catch (Exception e) {
                mHasCompletedCustomPageTask = true;
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Certificate failures offer a retry and leave the completion flag false until it ends;
         * any other cancel marks the task complete and tries to close the dialog.
         */
        @Override
        protected void onCancelled() {
            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    AlertDialog certificateDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this, () -> {
                        mCustomPageTask = new CustomPageTask();
                        mCustomPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    });

                    certificateDialog.show();
                } else {
                    mHasCompletedCustomPageTask = true;
                    hideProgressDialog(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ResidentContactListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Loads the resident contact list and the narrative stored in mCustomNarrative; the
         * profile's contact completion flag is false while the task runs.
         */
        private final ResidentContactListWs mWebService = new ResidentContactListWs();
        private int mRetryCount = 0;

        @Override
        protected void onPreExecute() {
            try {
                mRetryCount = 0;
                showProgressDialog();
                mProfile.setIsResidentContactTaskCompleted(false);
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getResidentContacts(HomeActivity.this);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (InterruptedIOException e) {
                // Server slow or hanging and timed out, retry
                if (mRetryCount < 3) {
                    try {
                        mWebService.getResidentContacts(HomeActivity.this);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        cancel(true);
                    }
                } else {
                    cancel(true);
                }
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedResidentContactListTask = true;
                mProfile.setIsResidentContactTaskCompleted(true);
                // Cleared first, so an error result leaves no contacts; an "Invalid request" error
                // is not shown, any other error shows the generic message.
                mResidentContacts.clear();
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else {
                    if (mWebService.getErrorMessage().isEmpty()) {
                        if (mWebService.getContacts() != null && mWebService.getContacts().size() > 0) {
                            mResidentContacts.addAll(mWebService.getContacts());
                        }

                        mCustomNarrative = mWebService.getCustomNarrative();
                    } else {
                        // Not authorized response. Do nothing.
                        if (!mWebService.getErrorMessage().contains("Invalid request")) {
                            // Error
                            onAsyncTaskFailed(getString(R.string.err_msg_general));
                        }
                    }
                }

                hideProgressDialog(false);
            } catch (Exception e) {
                mHasCompletedResidentContactListTask = true;
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    AlertDialog certificateDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this, () -> {
                        mResidentContactListTask = new ResidentContactListTask();
                        mResidentContactListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    });

                    certificateDialog.show();
                } else {
                    mHasCompletedResidentContactListTask = true;
                    hideProgressDialog(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class WorkOrderTask extends AsyncTask<Void, Void, Void> {
        /**
         * Loads work orders awaiting a rating; their count decides
         * mShowWorkOrderRatingAnnouncement.
         */
        private final RequestRatingGetWs mWebService = new RequestRatingGetWs();
        private int mRetryCount = 0;

        @Override
        protected void onPreExecute() {
            try {
                mRetryCount = 0;
                showProgressDialog();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getMaintenanceForRating(HomeActivity.this);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (InterruptedIOException e) {
                // Server slow or hanging and timed out, retry
                if (mRetryCount < 3) {
                    try {
                        mWebService.getMaintenanceForRating(HomeActivity.this);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        cancel(true);
                    }
                } else {
                    cancel(true);
                }
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedWorkOrderTask = true;

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else {
                    if (mWebService.getErrorMessage().isEmpty()) {
                        // If the profile no longer uses work-order rating, the previous unrated
                        // list and announcement flag are left as they were.
                        if (!mProfile.isUsingWorkOrderRating()) {
                            // WO rating turned off?
                            // Do nothing
                        } else {
                            mUnratedRequests.clear();
                            mUnratedRequests.addAll(mWebService.getRequests());
                            // Example: two unrated requests set the flag true; an empty list sets
                            // it false, and the popup then opens only if announcements or
                            // inspection have something to show.
                            mShowWorkOrderRatingAnnouncement = mUnratedRequests.size() > 0;
                            showAnnouncements();
                            invalidateOptionsMenu();
                        }
                    } else {
                        // error
                        // do nothing
                    }
                }

                hideProgressDialog(false);
            } catch (Exception e) {
                mHasCompletedWorkOrderTask = true;
                showAnnouncements();
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    AlertDialog certificateDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this, () -> {
                        mWorkOrderTask = new WorkOrderTask();
                        mWorkOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    });

                    certificateDialog.show();
                } else {
                    mHasCompletedWorkOrderTask = true;
                    showAnnouncements();
                    hideProgressDialog(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class TranslationsGetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Fetches translations for a non-English device. There is no separate timeout branch, so a
         * timeout goes through the generic exception path and cancels.
         */
        private final TranslationsWs mWebService = new TranslationsWs();

        @Override
        protected void onPreExecute() {
            try {
                showProgressDialog();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getTranslations(HomeActivity.this);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedTranslationTask = true;

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else {
                    if (mWebService.getErrorMessage().isEmpty()) {
                        if (mWebService.getTranslations() != null && mWebService.getTranslations().size() > 0) {
                            // Translations are stored on the profile, then the drawer menu is
                            // applied again and EVENT_MENU_SET_LOADED resent so the drawer and
                            // tile listeners rebuild. Before the menu set has arrived, the drawer
                            // step is skipped and the event carries no tile list.
                            mProfile.setTranslations(mWebService.getTranslations());

                            if (mNavigationView != null && mMenuItems != null && mMenuItems.size() > 0) {
                                mNavigationView.setMenuItems(mMenuItems);
                                mNavigationView.initView();
                            }

                            Bundle bundle = new Bundle();
                            if (mTileSet != null && !mTileSet.isEmpty())
                                bundle.putSerializable("ARG_TILE_ITEMS", mTileSet);
                            sendUpdateToListeners(EVENT_MENU_SET_LOADED, bundle);
                        }
                    } else {
                        // error
                        // do nothing
                    }
                }

                hideProgressDialog(false);
            } catch (Exception e) {
                mHasCompletedTranslationTask = true;
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    AlertDialog certificateDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this, () -> {
                        mTranslationsGetTask = new TranslationsGetTask();
                        mTranslationsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    });

                    certificateDialog.show();
                } else {
                    mHasCompletedTranslationTask = true;
                    hideProgressDialog(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class PhotoFromBitmapTask extends AsyncTask<Bitmap, Void, String> {
        /**
         * Encodes the Bitmap to a Base64 string within 1024 x 1024 off the UI thread. Any
         * Throwable, OutOfMemoryError included, is logged and cancels the task, so onPostExecute
         * does not run.
         */
        @Override
        protected String doInBackground(Bitmap... params) {
            String encodedImage = "";
            try {
                if (params.length > 0) {
                    encodedImage = Common.bitmapToBase64String(params[0], 1024, 1024);
                }
            } catch (Throwable e) {
                Common.logException(e);
                cancel(true);
            }

            return encodedImage;
        }

        /**
         * Decodes the string into a circular drawable at the large button size; a null result
         * skips saving. Otherwise the string is stored in ProfilePhotoTable under the username
         * from preferences and listeners get EVENT_PROFILE_UPDATED.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                // Get container size
                int dimension = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);
                RoundedBitmapDrawable roundedBitmapDrawable = Common.decodeRoundedBitmap(HomeActivity.this, getResources(), result, dimension, dimension);

                if (roundedBitmapDrawable != null) {
                    roundedBitmapDrawable.setCircular(true);

                    ProfilePhotoTable table = new ProfilePhotoTable(HomeActivity.this);
                    table.open();
                    SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                    table.updateProfilePhoto(prefs.getString(getString(R.string.pref_key_username), ""), result);
                    table.close();
                    sendUpdateToListeners(EVENT_PROFILE_UPDATED, null);
                }
            } catch (Throwable e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }
    }

    private class PhotoFromFileTask extends AsyncTask<String, Void, String> {
        /**
         * Reads and encodes the image file at the given path within 1024 x 1024; with no parameter
         * the result is an empty string, and a failure cancels the task.
         */
        @Override
        protected String doInBackground(String... params) {
            String encodedImage = "";
            try {
                if (params.length > 0) {
                    encodedImage = Common.imageFileToBase64String(params[0], 1024, 1024);
                }
            } catch (Throwable e) {
                Common.logException(e);
                cancel(true);
            }

            return encodedImage;
        }

        /**
         * Same steps as the bitmap task: decode to check the data, save under the current
         * username, then notify listeners.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                // Get container size
                int dimension = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);
                RoundedBitmapDrawable roundedBitmapDrawable = Common.decodeRoundedBitmap(HomeActivity.this, getResources(), result, dimension, dimension);

                if (roundedBitmapDrawable != null) {
                    roundedBitmapDrawable.setCircular(true);

                    ProfilePhotoTable table = new ProfilePhotoTable(HomeActivity.this);
                    table.open();
                    SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                    table.updateProfilePhoto(prefs.getString(getString(R.string.pref_key_username), ""), result);
                    table.close();
                    sendUpdateToListeners(EVENT_PROFILE_UPDATED, null);
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }
    }

    /**
     * eventValue is one of the EVENT_ constants. eventArgs is null for PROFILE_UPDATED and the
     * payment events and carries ARG_TILE_ITEMS or ARG_CUSTOM_PAGES for the menu and custom page
     * events.
     */
    public interface HomeActivityListener {
        void OnEvent(final int eventValue, final Bundle eventArgs);
    }

    // Smart Home Unified (External library)
    private class SmartHomeUnifiedTask extends AsyncTask<Void, Void, SmartHomeInfoGetWs> {
        /**
         * Keeps the exception from doInBackground so onPostExecute, on the UI thread, can fall
         * back to the native page.
         */
        private Exception mException = null;

        @Override
        protected SmartHomeInfoGetWs doInBackground(Void... params) {
            try {
                SmartHomeInfoGetWs webService = new SmartHomeInfoGetWs();
                webService.getSmartHomeInfo(HomeActivity.this);
                return webService;
            } catch (Exception e) {
                mException = e;
                Common.logException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(SmartHomeInfoGetWs webService) {
            // Nothing runs after the activity is finishing or destroyed, including dismissing the
            // loading dialog.
            if (isFinishing() || isDestroyed()) return;
            hideLoadingDialog(mSmartHomeLoadingDialog);

            // Only an exception or a null result leads to the native page; any returned object is
            // cached and passed to handleSmartHomeResult.
            if (mException != null || webService == null) {
                launchNativeSmartHomePage();
                return;
            }

            mSmartHomeInfoCache = webService;
            mSmartHomeInfoCacheTimestamp = System.currentTimeMillis();
            handleSmartHomeResult(webService);
        }
    }

    /**
     * Dismiss errors are ignored. The field is cleared only when the dialog passed in is the
     * current mSmartHomeLoadingDialog.
     */
    private void hideLoadingDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        if (dialog == mSmartHomeLoadingDialog) {
            mSmartHomeLoadingDialog = null;
        }
    }

    /**
     * Opens SmartHomeFragment in BlankActivity without a result code; returns false if starting
     * fails, a value the callers here ignore.
     */
    private boolean launchNativeSmartHomePage() {
        try {
            Bundle extras = new Bundle();
            extras.putString("bundle_key_start_with_fragment_name", SmartHomeFragment.class.getCanonicalName());
            extras.putString("bundle_key_fragment_title", getString(R.string.menu_smart_home));
            extras.putSerializable("bundle_key_selected_profile", mProfile);
            Intent intent = new Intent(this, BlankActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            Common.logException(e);
            return false;
        }
    }

    /**
     * Order matters: inactivity check, an empty or expired access token signs out, no network
     * shows a dialog, then a fresh cache is used; otherwise a loading dialog shows while
     * SmartHomeUnifiedTask fetches. Example: a cache stored 9 minutes ago is used, one stored 11
     * minutes ago is fetched again.
     */
    public void openSmartHomeUnified() {
        Common.checkUserInactivity(this);
        if (Common.isAccessTokenEmptyOrExpired()) {
            Common.timeoutLogout(this);
            return;
        }
        if (!WebServiceUtil.hasNetworkConnectivity(this)) {
            Common.createInformationDialog(this, "", getString(R.string.system_no_internet));
            return;
        }

        if (isSmartHomeCacheValid()) {
            handleSmartHomeResult(mSmartHomeInfoCache);
            return;
        }

        mSmartHomeLoadingDialog = Common.showLoadingDialog(this);
        // execute() runs on AsyncTask's serial executor, so this task waits behind any other task
        // started with execute(), such as the photo tasks.
        new SmartHomeUnifiedTask().execute();
    }

    /**
     * With BLE locks, the SDK lock screen opens with the locks, pass and property settings;
     * otherwise the native smart home page opens.
     */
    private void handleSmartHomeResult(SmartHomeInfoGetWs webService) {
        if (webService.hasBLELocks()) {
            launchBLELocksActivity(
                    webService.getBLELocks(),
                    webService.getBLEPass(),
                    webService.getPropertyTimezone(),
                    webService.isDisableAutoSyncBLELock(),
                    webService.isDisableAbilityToGrantVisitorAccess(),
                    webService.isLimitVisitorAccess(),
                    webService.getLimitVisitorHours(),
                    webService.getDropBLELockConnectionThreshold());
        } else {
            launchNativeSmartHomePage();
        }
    }

    private boolean isSmartHomeCacheValid() {
        if (mSmartHomeInfoCache == null) {
            return false;
        }
        return System.currentTimeMillis() - mSmartHomeInfoCacheTimestamp < SMART_HOME_CACHE_EXPIRY_MS;
    }

    /**
     * Called at the start of every onProfileUpdated, so after a rebuild the next smart home tap
     * fetches again unless a prefetch has completed first.
     */
    private void clearSmartHomeCache() {
        mSmartHomeInfoCache = null;
        mSmartHomeInfoCacheTimestamp = 0;
    }

    /**
     * Sets the SDK logger callback and initializes the SDK, converts the app's lock and pass
     * objects to SDK types and starts the SDK lock activity. Any exception is logged and reported
     * in an information dialog; the native page is not opened in that case.
     */
    private void launchBLELocksActivity(
            ArrayList<SmartHomeBLELock> bleLocks,
            SmartHomeBLEPass blePass,
            String propertyTimezone,
            boolean disableAutoSyncBLELock,
            boolean disableAbilityToGrantVisitorAccess,
            boolean isLimitVisitorAccess,
            int limitVisitorHours,
            int dropBLELockConnectionThreshold) {
        try {
            Logger.setCallback(new SmartHomeLoggerImpl());

            Common.initializeHomeIQSDK(this);

            ArrayList<BLELockData> bleLocksData = convertToSDKLockData(bleLocks);
            BLEPassData blePassData = convertToSDKPassData(blePass);

            HomeIQSDK.startBLELocksActivity(
                    this,
                    bleLocksData,
                    blePassData,
                    propertyTimezone,
                    disableAutoSyncBLELock,
                    disableAbilityToGrantVisitorAccess,
                    isLimitVisitorAccess,
                    limitVisitorHours,
                    dropBLELockConnectionThreshold
            );
        } catch (Exception e) {
            Common.logException(e);
            Common.createInformationDialog(this, getString(R.string.err_msg_general), "Unable to launch Smart Home BLE Locks. Please try again.");
        }
    }

    /**
     * Maps each lock and its schedule entries to SDK objects in list order; a null list or null
     * schedule gives an empty list. The last four constructor arguments are fixed values, not
     * taken from the lock.
     */
    private ArrayList<BLELockData> convertToSDKLockData(ArrayList<SmartHomeBLELock> list) {
        ArrayList<BLELockData> data = new ArrayList<>();
        if (null == list) return data;
        for (SmartHomeBLELock bleLock : list) {
            ArrayList<AccessScheduleData> accessScheduleData = new ArrayList<>();
            if (null != bleLock.getAccessScheduleData()) {
                for (SmartHomeBLELockSchedule schedule : bleLock.getAccessScheduleData()) {
                    accessScheduleData.add(new AccessScheduleData(
                            schedule.getDayName(), schedule.getStartTime(), schedule.getEndTime()));
                }
            }
            BLELockData bleLockData = new BLELockData(
                    bleLock.getDeviceType(),
                    bleLock.getDeviceId(),
                    bleLock.getHubLessLockId(),
                    bleLock.getDeviceName(),
                    bleLock.getProviderName(),
                    bleLock.getAccessPin(),
                    bleLock.getCredentialType(),
                    bleLock.getSupportedOperations(),
                    bleLock.getIntegrationType(),
                    bleLock.getAccessFromDate(),
                    bleLock.getAccessEndDate(),
                    accessScheduleData,
                    bleLock.getIs24hrsSet(),
                    bleLock.getRecurrenceType(),
                    false,
                    "UNKNOWN",
                    false,
                    false
            );
            data.add(bleLockData);
        }
        return data;
    }

    /**
     * A null pass becomes two empty strings, and each null field becomes an empty string, so the
     * SDK never receives null from this method.
     */
    private BLEPassData convertToSDKPassData(SmartHomeBLEPass blePass) {
        if (null == blePass) return new BLEPassData("", "");
        return new BLEPassData(
                null != blePass.getHublessLock() ? blePass.getHublessLock() : "",
                null != blePass.getBrivoPass() ? blePass.getBrivoPass() : ""
        );
    }
}
