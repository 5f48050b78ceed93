/*
 * Holds the app-wide static state that screens and web-service tasks share: the web-service URLs,
 * the session token and its expiry, the last-seen resident profile and the progress dialogs of
 * screens without their own. Settings such as server country, currency and night mode are read
 * from and written to the preferences file named by R.string.pref_key, and each write is committed
 * synchronously. Every sign-out, whether chosen or caused by idling, goes through returnToLogin.
 * That method clears the token, expiry, idle clock and cached profile, then replaces the task with
 * the sign-in screen. Most dialog helpers show their dialog and return null once the activity is
 * finishing, so callers must check the result.
 */
package com.evremex.systems.rentcafe.resident.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.classes.ThirdPartyPaymentAccount;
import com.evremex.systems.rentcafe.resident.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.views.InformationActivity;
import com.evremex.systems.rentcafe.resident.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.views.PaymentMakeOneTimeActivity;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;
import com.norravia.sdk.HomeIQSDK;
import com.norravia.sdk.HomeIQSDKConfig;
import com.norravia.sdk.HostApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * App-wide statics of the resident app: the session, the signed-in profile, the server country
 * and its settings, dialogs, logging and small conversions.
 */
public final class Common
{
    /**
     * Tag used only by logException; the other log methods take the caller's own tag.
     */
    private static final String TAG = "RentCafeResident";

    //region Settings and session
    /**
     * The resident web-service URL every request is posted to. Set from the system property
     * "resident.webServiceUrl"; tests and the start command point it at the stand-in server.
     */
    public static String WEB_SERVICE_URL = System.getProperty("resident.webServiceUrl", "");
    /**
     * The smart-home web-service URL handed to the lock SDK (system property
     * "resident.smartHomeUrl").
     */
    public static String SMART_HOME_URL = System.getProperty("resident.smartHomeUrl", "");

    /**
     * Chooses the environment string, QA or PROD, that initializeHomeIQSDK passes to the lock SDK.
     */
    public static boolean IS_QA = false;
    public static boolean DEBUG_WEB_VIEW = false;
    public static boolean HIDE_BIOMETRIC_ON_LOGIN = false;

    /** Session token of the signed-in user, sent with every request. */
    public static String ACCESS_TOKEN = "";
    /** When the session token stops being valid, in System.currentTimeMillis time; 0 = no limit. */
    public static long ACCESS_TOKEN_EXPIRATION = 0;

    /** A signed-in user idle longer than this is logged out. */
    public static long INACTIVITY_TIMEOUT_MILLIS = 20 * 60 * 1000L;

    /**
     * Private keys stored in the same preferences file as the R.string keys, so clearing that file
     * clears these settings too.
     */
    private static final String PREF_COUNTRY = "pref_country";
    private static final String PREF_NIGHT_MODE = "pref_night_mode";
    /**
     * Holds the currency the server reported; an empty string means none and makes getCurrencyCode
     * fall back to the server country's currency.
     */
    private static final String PREF_LAST_PROFILE_CURRENCY = "pref_currency_code";

    /**
     * Last profile found on a host screen, shared by all threads. getResidentProfile and
     * returnToLogin read and write it only under the Common.class lock, and sign-out resets it to
     * null.
     */
    private static ResidentProfile sResidentProfile = null;
    /**
     * SystemClock.elapsedRealtime of the last checkUserInactivity call. 0 means nothing has been
     * recorded since start or since the last sign-out, so the next check only records the time and
     * cannot log out.
     */
    private static long sLastInteraction = 0;
    /**
     * Progress dialogs that showProgressDialog opened for screens without one of their own. The
     * WeakHashMap lets a destroyed activity's entry disappear, and the WeakReference lets a
     * dismissed dialog be collected. Every access holds the map's own lock.
     */
    private static final Map<Activity, java.lang.ref.WeakReference<Dialog>> sProgressDialogs = new WeakHashMap<>();
    //endregion

    private Common()
    {
    }

    //region Enums and interfaces
    public enum WebServiceErrorCode
    {
        OK,
        LOGIN_ERROR,
        TIMEOUT_ERROR,
        CERTIFICATE_ERROR,
        APPLICATION_ERROR,
        VALIDATION_ERROR,
        INVALID_PARAMETER,
        PERMISSION_ERROR,
        TOKEN_ERROR_INVALID,
        TOKEN_ERROR_EXPIRED,
        TOKEN_ERROR_GENERAL,
        CONNECTION_ERROR_TIMED_OUT
    }

    /**
     * Stored in preferences by constant name through setCountry, so renaming or removing a
     * constant makes getCountry return US for users who stored the old name.
     */
    public enum WebServiceServerCountry
    {
        US, UK, AUSTRALIA, AUSTRIA, BELGIUM, CANADA, CHILE, COLOMBIA, DENMARK, FRANCE, GERMANY, INDIA,
        IRELAND, ITALY, MEXICO, NETHERLANDS, POLAND, PORTUGAL, QATAR, SPAIN, SWEDEN, TRINIDAD_TOBAGO, UAE
    }

    public enum WebViewType
    {
        General, WebChat, MoveInTracker
    }

    /** Sign-in methods; the method strings of the login screens map onto them (Formatter). */
    public enum LoginMethodType
    {
        Password, Link, OtpSms, OtpSmsNew, OtpEmail, Google, Google2, Microsoft, Apple
    }

    public enum LogInType
    {
        EmailPassword
    }

    public enum AnalyticsEvent
    {
        SignInFailure, SignInUsernamePassword, PaymentOneTimeMade, PaymentAccountCreated, PaymentAccountEdited,
        ProfileSaved, PropertyBulletinBoardCommentCreated, PropertyRSVPSaved
    }

    public enum AnalyticsContentType
    {
        SignIn, ForgotPassword, Information, Inspection, Payment, Settings, Property, Concierge, CustomPage
    }

    public enum RequestType
    {
        Maintenance, LeasingOffice
    }

    public enum HighTrafficOption
    {
        Payment, WorkOrder
    }

    public enum InspectionType
    {
        Unknown, MoveIn, MoveOut
    }

    public enum BulletinBoardStatus
    {
        APPROVED, PENDING_APPROVAL, DELETED_BY_MODERATOR
    }

    public enum ViewMode
    {
        EDIT, READ_ONLY
    }

    public enum PaymentType
    {
        NONE, ACH, CreditCard, DebitCard, ThirdParty
    }

    public enum PaymentBankAccountType
    {
        Checking, Saving
    }

    public enum PaymentBankVerificationStatus
    {
        NA, NeedsSubmission, InProgress, Failed, Locked, NotInPortal
    }

    public enum PaymentDeferralStatus
    {
        Unknown, Requested, Received, InReview, Approved, Denied, ReadyToPost, Posted
    }

    public enum PaymentOption
    {
        OneTime
    }

    public enum PaymentThirdPartyType
    {
        WorldPay, PayPal, SagePay, CCAvenue, Ideal, UAEPGS, MPGS, YPP_CC, YPP_DB, YPP_OB
    }

    public enum ProfilePMEmailDigest
    {
        None, Daily, Weekly
    }

    public enum ProfilePreferredMethodOfContact
    {
        Undefine, None, Call, Text, Email
    }

    public enum ProfileUBRefundType
    {
        CreditToLedger, ElectronicRefund
    }

    public enum ProfileUBStatementType
    {
        Unknown, Paper, eBillAndPaper, eBill
    }

    public enum SmartHomeDeviceStatus
    {
        Unknown, Online, Offline
    }

    public enum SmartHomeDeviceType
    {
        Unknown, AmenitySpace, ContactSensor, Dimmer, Switch, MotionSensor, WaterSensor
    }

    public enum SmartHomeLockActivityMethod
    {
        Unknown, App, Keypad, Manual, Remote
    }

    public enum SmartHomeLockStatus
    {
        Unknown, Locked, Unlocked
    }

    public enum WalletPayType
    {
        Masterpass
    }

    public interface OnBackClickListener
    {
        /** @return true when the back press was handled */
        boolean onBackClicked();
    }

    public interface BackButtonListener
    {
        void addOnBackPressedListener(OnBackClickListener listener);
    }

    public interface WorkOrderRatingCallback
    {
        void onRatingSubmitted();
    }

    public interface PropertyRSVPCallback
    {
        void onRSVPSaved();
    }

    /**
     * One callback per kind of payment account; the debit and credit card callbacks both carry a
     * CreditCardAccount.
     */
    public interface PaymentAccountSelectionCallback
    {
        void didSelectBankAccount(BankAccount bankAccount);

        void didSelectCreditCardAccount(CreditCardAccount creditCardAccount);

        void didSelectDebitCardAccount(CreditCardAccount creditCardAccount);

        void didSelectThirdPartyAccount(ThirdPartyPaymentAccount thirdPartyPaymentAccount);
    }

    public interface PaymentActivityListener
    {
        void OnErrorMessage(String error);

        void OnGetPaymentFeeComplete(boolean isSuccessful);

        void OnGetPaymentAccountComplete(boolean isSuccessful);

        void OnGetAccountBalanceComplete(boolean isSuccessful);

        void OnPaymentConfigComplete(boolean isSuccessful);

        void OnPaymentComplete(boolean isSuccessful);

        void OnPaymentDetailUpdate();

        void OnCancelWebservice();
    }

    public interface ImageLoadingListener
    {
        void onImageLoaded();
    }

    public interface RetryListener
    {
        void onRetry();
    }
    //endregion

    //region Server country and white label
    public static WebServiceServerCountry getCountry(Context context)
    {
        // Without a context no preferences can be read, so the result is US, the same default as
        // on a first run.
        if (context == null)
            return WebServiceServerCountry.US;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
        // A missing key yields the name of US as the default.
        String country = prefs.getString(PREF_COUNTRY, WebServiceServerCountry.US.name());
        try
        {
            // valueOf throws IllegalArgumentException for a name that is no longer a constant, and
            // that case also falls back to US.
            return WebServiceServerCountry.valueOf(country);
        }
        catch (IllegalArgumentException e)
        {
            return WebServiceServerCountry.US;
        }
    }

    public static void setCountry(Context context, WebServiceServerCountry country)
    {
        // A null country is ignored rather than stored, so the previously stored country stays in
        // effect.
        if (context == null || country == null)
            return;
        // commit writes to disk before it returns, so the choice survives even if the process ends
        // right afterwards.
        context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE)
                .edit().putString(PREF_COUNTRY, country.name()).commit();
    }

    /** White-label company of this build; 0 = none. */
    public static int getWhiteLabelCompany()
    {
        // Always 0 in this build; initializeHomeIQSDK passes it on to the lock SDK.
        return 0;
    }

    /** White-label property of this build; 0 = none. */
    public static int getWhiteLabelProperty()
    {
        return 0;
    }

    public static String getDeviceLanguage()
    {
        // Locale.getLanguage gives a lowercase ISO code such as "fr", or an empty string for a
        // locale without a language, which becomes "en" here.
        String language = Locale.getDefault().getLanguage();
        return language == null || language.isEmpty() ? "en" : language;
    }

    /**
     * Currency of the signed-in resident: the one the server last reported for the profile, else
     * the currency of the server country.
     */
    public static String getCurrencyCode(Activity activity)
    {
        // A null activity skips the stored value; getCountry then returns US, so the result is
        // USD.
        if (activity != null)
        {
            String stored = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE)
                    .getString(PREF_LAST_PROFILE_CURRENCY, "");
            // A stored code takes priority over the country. For example, a UK server with "EUR"
            // stored yields EUR, not GBP.
            if (stored != null && !stored.isEmpty())
                return stored;
        }
        // Country fallback: eurozone countries share EUR, and US or any constant not listed, such
        // as a newly added one, yields USD.
        switch (getCountry(activity))
        {
            case UK: return "GBP";
            case AUSTRALIA: return "AUD";
            case CANADA: return "CAD";
            case CHILE: return "CLP";
            case COLOMBIA: return "COP";
            case DENMARK: return "DKK";
            case INDIA: return "INR";
            case MEXICO: return "MXN";
            case POLAND: return "PLN";
            case QATAR: return "QAR";
            case SWEDEN: return "SEK";
            case TRINIDAD_TOBAGO: return "TTD";
            case UAE: return "AED";
            case AUSTRIA: case BELGIUM: case FRANCE: case GERMANY: case IRELAND: case ITALY:
            case NETHERLANDS: case PORTUGAL: case SPAIN: return "EUR";
            default: return "USD";
        }
    }

    /** Remembers the currency the server reported for the signed-in resident. */
    public static void setCurrencyCode(Context context, String currencyCode)
    {
        if (context == null)
            return;
        // A null code is stored as an empty string, which getCurrencyCode treats as "nothing
        // stored" and answers from the country instead.
        context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE)
                .edit().putString(PREF_LAST_PROFILE_CURRENCY, currencyCode != null ? currencyCode : "").commit();
    }

    /**
     * Whether the link points at the resident portal's own web domain, the host of the configured
     * web-service URL.
     */
    public static boolean doesLinkContainRcDomain(String link)
    {
        // A null or empty link never counts as the app's own domain.
        if (link == null || link.isEmpty())
            return false;
        try
        {
            // When WEB_SERVICE_URL is empty or has no host part, ownHost is null and no link
            // matches.
            String ownHost = new URI(WEB_SERVICE_URL).getHost();
            String host = new URI(link.trim()).getHost();
            // Matches the exact host or any subdomain of it, ignoring case. With own host
            // "example.com", "portal.example.com" matches but "badexample.com" does not, because
            // the suffix must begin with a dot.
            return ownHost != null && host != null && (host.equalsIgnoreCase(ownHost) || host.toLowerCase(Locale.US).endsWith("." + ownHost.toLowerCase(Locale.US)));
        }
        catch (Exception e)
        {
            // A malformed URI makes the URI constructor throw URISyntaxException, and the link
            // then counts as foreign.
            return false;
        }
    }

    /**
     * Whether leaving the app for this link needs the third-party warning: its host is one of the
     * profile's third-party link domains.
     */
    public static boolean showThirdPartyLinkWarning(Activity activity, String url)
    {
        // Links on the portal's own domain never get the warning, whatever domains the profile
        // lists.
        if (url == null || url.isEmpty() || doesLinkContainRcDomain(url))
            return false;
        // getResidentProfile never returns null, so this call is valid on any screen; with no
        // profile known, a fresh empty profile supplies the list.
        List<String> domains = getResidentProfile(activity).getThirdPartyLinkDomains();
        if (domains == null || domains.isEmpty())
            return false;
        String host;
        try
        {
            // A URL without a host, such as a mailto: link, yields null here, and isHostOnDomain
            // then rejects every domain.
            host = new URI(url.trim()).getHost();
        }
        catch (Exception e)
        {
            return false;
        }
        // The first matching domain ends the loop with true; duplicate entries in the list make no
        // difference.
        for (String domain : domains)
        {
            if (isHostOnDomain(host, domain))
                return true;
        }
        return false;
    }

    /**
     * Whether the host is the domain or a subdomain of it, ignoring case; a null or blank domain
     * matches no host.
     */
    public static boolean isHostOnDomain(String host, String domain)
    {
        if (host == null || domain == null || domain.trim().isEmpty())
            return false;
        String h = host.toLowerCase(Locale.US);
        String d = domain.trim().toLowerCase(Locale.US);
        return h.equals(d) || h.endsWith("." + d);
    }
    //endregion

    //region Profile
    /**
     * The profile the current screen works with. The host screens keep it; the last one seen is
     * remembered for callers without a host. Never null.
     */
    public static ResidentProfile getResidentProfile(Context context)
    {
        // Only these host screens carry a profile. Any other context, including an application
        // context or null, falls through to the cached profile.
        ResidentProfile profile = null;
        if (context instanceof HomeActivity)
            profile = ((HomeActivity) context).getResidentProfile();
        else if (context instanceof BlankActivity)
            profile = ((BlankActivity) context).getResidentProfile();
        else if (context instanceof CommonActivity)
            profile = ((CommonActivity) context).getResidentProfile();
        else if (context instanceof InformationActivity)
            profile = ((InformationActivity) context).getResidentProfile();
        else if (context instanceof PaymentMakeOneTimeActivity)
            profile = ((PaymentMakeOneTimeActivity) context).getResidentProfile();

        // Holding the class lock makes this read-and-update atomic with the reset in
        // returnToLogin.
        synchronized (Common.class)
        {
            // A profile from a host screen refreshes the cache. Otherwise the cached profile is
            // returned. With neither, a new empty profile is returned but not cached, so each such
            // call gets a different instance.
            if (profile != null)
                sResidentProfile = profile;
            else if (sResidentProfile != null)
                profile = sResidentProfile;
            else
                profile = new ResidentProfile();
        }
        return profile;
    }

    /** The guarantor's selected resident on the current screen, or null. */
    public static GuarantorResident getGuarantorResident(Activity activity)
    {
        // Checks the same host screens as getResidentProfile but caches nothing. Any other
        // activity, or null, gives null, which initializeHomeIQSDK reports as "not a guarantor".
        if (activity instanceof HomeActivity)
            return ((HomeActivity) activity).getGuarantorResident();
        if (activity instanceof BlankActivity)
            return ((BlankActivity) activity).getGuarantorResident();
        if (activity instanceof CommonActivity)
            return ((CommonActivity) activity).getGuarantorResident();
        if (activity instanceof InformationActivity)
            return ((InformationActivity) activity).getGuarantorResident();
        if (activity instanceof PaymentMakeOneTimeActivity)
            return ((PaymentMakeOneTimeActivity) activity).getGuarantorResident();
        return null;
    }
    //endregion

    //region Session
    public static boolean isAccessTokenEmptyOrExpired()
    {
        // An empty or null token counts as signed out, whatever the stored expiry.
        if (ACCESS_TOKEN == null || ACCESS_TOKEN.isEmpty())
            return true;
        // An expiry of 0 never expires. Otherwise the token is expired from that instant on: with
        // expiry 1000 and the clock at 1000, it already counts as expired.
        return ACCESS_TOKEN_EXPIRATION > 0 && System.currentTimeMillis() >= ACCESS_TOKEN_EXPIRATION;
    }

    /**
     * Logs the user out when the app was idle longer than INACTIVITY_TIMEOUT_MILLIS, else records
     * this moment as the latest interaction.
     */
    public static void checkUserInactivity(Activity activity)
    {
        // elapsedRealtime keeps counting during deep sleep and does not change when the wall clock
        // is set, so setting the phone's clock neither causes nor prevents a logout.
        long now = SystemClock.elapsedRealtime();
        long last = sLastInteraction;
        // The new time is stored before the check, so it is refreshed even on a call that logs
        // out; returnToLogin then resets it to 0.
        sLastInteraction = now;
        // No logout on the sign-in screen, on the first recorded call (last is 0) or without a
        // token. With the 20-minute default, last at 100000 ms and now at 1300001 ms differ by
        // 1200001 ms, which exceeds 1200000, so the user is logged out; a difference of exactly
        // 1200000 is not enough.
        if (activity != null && !(activity instanceof LoginActivity) && last > 0
                && now - last > INACTIVITY_TIMEOUT_MILLIS && ACCESS_TOKEN != null && !ACCESS_TOKEN.isEmpty())
        {
            timeoutLogout(activity);
        }
    }

    /** The session has expired: back to the sign-in screen, which tells the user. */
    public static void timeoutLogout(Activity activity)
    {
        returnToLogin(activity, true);
    }

    /** Signs the user out and returns to the sign-in screen. */
    public static void logout(Activity activity)
    {
        returnToLogin(activity, false);
    }

    private static void returnToLogin(Activity activity, boolean timedOut)
    {
        // The session state is cleared before the activity check, so later requests see no token
        // even when no screen is left to navigate from.
        ACCESS_TOKEN = "";
        ACCESS_TOKEN_EXPIRATION = 0;
        sLastInteraction = 0;
        synchronized (Common.class)
        {
            sResidentProfile = null;
        }
        // The first of several tasks that meet the ended session has already left the screen.
        if (activity == null || activity.isFinishing())
            return;
        try
        {
            // The spinner is hidden before the screen finishes, so its window does not outlive the
            // activity.
            hideProgressDialog(activity);
            // Only the push-notification sign-in flag is changed here; unlike clearPreferences,
            // the stored token and session id strings are left as they are.
            activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                    .putBoolean(activity.getString(R.string.pref_key_push_notification_is_user_signed_in), false)
                    .commit();
            Intent intent = new Intent(activity, LoginActivity.class);
            // The extra tells the sign-in screen whether it came from a time-out (true) or from a
            // chosen sign-out (false).
            intent.putExtra(LoginActivity.BUNDLE_KEY_TIMED_OUT, timedOut);
            // A fresh sign-in screen (its onCreate tells about the time-out) replaces every screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            // finish closes the calling screen explicitly; the clear-task flag removes the rest of
            // the back stack.
            activity.finish();
        }
        catch (Exception e)
        {
            // Failures, such as the screen being torn down part-way through, are only logged; the
            // session fields above were already cleared.
            logException(e);
        }
    }

    /** Removes the web portal session cookies of the given resident (all cookies of the app). */
    public static void clearCookies(Context context, String pmUserExResXRefId)
    {
        try
        {
            // Every cookie in the app's WebView cookie store is removed, not only one resident's.
            // A null callback means no completion notice, and flush persists the store.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        }
        catch (Exception e)
        {
            logException(e);
        }
    }

    /** Drops the stored session of a failed or cancelled sign-in. */
    public static void clearPreferences(Activity activity)
    {
        // The in-memory token is cleared even when the activity is null; only the preference
        // writes need an activity.
        ACCESS_TOKEN = "";
        ACCESS_TOKEN_EXPIRATION = 0;
        if (activity == null)
            return;
        // Blanks the stored token, the session id and the push sign-in flag in a single commit.
        activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .putString(activity.getString(R.string.pref_key_token), "")
                .putString(activity.getString(R.string.pref_key_session_id), "")
                .putBoolean(activity.getString(R.string.pref_key_push_notification_is_user_signed_in), false)
                .commit();
    }

    /** Hands the signed-in session to the smart-home lock SDK. */
    public static void initializeHomeIQSDK(Activity activity)
    {
        // The activity must not be null, because it supplies the preferences, the profile, the
        // guarantor check and the theme.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);
        ResidentProfile profile = getResidentProfile(activity);
        // The SDK gets the smart-home URL when one is set, else the resident web-service URL.
        // ACCESS_TOKEN and the stored username are copied into the config at call time.
        HomeIQSDKConfig config = new HomeIQSDKConfig.Builder()
                .hostApp(HostApp.RENTCAFE_RESIDENT)
                .webServiceUrl(SMART_HOME_URL != null && !SMART_HOME_URL.isEmpty() ? SMART_HOME_URL : WEB_SERVICE_URL)
                .username(prefs.getString(activity.getString(R.string.pref_key_username), ""))
                .accessToken(ACCESS_TOKEN)
                .whiteLabelCompany(getWhiteLabelCompany())
                .whiteLabelProperty(getWhiteLabelProperty())
                .pmuserexresxrefid(profile.getPmUserExResXRefId())
                .isGuarantor(getGuarantorResident(activity) != null)
                .deviceLanguage(getDeviceLanguage())
                .country(getCountry(activity).name())
                .environment(IS_QA ? "QA" : "PROD")
                .theme(isNightMode(activity) ? "dark" : "light")
                .notificationToken(prefs.getString(activity.getString(R.string.pref_key_push_notification_token), null))
                .build();
        HomeIQSDK.initialize(config);
    }
    //endregion

    //region Day/night
    public static void readDayNightPreference(Activity activity)
    {
        if (activity == null)
            return;
        // Defaults to MODE_NIGHT_FOLLOW_SYSTEM until toggleDayNightMode has stored an explicit
        // choice.
        int mode = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE)
                .getInt(PREF_NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // AppCompat recreates running activities when the default mode changes, so the mode is set
        // only when it actually differs.
        if (AppCompatDelegate.getDefaultNightMode() != mode)
            AppCompatDelegate.setDefaultNightMode(mode);
    }

    public static boolean isNightMode(Activity activity)
    {
        int mode = AppCompatDelegate.getDefaultNightMode();
        // An explicit app mode decides the answer. In follow-system mode, or any other mode, the
        // activity's current configuration decides instead.
        if (mode == AppCompatDelegate.MODE_NIGHT_YES)
            return true;
        if (mode == AppCompatDelegate.MODE_NIGHT_NO || activity == null)
            return false;
        // UI_MODE_NIGHT_MASK isolates the night bits of uiMode before comparing them.
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void toggleDayNightMode(Activity activity)
    {
        if (activity == null)
            return;
        // Flips what the user sees right now. For example, in follow-system mode with the system
        // dark, this stores MODE_NIGHT_NO, and from then on the app stops following the system.
        int mode = isNightMode(activity) ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES;
        // Stored before being applied, so readDayNightPreference restores the same mode on the
        // next start.
        activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .putInt(PREF_NIGHT_MODE, mode).commit();
        AppCompatDelegate.setDefaultNightMode(mode);
    }
    //endregion

    //region Dialogs
    /** A spinner dialog, shown; null if the activity is gone. */
    public static Dialog showLoadingDialog(Activity activity)
    {
        // Returns null for a missing or finishing activity, and also when the window token is no
        // longer valid.
        if (activity == null || activity.isFinishing())
            return null;
        try
        {
            // A bare progress bar on a transparent window shows only the spinner; the content
            // description lets screen readers announce it as loading.
            Dialog dialog = new Dialog(activity);
            ProgressBar progressBar = new ProgressBar(activity);
            progressBar.setIndeterminate(true);
            progressBar.setContentDescription(activity.getString(R.string.loading));
            dialog.setContentView(progressBar);
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Not cancelable: the back key cannot close it, so the caller must dismiss it.
            dialog.setCancelable(false);
            dialog.show();
            return dialog;
        }
        catch (WindowManager.BadTokenException e)
        {
            logException(e);
            return null;
        }
    }

    /** Shows the host screen's progress dialog, or one of its own for other screens. */
    public static void showProgressDialog(Activity activity)
    {
        if (activity == null || activity.isFinishing())
            return;
        // Host screens show their own progress dialog; only other activities use the map below.
        if (activity instanceof BlankActivity)
            ((BlankActivity) activity).showProgressDialog(false);
        else if (activity instanceof CommonActivity)
            ((CommonActivity) activity).showProgressDialog(false);
        else if (activity instanceof LoginActivity)
            ((LoginActivity) activity).showProgressDialog(false);
        else if (activity instanceof PaymentMakeOneTimeActivity)
            ((PaymentMakeOneTimeActivity) activity).showProgressDialog(false);
        else
        {
            // Checking and storing under one lock keeps two calls from stacking two spinners on
            // the same screen; a spinner that is still showing is reused.
            synchronized (sProgressDialogs)
            {
                java.lang.ref.WeakReference<Dialog> ref = sProgressDialogs.get(activity);
                Dialog dialog = ref != null ? ref.get() : null;
                if (dialog != null && dialog.isShowing())
                    return;
                dialog = showLoadingDialog(activity);
                // A show that failed (null) is not recorded, so the next call tries again.
                if (dialog != null)
                    sProgressDialogs.put(activity, new java.lang.ref.WeakReference<>(dialog));
            }
        }
    }

    /** Hides whatever progress dialog showProgressDialog or the host opened. */
    public static void hideProgressDialog(Activity activity)
    {
        if (activity == null)
            return;
        try
        {
            // For a host screen, its own dialog is hidden first and then any dialog in the map as
            // well, so both kinds are cleared.
            if (activity instanceof BlankActivity)
                ((BlankActivity) activity).hideProgressDialog();
            else if (activity instanceof CommonActivity)
                ((CommonActivity) activity).hideProgressDialog();
            else if (activity instanceof LoginActivity)
                ((LoginActivity) activity).hideProgressDialog();
            else if (activity instanceof PaymentMakeOneTimeActivity)
                ((PaymentMakeOneTimeActivity) activity).hideProgressDialog();
            Dialog dialog;
            synchronized (sProgressDialogs)
            {
                // The entry is removed even when its dialog was already collected; the dismiss
                // itself runs after the lock is released.
                java.lang.ref.WeakReference<Dialog> ref = sProgressDialogs.remove(activity);
                dialog = ref != null ? ref.get() : null;
            }
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
        catch (Exception e)
        {
            // Errors while hiding, such as a dialog whose window has already gone, are only
            // logged.
            logException(e);
        }
    }

    /**
     * Builds and shows an alert; buttons with a null listener only dismiss. Returns the dialog, or
     * null when the activity is gone.
     */
    public static AlertDialog createWarningDialog(final Activity activity, String title, String content,
                                                  String positiveBtnTitle, String negativeBtnTitle,
                                                  final DialogInterface.OnClickListener positiveBtnListener,
                                                  final DialogInterface.OnClickListener negativeBtnListener)
    {
        if (activity == null || activity.isFinishing())
            return null;
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // A blank title is left out, so no empty title bar is shown.
            if (title != null && title.trim().length() > 0)
                builder.setTitle(title.trim());
            if (content != null)
            {
                // A literal backslash followed by n in the text, as escaped server text may
                // contain, becomes a real line break before trimming.
                content = content.replace("\\n", "\n").trim();
                if (content.length() > 0)
                    builder.setMessage(content);
            }
            // Buttons without a listener get this dismiss-only listener. A null or blank button
            // title leaves that button out entirely, so with no titles the alert can be closed
            // only by back or by touching outside.
            DialogInterface.OnClickListener dismiss = (dialog, which) -> dialog.dismiss();
            if (positiveBtnTitle != null && positiveBtnTitle.trim().length() > 0)
                builder.setPositiveButton(positiveBtnTitle.trim(), positiveBtnListener != null ? positiveBtnListener : dismiss);
            if (negativeBtnTitle != null && negativeBtnTitle.trim().length() > 0)
                builder.setNegativeButton(negativeBtnTitle.trim(), negativeBtnListener != null ? negativeBtnListener : dismiss);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
            return dialog;
        }
        catch (WindowManager.BadTokenException e)
        {
            logException(e);
            return null;
        }
    }

    /** An information alert with one OK button. */
    public static AlertDialog createInformationDialog(Activity activity, String title, CharSequence message)
    {
        // The OK label comes from the platform string. The literal "OK" is used only for a null
        // activity, where createWarningDialog returns null anyway.
        return createWarningDialog(activity, title, message != null ? message.toString() : "",
                activity != null ? activity.getString(android.R.string.ok) : "OK", null, null, null);
    }

    /** The sign-in screens' information alert: not cancelable by touching outside. */
    public static AlertDialog createInformationDialogForLogin(Activity activity, String title, String message)
    {
        AlertDialog dialog = createInformationDialog(activity, title, message);
        // A null dialog means the activity was gone. The touch-outside rule is set after show and
        // still applies to the shown dialog.
        if (dialog != null)
            dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /** Shows a short error message to the user. */
    public static void showErrorMessage(Context context, String message)
    {
        // A null or blank message shows nothing.
        if (context == null || message == null || message.trim().isEmpty())
            return;
        // An activity gets an untitled alert. Any other context, such as an application context,
        // gets a long toast, which needs no activity window.
        if (context instanceof Activity)
            createInformationDialog((Activity) context, "", message);
        else
            android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * The connection's certificate was rejected: offers to try again. The caller shows the dialog.
     */
    public static AlertDialog getInvalidCertificateAlertDialog(Activity activity, RetryListener retryListener)
    {
        // Unlike the other dialog helpers, this one neither checks the activity nor shows the
        // dialog; the caller must call show while the activity is alive.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.err_msg_certificate));
        builder.setPositiveButton(activity.getString(R.string.retry), (dialog, which) -> {
            // The dialog is closed before the retry runs, so a retry that fails again can show a
            // fresh dialog.
            dialog.dismiss();
            if (retryListener != null)
                retryListener.onRetry();
        });
        builder.setNegativeButton(activity.getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
        return builder.create();
    }

    /**
     * Asks whether to discard the changes; yes runs the listener.
     */
    public static Dialog showConfirmCancelDialog(Context context, View.OnClickListener confirmListener)
    {
        // Returns null without a dialog for a null context or a finishing activity.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing()))
            return null;
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.dialog_confirm_cancel))
                .setPositiveButton(context.getString(android.R.string.yes), (d, which) -> {
                    d.dismiss();
                    // The listener receives a null view because no view was clicked, so it must
                    // not rely on its argument.
                    if (confirmListener != null)
                        confirmListener.onClick(null);
                })
                .setNegativeButton(context.getString(android.R.string.no), (d, which) -> d.dismiss())
                .create();
        dialog.show();
        return dialog;
    }

    public static Dialog showConfirmationDialog(Context context, SpannableString title, String message, String confirmationMessage,
                                                boolean isSuccessful, String extraButtonText, View.OnClickListener extraButtonListener,
                                                String buttonText, View.OnClickListener buttonListener)
    {
        // Delegates with no subtitle and no subtitle listener.
        return showConfirmationDialog(context, title, message, confirmationMessage, isSuccessful, extraButtonText, extraButtonListener,
                buttonText, buttonListener, null, null);
    }

    /**
     * A full-width confirmation: a title, a message, an optional confirmation line (e.g. a
     * confirmation number), an optional subtitle link, an optional extra button and the main
     * button. Each button closes the dialog, then runs its listener.
     */
    public static Dialog showConfirmationDialog(Context context, SpannableString title, String message, String confirmationMessage,
                                                boolean isSuccessful, String extraButtonText, View.OnClickListener extraButtonListener,
                                                String buttonText, View.OnClickListener buttonListener,
                                                String subTitle, View.OnClickListener subTitleListener)
    {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing()))
            return null;
        final Dialog dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 24 dp of padding converted to pixels, e.g. 72 px at density 3.0; the lines below use
        // half of it as their top padding.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView titleView = new TextView(context);
        titleView.setText(title != null ? title : "");
        titleView.setTextSize(20);
        titleView.setGravity(Gravity.CENTER);
        // The title is shown in the secondary colour on success and in plain red otherwise.
        titleView.setTextColor(isSuccessful ? ContextCompat.getColor(context, R.color.secondary) : Color.RED);
        layout.addView(titleView);

        // The message and the confirmation line are rendered as HTML in that order; each is
        // skipped when null or empty.
        for (String text : new String[]{message, confirmationMessage})
        {
            if (text == null || text.isEmpty())
                continue;
            TextView textView = new TextView(context);
            textView.setText(fromHtml(text));
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(0, padding / 2, 0, 0);
            layout.addView(textView);
        }
        if (subTitle != null && !subTitle.isEmpty())
        {
            TextView subTitleView = new TextView(context);
            subTitleView.setText(subTitle);
            subTitleView.setGravity(Gravity.CENTER);
            subTitleView.setPadding(0, padding / 2, 0, 0);
            // Without a listener the subtitle is plain text. With one, a tap closes the dialog
            // first and then runs the listener.
            if (subTitleListener != null)
            {
                subTitleView.setClickable(true);
                subTitleView.setOnClickListener(v -> {
                    dialog.dismiss();
                    subTitleListener.onClick(v);
                });
            }
            layout.addView(subTitleView);
        }
        if (extraButtonText != null && !extraButtonText.isEmpty())
        {
            android.widget.Button extra = new android.widget.Button(context);
            extra.setText(extraButtonText);
            extra.setOnClickListener(v -> {
                dialog.dismiss();
                if (extraButtonListener != null)
                    extraButtonListener.onClick(v);
            });
            layout.addView(extra);
        }
        // The main button shows when it has a text, or when it is the only button.
        if ((buttonText != null && !buttonText.isEmpty()) || extraButtonText == null || extraButtonText.isEmpty())
        {
            android.widget.Button button = new android.widget.Button(context);
            // Without a text the button is labelled with the platform OK string. For example, both
            // button texts empty and buttonListener null gives one OK button that only closes the
            // dialog.
            button.setText(buttonText != null && !buttonText.isEmpty() ? buttonText : context.getString(android.R.string.ok));
            button.setOnClickListener(v -> {
                dialog.dismiss();
                if (buttonListener != null)
                    buttonListener.onClick(v);
            });
            layout.addView(button);
        }

        dialog.setContentView(layout);
        // Not cancelable, so back does not close it. A button is the only way out, and at least
        // one button is always added, because the main button shows whenever the extra one is
        // absent.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
    //endregion

    //region Screen helpers
    public static void setCustomTitle(Activity activity, String title)
    {
        // Titles are shown in capitals unless the caller passes false.
        setCustomTitle(activity, title, true);
    }

    /**
     * Shows the title in the screen's action bar; allCaps writes it in capitals.
     */
    public static void setCustomTitle(Activity activity, String title, boolean allCaps)
    {
        if (activity == null)
            return;
        String text = title != null ? title : "";
        // Capitals follow the default locale's rules, so the same title can come out differently
        // in Turkish than in English.
        if (allCaps)
            text = text.toUpperCase(Locale.getDefault());
        // Screens without an AppCompat action bar get the text as their window title instead.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            // The title is a custom view: callers blank the action bar's own title after this call.
            androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            // A TextView that is already the custom view is reused, so repeated calls replace its
            // text without stacking views; any other custom view is replaced by a new label.
            TextView label = actionBar.getCustomView() instanceof TextView ? (TextView) actionBar.getCustomView() : new TextView(actionBar.getThemedContext());
            label.setText(text);
            actionBar.setCustomView(label);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setTitle("");
        } else
            activity.setTitle(text);
    }

    /**
     * The title that setCustomTitle shows now, or null when there is none: a screen added over
     * another keeps it and shows it again when it closes, as the screen beneath stays resumed.
     */
    public static String getCustomTitle(Activity activity)
    {
        // A screen without an AppCompat action bar, or with a custom view that is not a TextView,
        // gives null.
        View title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getCustomView() : null;
        return title instanceof TextView ? ((TextView) title).getText().toString() : null;
    }

    public static void hideSoftKeyboard(Activity activity)
    {
        if (activity == null)
            return;
        // Without a focused view, the decor view's window token is used, so the keyboard can still
        // be hidden.
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(Activity activity)
    {
        if (activity == null)
            return;
        // Showing needs a focused view to type into; with none, nothing happens.
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static Fragment getCurrentTopFragment(FragmentManager fragmentManager)
    {
        if (fragmentManager == null)
            return null;
        List<Fragment> fragments = fragmentManager.getFragments();
        // Scans from the most recently added fragment backwards and returns the first visible one.
        for (int i = fragments.size() - 1; i >= 0; i--)
        {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isVisible())
                return fragment;
        }
        // If no fragment is visible, the last fragment is returned even though it is hidden; an
        // empty manager gives null.
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    public static Animation createRotationAnimation(int fromDegrees, int toDegrees, long durationMillis)
    {
        // Pivots on the view's centre (0.5 of its own size on each axis) and repeats at constant
        // speed until the caller cancels it; for example, 0 to 360 over 1000 ms spins once a
        // second.
        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(durationMillis);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    public static boolean hasCallPhonePermission(Activity activity)
    {
        // A null activity counts as having no permission.
        return activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the store page of an app that is not installed. */
    public static void navigateToPlayStoreFromPackageName(Activity activity, String packageName)
    {
        if (activity == null || packageName == null || packageName.isEmpty())
            return;
        try
        {
            // The market: scheme opens the store app. Without one, ActivityNotFoundException falls
            // back to the store's web page, and if nothing handles that either, the error is only
            // logged.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch (ActivityNotFoundException e)
        {
            try
            {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            catch (ActivityNotFoundException ex)
            {
                logException(ex);
            }
        }
    }
    //endregion

    //region Text
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html)
    {
        // FROM_HTML_MODE_LEGACY keeps the block spacing of the older one-argument fromHtml; null
        // becomes an empty Spanned.
        return Html.fromHtml(html != null ? html : "", Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Decodes the XML/HTML character entities of a text the server escaped twice.
     */
    public static String decodeXmlString(String value)
    {
        if (value == null)
            return "";
        // &amp; is replaced last, so one call removes exactly one level of escaping. For example,
        // "&amp;lt;" becomes "&lt;" and not "<".
        return value.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&#39;", "'")
                .replace("&amp;", "&");
    }
    //endregion

    //region Images
    /** Scales the bitmap to fit maxWidth x maxHeight and encodes it as base64 JPEG. */
    public static String bitmapToBase64String(Bitmap bitmap, int maxWidth, int maxHeight)
    {
        if (bitmap == null)
            return "";
        // Scaled first, so the JPEG is at most maxWidth by maxHeight; NO_WRAP keeps the base64
        // text on one line.
        Bitmap scaled = scaleToFit(bitmap, maxWidth, maxHeight);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static String imageFileToBase64String(String path, int maxWidth, int maxHeight)
    {
        if (path == null)
            return "";
        // A bounds-only decode reads the image's size without allocating any pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        // The sample size doubles while halving once more still leaves both sides at least the
        // maximum. For a 4000x3000 image with a 1000x1000 maximum, 2000x1500 still qualifies but
        // 1000x750 does not, so the sample is 2. scaleToFit then does the exact resize.
        while (maxWidth > 0 && maxHeight > 0 && bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight)
            sample *= 2;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A file that cannot be decoded gives an empty string.
        return bitmap != null ? bitmapToBase64String(bitmap, maxWidth, maxHeight) : "";
    }

    /** Decodes a base64 image into a round drawable of the given size; null if it cannot. */
    public static RoundedBitmapDrawable decodeRoundedBitmap(Context context, Resources resources, String base64, int width, int height)
    {
        if (base64 == null || base64.isEmpty())
            return null;
        try
        {
            // Base64.decode throws IllegalArgumentException on bad input, which is caught below;
            // bytes that are not an image give a null bitmap.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null)
                return null;
            // Scaled to exactly this size without keeping the aspect ratio; a non-positive width
            // or height keeps the original size.
            if (width > 0 && height > 0)
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
            drawable.setCircular(true);
            return drawable;
        }
        catch (IllegalArgumentException e)
        {
            logException(e);
            return null;
        }
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (maxWidth <= 0 || maxHeight <= 0 || (width <= maxWidth && height <= maxHeight))
            return bitmap;
        // The smaller ratio keeps the aspect ratio. For 2000x1500 into 1000x1000, min(0.5, 0.667)
        // = 0.5 gives 1000x750. Math.max(1, ...) keeps a very thin image from rounding down to 0
        // pixels.
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }

    /**
     * Loads an image from a URL in the background into an image view.
     */
    public static class FetchImageFromUrlTask extends AsyncTask<Void, Void, Bitmap>
    {
        private final String mUrl;
        /**
         * Held weakly, so a pending load does not keep a closed screen's view alive.
         */
        private final java.lang.ref.WeakReference<ImageView> mImageView;
        /**
         * Defaults: check the view's tag before setting the image, and blank the view while
         * loading.
         */
        private boolean mCheckImageViewValidityUsingProperty = true;
        private boolean mPlaceholderImage = true;
        /**
         * Optional; called on the main thread, and only after an image was actually set.
         */
        private ImageLoadingListener mImageLoadingListener;

        public FetchImageFromUrlTask(String url, ImageView imageView)
        {
            mUrl = url;
            mImageView = new java.lang.ref.WeakReference<>(imageView);
            // The tag is set to the URL when the task is created. If the view is later reused for
            // another URL, this older task sees a different tag and does not overwrite the newer
            // image.
            if (imageView != null)
                imageView.setTag(url);
        }

        /** When true, the image is only set if the view still shows this URL (its tag). */
        public void setCheckImageViewValidityUsingProperty(boolean check)
        {
            mCheckImageViewValidityUsingProperty = check;
        }

        /** When true, the view is blanked while loading. */
        public void setPlaceholderImage(boolean placeholderImage)
        {
            mPlaceholderImage = placeholderImage;
        }

        public void setImageLoadingListener(ImageLoadingListener listener)
        {
            mImageLoadingListener = listener;
        }

        /**
         * Runs on the main thread before loading; with the placeholder on, a reused view does not
         * keep showing its old image while it waits.
         */
        @Override
        protected void onPreExecute()
        {
            ImageView view = mImageView.get();
            if (mPlaceholderImage && view != null)
                view.setImageDrawable(null);
        }

        @Override
        protected Bitmap doInBackground(Void... voids)
        {
            if (mUrl == null || mUrl.isEmpty())
                return null;
            // Runs off the main thread. Any failure, such as a bad URL or a stream that is not an
            // image, gives null and leaves the view unchanged.
            try (InputStream in = new URL(mUrl).openStream())
            {
                return BitmapFactory.decodeStream(in);
            }
            catch (Exception e)
            {
                logException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // The view may have been collected while loading; the bitmap is then dropped.
            ImageView view = mImageView.get();
            if (bitmap == null || view == null)
                return;
            // mUrl is non-null here, because a null URL made doInBackground return null and the
            // method has already returned above.
            if (mCheckImageViewValidityUsingProperty && !mUrl.equals(view.getTag()))
                return;
            view.setImageBitmap(bitmap);
            if (mImageLoadingListener != null)
                mImageLoadingListener.onImageLoaded();
        }
    }
    //endregion

    //region Logging and analytics
    public static void logException(Throwable e)
    {
        // A null message falls back to the exception's class name; a null exception logs nothing.
        if (e != null)
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.getClass().getName(), e);
    }

    public static void logDebug(String tag, String message)
    {
        // Null messages are logged as empty strings, as in the other log methods.
        Log.d(tag, message != null ? message : "");
    }

    public static void logInfo(String tag, String message)
    {
        Log.i(tag, message != null ? message : "");
    }

    public static void logWarning(String tag, String message)
    {
        Log.w(tag, message != null ? message : "");
    }

    public static void logError(String tag, String message)
    {
        Log.e(tag, message != null ? message : "");
    }

    public static void logError(String tag, String message, Throwable e)
    {
        Log.e(tag, message != null ? message : "", e);
    }

    public static void logAnalyticContentView(Activity activity, String contentName, String contentType)
    {
        if (activity == null)
            return;
        android.os.Bundle bundle = new android.os.Bundle();
        // Reported as the standard select-content event, with the content name and type as its
        // parameters.
        bundle.putString(com.google.firebase.analytics.FirebaseAnalytics.Param.ITEM_NAME, contentName);
        bundle.putString(com.google.firebase.analytics.FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        try
        {
            com.google.firebase.analytics.FirebaseAnalytics.getInstance(activity)
                    .logEvent(com.google.firebase.analytics.FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        catch (Exception e)
        {
            logException(e);
        }
    }

    public static void logAnalyticCustom(Activity activity, String eventName)
    {
        if (activity == null || eventName == null)
            return;
        try
        {
            // Logs a custom event without parameters; a null name is skipped above.
            com.google.firebase.analytics.FirebaseAnalytics.getInstance(activity).logEvent(eventName, new android.os.Bundle());
        }
        catch (Exception e)
        {
            logException(e);
        }
    }
    //endregion
}
