/*
 * Drives the resident app's sign-in screens under Robolectric against a local StandInServer.
 * Password, fingerprint, emailed code, emailed link and single sign-on paths are each expected to
 * end by starting HomeActivity carrying the server's profile, while wrong or empty input stops
 * with an error dialog and starts nothing. Before every test, startServer starts a fresh server,
 * points the static Common.WEB_SERVICE_URL at it and brings LoginActivity to its email step. The
 * helpers click and wait by idling the main looper until a condition holds, because requests
 * finish off the main thread. Assertions then read the started intent, the latest dialog, shared
 * preferences and the request types ResidentApi recorded.
 */
package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.acsbendi.requestinspectorwebview.RequestInspectorWebViewClient;
import com.acsbendi.requestinspectorwebview.WebViewRequest;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.views.FingerprintActivity;
import com.evremex.systems.rentcafe.resident.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ResidentApi;
import standin.StandInServer;

/** Signing in from the landing screen against the stand-in resident server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * A fresh server per test, so the accounts, messages and recorded requests of one test never
     * reach another; stopServer closes it.
     */
    private StandInServer server;
    /**
     * Test-side view of the server: received lists the request types in arrival order, store holds
     * the seeded data, and lastMessageTo and issueProviderCode read or create what the server
     * sent.
     */
    private ResidentApi api;
    /**
     * The fingerprint test swaps this for a second LoginActivity, so stopServer always closes
     * whichever controller is current.
     */
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    @Before
    public void startServer() throws Exception {
        // The URL is assigned before LoginActivity is built, so the requests made while the screen
        // starts, such as GetSystemMaintenanceMessages, already reach this server; several tests
        // filter that type out of received for this reason.
        server = StandInServer.start();
        api = ResidentApi.of(server);
        Common.WEB_SERVICE_URL = ResidentApi.url(server);
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
        idle();
        // Consuming this first started intent leaves later peekNextStartedActivity checks seeing
        // only what sign-in starts.
        shadowOf(activity).getNextStartedActivity(); // the notification permission prompt
        // Moves from the landing screen to the email step that every test begins from.
        activity.findViewById(R.id.btn_fragment_login_main_sign_in).performClick();
        idle();
    }

    @After
    public void stopServer() {
        controller.close();
        server.close();
    }

    @Test
    public void passwordSignInOpensHomeWithTheProfile() {
        type(R.id.txt_fragment_login_email, "ana.lee@example.com");
        // Ticking remember-me is what makes both preference assertions at the end hold.
        activity.findViewById(R.id.chk_fragment_login_email_remember_me).performClick();
        click(R.id.btn_fragment_login_email_next, R.id.txt_fragment_login_email_password);
        type(R.id.txt_fragment_login_email_password, "Sunrise#2024");
        // The typed password is masked.
        assertTrue(((EditText) activity.findViewById(R.id.txt_fragment_login_email_password)).getTransformationMethod() instanceof PasswordTransformationMethod);
        // signInAt returns the HomeActivity intent; the profile is read from its serialized list,
        // not from any screen.
        Intent home = signInAt(R.id.btn_fragment_login_email_password_sign_in);
        assertEquals("Ana Lee", firstProfile(home).getFullName());
        assertEquals("Maple Court", firstProfile(home).getPropertyName());
        assertTrue(prefs().getBoolean(activity.getString(R.string.pref_key_remember_me), false));
        assertEquals("ana.lee@example.com", prefs().getString(activity.getString(R.string.pref_key_username), ""));
    }

    @Test
    public void fingerprintSignsInAtTheNextStartOnceTurnedOn() {
        // Hardware present and one enrolled finger are what let the home screen offer fingerprint
        // sign-in after a password sign-in.
        ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        type(R.id.txt_fragment_login_email, "ana.lee@example.com");
        click(R.id.btn_fragment_login_email_next, R.id.txt_fragment_login_email_password);
        type(R.id.txt_fragment_login_email_password, "Sunrise#2024");
        // HomeActivity has to run from the real sign-in intent for it to start the
        // FingerprintActivity offer.
        try (ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, signInAt(R.id.btn_fragment_login_email_password_sign_in)).setup()) {
            Intent offer = shadowOf(home.get()).getNextStartedActivity();
            // Started intents are taken in order, and each call removes one, so this loop discards
            // every earlier start until the fingerprint offer.
            while (!offer.getComponent().getClassName().equals(FingerprintActivity.class.getName())) // past the home pop-ups
                offer = shadowOf(home.get()).getNextStartedActivity();
            try (ActivityController<FingerprintActivity> setup = Robolectric.buildActivity(FingerprintActivity.class, offer).setup()) {
                ((ViewGroup) ((ViewGroup) setup.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick(); // Turn on
                // Succeeding while FingerprintActivity is still open completes the enrolment that
                // stores the flag checked below.
                sensor.authenticationSucceeds();
            }
        }
        assertTrue(prefs().getBoolean(activity.getString(R.string.pref_key_is_using_fingerprint), false));
        // Searches the whole preferences dump, so the plain password must not appear under any
        // key.
        assertFalse(prefs().getAll().toString().contains("Sunrise#2024")); // the password is kept encrypted only

        // A new LoginActivity reads the saved preferences as on the next start of the app.
        controller.close();
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
        idle();
        // A refused finger leaves the password step for the same user.
        activity.findViewById(R.id.btn_fragment_login_email_biometric).performClick();
        // After the refused finger, the screen falls back to the password step; popping the back
        // stack returns to the step with the biometric button again.
        sensor.authenticationFails();
        waitFor(() -> activity.findViewById(R.id.txt_fragment_login_email_password) != null && activity.findViewById(R.id.txt_fragment_login_email_password).isShown());
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Clearing here leaves only the requests of the successful fingerprint sign-in, which must
        // be one LoginWithMFA with no VerifyUsername.
        api.received.clear();
        activity.findViewById(R.id.btn_fragment_login_email_biometric).performClick();
        sensor.authenticationSucceeds();
        assertEquals("Ana", firstProfile(waitForHome()).getFirstName());
        assertEquals(List.of("LoginWithMFA"), api.received.stream().filter(type -> !type.equals("GetSystemMaintenanceMessages")).toList());
    }

    @Test
    public void codeByEmailSignsIn() {
        openMfa("cara.ng@example.com");
        click(R.id.btn_fragment_login_mfa_otp_email, R.id.txt_fragment_login_mfa_code);
        // The code comes from the message the server recorded for that address, as a user would
        // read it.
        type(R.id.txt_fragment_login_mfa_code, api.lastMessageTo("cara.ng@example.com").code);
        assertEquals("Cara", firstProfile(signInAt(R.id.btn_fragment_login_mfa_code_sign_in)).getFirstName());
    }

    @Test
    public void emailLinkOpensTheAppSignedIn() {
        openMfa("cara.ng@example.com");
        activity.findViewById(R.id.btn_fragment_login_mfa_link).performClick();
        // The login_mfa_email fragment appearing shows the link email was requested.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("login_mfa_email") != null);
        String link = api.lastMessageTo("cara.ng@example.com").text.replaceFirst(".*(residentapp://\\S+).*", "$1");
        // Delivered to the running activity as a VIEW intent, the way a tapped link in the email
        // reaches it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The link route must also record the MFA session flag.
        assertTrue(prefs().getBoolean(activity.getString(R.string.pref_key_mfa_session), false));
    }

    @Test
    public void singleSignOnButtonsSignInWithTheProvidersAnswer() {
        // No framework Credential Manager service here, so androidx.credentials takes the manifest's
        // provider: the stand-in for Google Play services, answering for the device's Google account.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        // The Google provider answers for this account; failedGoogleSignInShowsTheError adds none,
        // which is how that test gets its failure.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("dev.patel@example.com", "com.google"));
        openMfa("dev.patel@example.com");
        assertEquals("Dev", firstProfile(signInAt(R.id.btn_fragment_login_mfa_google)).getFirstName());

        // The stand-in provider pages: the account signs in there and the page redirects with a code.
        activity.findViewById(R.id.btn_fragment_login_mfa_microsoft).performClick();
        WebView page = providerPage();
        // The page's last loaded URL is the authorize request; login_hint, redirect_uri and state
        // are read from its query.
        Uri authorize = Uri.parse(shadowOf(page).getLastLoadedUrl());
        String code = api.issueProviderCode("microsoft", authorize.getQueryParameter("login_hint"));
        // Passing the redirect with the issued code and the same state to the page's WebViewClient
        // acts out the provider's redirect after sign-in.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, authorize.getQueryParameter("redirect_uri")
                + "?code=" + code + "&state=" + authorize.getQueryParameter("state"));
        assertEquals("Dev", firstProfile(waitForHome()).getFirstName());

        activity.findViewById(R.id.btn_fragment_login_mfa_apple).performClick();
        page = providerPage();
        authorize = Uri.parse(shadowOf(page).getLastLoadedUrl());
        // This provider returns its code as a form POST, so the code and state are handed to the
        // request inspector as a POST body instead of a URL.
        Map<String, String> form = Map.of("code", api.issueProviderCode("apple", "dev.patel@example.com"), "state", authorize.getQueryParameter("state"));
        ((RequestInspectorWebViewClient) shadowOf(page).getWebViewClient()).shouldInterceptRequest(page,
                new WebViewRequest(authorize.getQueryParameter("redirect_uri"), "POST", form));
        assertEquals("Dev", firstProfile(waitForHome()).getFirstName());
    }

    @Test
    public void failedGoogleSignInShowsTheError() {
        // Turning the framework credential service off sends the request to the manifest's
        // provider, and without an added Google account it has none to answer for.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        openMfa("dev.patel@example.com");
        assertEquals(activity.getString(R.string.login_mfa_sso_invalid), errorAfterClicking(R.id.btn_fragment_login_mfa_google));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStaysOnSignIn() {
        type(R.id.txt_fragment_login_email, "ana.lee@example.com");
        click(R.id.btn_fragment_login_email_next, R.id.txt_fragment_login_email_password);
        // Differs from the right password only in the case of its first letter; the attempts count
        // in the message comes from the server.
        type(R.id.txt_fragment_login_email_password, "sunrise#2024");
        assertEquals("Invalid username or password. You have 4 attempts left.", errorAfterClicking(R.id.btn_fragment_login_email_password_sign_in));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        activity.findViewById(R.id.btn_fragment_login_email_next).performClick();
        idle();
        assertNotNull(((EditText) activity.findViewById(R.id.txt_fragment_login_email)).getError());
        type(R.id.txt_fragment_login_email, "ana.lee@example.com");
        click(R.id.btn_fragment_login_email_next, R.id.txt_fragment_login_email_password);
        activity.findViewById(R.id.btn_fragment_login_email_password_sign_in).performClick();
        idle();
        assertNotNull(((EditText) activity.findViewById(R.id.txt_fragment_login_email_password)).getError());
        // With both clicks refused on the device, VerifyUsername from the valid email is the only
        // request left once maintenance polling is removed.
        api.received.removeIf("GetSystemMaintenanceMessages"::equals);
        assertEquals(List.of("VerifyUsername"), api.received);
    }

    @Test
    public void wrongCodeIsRefusedByTheServer() {
        openMfa("cara.ng@example.com");
        click(R.id.btn_fragment_login_mfa_otp_email, R.id.txt_fragment_login_mfa_code);
        String sent = api.lastMessageTo("cara.ng@example.com").code;
        // Picks whichever of the two codes differs from the one sent, so the typed code is never
        // right by chance.
        type(R.id.txt_fragment_login_mfa_code, sent.equals("123456") ? "654321" : "123456");
        assertEquals("The verification code is invalid.", errorAfterClicking(R.id.btn_fragment_login_mfa_code_sign_in));
    }

    @Test
    public void maintenanceNoticesInTheirTimeShowOnEachResumeAndUnderTheWarningIcon() {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        JsonObject notice = new JsonObject();
        // The Java escape leaves a backslash and n in the text; the expected message has a real
        // line separator, so the app must turn it into a line break.
        notice.addProperty("text", "Payments are offline tonight.\\nSign-in still works.");
        notice.addProperty("start", now.minusHours(1).toString());
        notice.addProperty("end", now.plusHours(1).toString());
        api.store.getAsJsonArray("maintenanceMessages").add(notice);
        // Pausing and resuming makes the screen fetch the notices again and see the one just added
        // to the store.
        controller.pause().resume();
        // Only the notice whose time holds now, not the seeded past and future ones.
        String expected = "\u25cf Payments are offline tonight." + System.lineSeparator() + "Sign-in still works.";
        waitFor(() -> expected.equals(latestMessage()));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.action_warnings).performClick();
        // The warning icon opens a new dialog rather than reshowing the one from resume, and it
        // carries the same text.
        assertNotSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(expected, latestMessage());
    }

    @Test
    public void countryPickerSwitchesTheServer() throws Exception {
        // A second server for the UK; the system property maps that country to its URL and is
        // cleared in finally.
        try (StandInServer uk = StandInServer.start()) {
            System.setProperty("resident.webServiceUrl.UK", ResidentApi.url(uk));
            activity.findViewById(R.id.action_country).performClick();
            idle();
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 21, 21);
            idle();
            assertEquals(Common.WebServiceServerCountry.UK, Common.getCountry(activity));
            assertEquals(activity.getString(R.string.login_select_country_acc, "United Kingdom"),
                    activity.findViewById(R.id.action_country).getContentDescription().toString());
            type(R.id.txt_fragment_login_email, "ana.lee@example.com");
            click(R.id.btn_fragment_login_email_next, R.id.txt_fragment_login_email_password);
            // VerifyUsername must reach only the UK server, proving the switch applies to the next
            // request.
            assertTrue(ResidentApi.of(uk).received.contains("VerifyUsername"));
            assertFalse(api.received.contains("VerifyUsername"));
        } finally {
            System.clearProperty("resident.webServiceUrl.UK");
        }
    }

    @Test
    public void anEndedSessionReturnsToSignInWithTheInactivityNoticeOnce() {
        type(R.id.txt_fragment_login_email, "ana.lee@example.com");
        click(R.id.btn_fragment_login_email_next, R.id.txt_fragment_login_email_password);
        type(R.id.txt_fragment_login_email_password, "Sunrise#2024");
        Intent home = signInAt(R.id.btn_fragment_login_email_password_sign_in);
        // The access token is static, so every request the home screen sends from here uses the
        // unknown session.
        Common.ACCESS_TOKEN = "ended"; // a session the server does not know: HTTP 401
        try (ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class, home).setup()) {
            SignedIn.waitFor(() -> shadowOf(homeScreen.get()).peekNextStartedActivity() != null);
            Intent back = shadowOf(homeScreen.get()).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
            // Every home task meets the ended session; sign-in opens once.
            SignedIn.waitFor(() -> api.received.containsAll(List.of("GetAccountInfo", "GetMenuSet", "GetResidentContacts", "GetCustomPages")));
            // About one more second lets any late failure start another activity, so the null
            // check below can fail.
            long settled = System.currentTimeMillis() + 1000;
            SignedIn.waitFor(() -> System.currentTimeMillis() > settled);
            assertNull(shadowOf(homeScreen.get()).getNextStartedActivity());
            try (ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, back).setup()) {
                idle();
                // The reopened sign-in screen shows the inactivity notice and the email field.
                assertEquals(activity.getString(R.string.login_inactive), latestMessage());
                assertTrue(login.get().findViewById(R.id.txt_fragment_login_email).isShown());
                AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
                // After recreation the latest dialog is still the same object, so the notice was
                // not shown a second time.
                login.recreate();
                idle();
                assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
            }
        }
    }

    //region Driving the screens
    private void openMfa(String email) {
        type(R.id.txt_fragment_login_email, email);
        // The username label appearing shows the MFA step opened for this email.
        click(R.id.btn_fragment_login_email_next, R.id.lbl_fragment_login_mfa_username);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks and waits until the next screen shows the view. */
    private void click(int id, int nextViewId) {
        activity.findViewById(id).performClick();
        waitFor(() -> activity.findViewById(nextViewId) != null && activity.findViewById(nextViewId).isShown());
    }

    /** Clicks and returns the HomeActivity intent the sign-in started. */
    private Intent signInAt(int id) {
        activity.findViewById(id).performClick();
        return waitForHome();
    }

    private Intent waitForHome() {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }

    private static ResidentProfile firstProfile(Intent home) {
        // Assumes the extra holds a list whose first element is a ResidentProfile; any other
        // content fails here with a ClassCastException.
        return (ResidentProfile) ((ArrayList<?>) home.getSerializableExtra("bundle_key_profiles")).get(0);
    }

    /** The sign-in page the last dialog shows. */
    private static WebView providerPage() {
        idle();
        // The provider WebView is taken as the first child of the latest dialog's content view.
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private String errorAfterClicking(int id) {
        // Recorded before the click so a dialog already on screen is not mistaken for the new
        // error; the comparison is by reference.
        AlertDialog earlier = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(id).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != earlier);
        // A shown error must come without any started activity, so the screen stays on sign-in.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no dialog yet this gives "", which never equals an expected message, so waitFor
        // keeps polling.
        return dialog != null ? shadowOf(dialog).getMessage().toString() : "";
    }

    private android.content.SharedPreferences prefs() {
        return activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs only the tasks already posted to the main looper; work on background threads
        // continues on its own.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while background tasks run, until the condition holds (30 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        // Deadline is 30000 ms from now; the condition is checked after each idle, so a condition
        // already true returns after a single pass.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                // Pausing 20 ms between polls gives background threads time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
    //endregion
}
