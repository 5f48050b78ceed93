/*
 * Tests resident sign-up, property search suggestions and password reset by driving the real
 * landing, registration and forgot-password screens under Robolectric, with a fresh StandInServer
 * started for each test. Setup points Common.WEB_SERVICE_URL at that server and opens
 * LoginActivity. The helpers click a button, take the intent it started, build the next activity
 * from it with open(), and keep each controller so teardown closes them before the server. Codes
 * and reset keys are read back from the server through ResidentApi.lastMessageTo, then typed in as
 * a user would. Network results arrive off the main thread, so each step waits with
 * SignedIn.waitFor or idle before it checks anything.
 */
package com.evremex.systems.rentcafe.resident;

import static com.evremex.systems.rentcafe.resident.SignedIn.idle;
import static com.evremex.systems.rentcafe.resident.SignedIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.SearchSuggestionProvider;
import com.evremex.systems.rentcafe.resident.views.ForgotPasswordActivity;
import com.evremex.systems.rentcafe.resident.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.views.RegistrationActivity;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.ResidentApi;
import standin.StandInServer;

/** Signing up, search suggestions and password reset, from the landing screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Eli's e-mail is the account created by the Maple Court sign-up;
     * wrongPhoneCodeIsRefusedAndCreatesNoAccount looks it up to prove no resident was stored.
     */
    private static final String ELI = "eli.moss@example.com";
    /**
     * Digits only, as the server keys its sent messages by them, while the form is typed with the
     * formatted "(512) 555-0177".
     */
    private static final String ELI_PHONE = "5125550177";

    private StandInServer server;
    private ResidentApi api;
    /**
     * Every controller made through open() lands here in creation order, so index 0 is always the
     * landing LoginActivity opened in startServer.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private LoginActivity landing;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        api = ResidentApi.of(server);
        // Must be set before any activity is built, so every web-service call the screens make
        // goes to this test's server.
        Common.WEB_SERVICE_URL = ResidentApi.url(server);
        landing = open(Robolectric.buildActivity(LoginActivity.class));
        // Taking it off the queue here matters because register() and forgotPassword() read the
        // next started activity and expect the one their own click launched.
        shadowOf(landing).getNextStartedActivity(); // the notification permission prompt
    }

    @After
    public void stopServer() {
        // Activities are closed before the server stops, so none of them is still running against
        // a closed server.
        for (ActivityController<?> controller : controllers)
            controller.close();
        server.close();
    }

    //region Jobs
    @Test
    public void signUpWithThePhoneCodeCreatesAnAccountThatSignsIn() {
        RegistrationActivity registration = register("Maple", "Maple Court");
        assertEquals("REGISTER", selectedStep(registration));
        fillMapleCourt(registration);
        click(registration, R.id.btn_fragment_registration_register_next, R.id.txt_fragment_registration_verify_code);
        assertEquals("VERIFY", selectedStep(registration));
        // The code comes from the server's record of what it texted, so the test follows the same
        // path a resident would.
        type(registration, R.id.txt_fragment_registration_verify_code, api.lastMessageTo(ELI_PHONE).code);
        AlertDialog done = dialogAfterClicking(registration, R.id.btn_fragment_registration_verify_submit);
        assertEquals(registration.getString(R.string.registration_success), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(registration.isFinishing());

        // The new account is handed to the sign-in screen (singleTask: onNewIntent), at its password step.
        controllers.get(0).newIntent(shadowOf(registration).getNextStartedActivity());
        waitFor(() -> landing.findViewById(R.id.txt_fragment_login_email_password) != null);
        type(landing, R.id.txt_fragment_login_email_password, "Maple#2025x");
        landing.findViewById(R.id.btn_fragment_login_email_password_sign_in).performClick();
        // Signing in runs a network call, so the HomeActivity intent only shows up after that call
        // returns.
        waitFor(() -> shadowOf(landing).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchSuggestionsOfferRecentSearchesAndPropertyNames() {
        register("Harbor", "Harbor Lofts");
        // The recent query is saved on a worker thread.
        waitFor(() -> suggestions("Harb").contains("Harbor"));
        // The property name comes before the recent search, so the assertion fixes that order as
        // well as the contents.
        assertEquals(List.of("Harbor Lofts", "Harbor"), suggestions("Harb"));
    }

    @Test
    public void forgotPasswordSendsALinkWhoseNewPasswordSignsIn() {
        ForgotPasswordActivity forgot = forgotPassword();
        type(forgot, R.id.txt_fragment_forgot_password_email, "ana.lee@example.com");
        click(forgot, R.id.btn_fragment_forgot_password_email_send, R.id.lbl_fragment_forgot_password_confirmation_message);
        assertEquals("Check your email for a link to reset your password.", text(forgot, R.id.lbl_fragment_forgot_password_confirmation_message));

        ForgotPasswordActivity link = resetLink(api.lastMessageTo("ana.lee@example.com").code);
        setNewPassword(link, "Autumn#2025");
        click(link, R.id.btn_fragment_forgot_password_new_password_save, R.id.lbl_fragment_forgot_password_confirmation_message);
        assertTrue(text(link, R.id.lbl_fragment_forgot_password_confirmation_message).startsWith("Your password has been reset."));

        // Signing in with the new password proves the reset reached the server; the call fails the
        // test itself if the sign-in does not reach the home screen.
        SignedIn.homeIntent(server, "ana.lee@example.com", "Autumn#2025");
    }
    //endregion

    //region Rules
    @Test
    public void validationInfoDecidesWhichFieldsShowAndWhichAreRequired() {
        RegistrationActivity maple = register("Maple", "Maple Court");
        assertNotNull(maple.findViewById(R.id.txt_fragment_registration_phone));
        // Maple Court asks for a phone number and no code, while Harbor Lofts is the other way
        // round, so the two properties together cover both branches of the validation info.
        assertNull(maple.findViewById(R.id.txt_fragment_registration_code));
        // Finishing it first leaves the landing screen as the only one in front, ready for a
        // second sign-up.
        maple.finish();

        RegistrationActivity harbor = register("Harbor", "Harbor Lofts");
        assertNull(harbor.findViewById(R.id.txt_fragment_registration_phone));
        assertNotNull(harbor.findViewById(R.id.txt_fragment_registration_code));
        harbor.findViewById(R.id.btn_fragment_registration_register_next).performClick();
        // At Harbor Lofts the first name shows but is optional; the last name is required.
        assertNull(field(harbor, R.id.txt_fragment_registration_first_name).getError());
        assertEquals("Last Name is required.", field(harbor, R.id.txt_fragment_registration_last_name).getError().toString());
        // The failed validation must keep the form on the REGISTER step, so the submit button of
        // the next step is never created.
        assertNull(harbor.findViewById(R.id.btn_fragment_registration_verify_submit));
    }

    @Test
    public void wrongPhoneCodeIsRefusedAndCreatesNoAccount() {
        RegistrationActivity registration = register("Maple", "Maple Court");
        fillMapleCourt(registration);
        click(registration, R.id.btn_fragment_registration_register_next, R.id.txt_fragment_registration_verify_code);
        String sent = api.lastMessageTo(ELI_PHONE).code;
        // Picks whichever of two fixed codes differs from the one that was sent. For example, if
        // the server sent "123456", "654321" is typed, so the code is wrong in every case.
        type(registration, R.id.txt_fragment_registration_verify_code, sent.equals("123456") ? "654321" : "123456");
        assertEquals("The verification code is invalid.", message(dialogAfterClicking(registration, R.id.btn_fragment_registration_verify_submit)));
        assertNull(api.resident(ELI));
    }

    @Test
    public void withoutThePhoneRuleNoCodeIsSentAndTheRecordMustMatch() {
        RegistrationActivity registration = register("Harbor", "Harbor Lofts");
        type(registration, R.id.txt_fragment_registration_last_name, "Romano");
        type(registration, R.id.txt_fragment_registration_email, "gia.romano@example.com");
        type(registration, R.id.txt_fragment_registration_code, "HL-0000");
        type(registration, R.id.txt_fragment_registration_password, "Harbor#2025");
        // Without the phone rule, Next moves straight on to the submit step, so the test waits for
        // that button and not for a verify-code field.
        click(registration, R.id.btn_fragment_registration_register_next, R.id.btn_fragment_registration_verify_submit);
        assertNull(registration.findViewById(R.id.txt_fragment_registration_verify_code));
        // `received` lists the web-service method names the server was called with, so this shows
        // no phone code was requested.
        assertFalse(api.received.contains("GetRegistrationVerificationCode"));
        assertEquals("No resident record was found.", message(dialogAfterClicking(registration, R.id.btn_fragment_registration_verify_submit)));
    }

    @Test
    public void shortQueriesSuggestOnlyRecentSearches() {
        register("Harbor", "Harbor Lofts");
        waitFor(() -> suggestions("Har").contains("Harbor"));
        assertEquals(List.of("Harbor"), suggestions("Har"));
        assertFalse(api.received.contains("SearchPropertyNames"));
    }

    @Test
    public void resetOfAnUnknownEmailIsRefused() {
        ForgotPasswordActivity forgot = forgotPassword();
        type(forgot, R.id.txt_fragment_forgot_password_email, "nobody@example.com");
        assertEquals("Account not found.", message(dialogAfterClicking(forgot, R.id.btn_fragment_forgot_password_email_send)));
        // A refused e-mail leaves the email step on screen, so the confirmation label is never
        // added.
        assertNull(forgot.findViewById(R.id.lbl_fragment_forgot_password_confirmation_message));
    }

    @Test
    public void aSpentResetLinkIsRefused() {
        ForgotPasswordActivity forgot = forgotPassword();
        type(forgot, R.id.txt_fragment_forgot_password_email, "ben.ortiz@example.com");
        click(forgot, R.id.btn_fragment_forgot_password_email_send, R.id.lbl_fragment_forgot_password_confirmation_message);
        String key = api.lastMessageTo("ben.ortiz@example.com").code;
        ForgotPasswordActivity first = resetLink(key);
        setNewPassword(first, "Harbor#2025");
        click(first, R.id.btn_fragment_forgot_password_new_password_save, R.id.lbl_fragment_forgot_password_confirmation_message);

        // The same key is opened again in a new activity after it has already been used once, so
        // the server has to refuse it on the second save.
        ForgotPasswordActivity again = resetLink(key);
        setNewPassword(again, "Harbor#2026");
        assertEquals("The password reset link is invalid.", message(dialogAfterClicking(again, R.id.btn_fragment_forgot_password_new_password_save)));
    }
    //endregion

    //region Driving the screens
    private <T extends Activity> T open(ActivityController<T> controller) {
        // Registered before setup() so the controller is closed in teardown even when setup or a
        // later step fails.
        controllers.add(controller);
        controller.setup();
        // Lets posted work from onCreate and onResume run before the caller looks at the views.
        idle();
        return controller.get();
    }

    /** Landing screen, Sign up, a search, and the property picked from the results. */
    private RegistrationActivity register(String search, String propertyName) {
        landing.findViewById(R.id.btn_fragment_login_main_sign_up).performClick();
        Intent started = shadowOf(landing).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), started.getComponent().getClassName());
        // Built from the intent the landing screen started, so the activity sees the same extras
        // it would on a device.
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class, started);
        RegistrationActivity registration = open(controller);
        assertEquals("SEARCH FOR YOUR PROPERTY", selectedStep(registration));
        // What the SearchView sends back to this singleTop activity on submit.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, search));
        // Search results come from the server, so the row may not exist yet when the search intent
        // is delivered.
        waitFor(() -> row(registration, propertyName) != null);
        row(registration, propertyName).performClick();
        // Picking a property loads its validation info, and only then does the register step with
        // its Next button appear.
        waitFor(() -> registration.findViewById(R.id.btn_fragment_registration_register_next) != null);
        return registration;
    }

    private void fillMapleCourt(Activity registration) {
        type(registration, R.id.txt_fragment_registration_first_name, "Eli");
        type(registration, R.id.txt_fragment_registration_last_name, "Moss");
        type(registration, R.id.txt_fragment_registration_email, ELI);
        type(registration, R.id.txt_fragment_registration_phone, "(512) 555-0177"); // ELI_PHONE as people write it
        type(registration, R.id.txt_fragment_registration_apartment, "A-102");
        type(registration, R.id.txt_fragment_registration_password, "Maple#2025x");
    }

    /** Landing screen, Sign in, the e-mail, and the password screen's forgot-password link. */
    private ForgotPasswordActivity forgotPassword() {
        landing.findViewById(R.id.btn_fragment_login_main_sign_in).performClick();
        idle();
        type(landing, R.id.txt_fragment_login_email, "ana.lee@example.com");
        // Next checks the e-mail with the server before the password step appears, so the helper
        // waits for the forgot link to exist and be shown.
        click(landing, R.id.btn_fragment_login_email_next, R.id.btn_fragment_login_email_password_forgot);
        landing.findViewById(R.id.btn_fragment_login_email_password_forgot).performClick();
        // This assumes the forgot link starts ForgotPasswordActivity; the intent is used as it is,
        // extras included.
        Intent started = shadowOf(landing).getNextStartedActivity();
        return open(Robolectric.buildActivity(ForgotPasswordActivity.class, started));
    }

    /** The e-mailed reset link, opened. */
    private ForgotPasswordActivity resetLink(String key) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("residentapp://reset?key=" + key));
        return open(Robolectric.buildActivity(ForgotPasswordActivity.class, link));
    }

    private void setNewPassword(Activity link, String password) {
        type(link, R.id.txt_fragment_forgot_password_new_password, password);
        type(link, R.id.txt_fragment_forgot_password_confirm_password, password);
    }

    private static String selectedStep(RegistrationActivity registration) {
        PaymentStepView steps = registration.getStepView();
        // The step view's children are TextView labels in step order, so the selected index gives
        // the label text, such as "REGISTER" or "VERIFY".
        return ((TextView) steps.getChildAt(steps.getSelectedIndex())).getText().toString();
    }

    /** The search result row that starts with the property's name, or null. */
    private static View row(Activity activity, String propertyName) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.container_activity_registration).findViewsWithText(found, propertyName, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // A result row's text starts with the property name followed by a line break. This
            // keeps the row for "Harbor Lofts" and drops views that only contain the query
            // "Harbor".
            if (((TextView) view).getText().toString().startsWith(propertyName + "\n"))
                return view;
        }
        return null;
    }

    /** The search UI's suggestions for the query: display texts in order. */
    private List<String> suggestions(String query) {
        // This is the URI the search UI queries: the provider's authority followed by the
        // suggestion path, with no query appended.
        Uri uri = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> texts = new ArrayList<>();
        // The query goes in as the only selection argument, and try-with-resources closes the
        // cursor even if an assertion or column lookup throws.
        try (Cursor cursor = landing.getContentResolver().query(uri, null, " ?", new String[]{query}, null)) {
            while (cursor.moveToNext())
                texts.add(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        return texts;
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void type(Activity activity, int id, String text) {
        field(activity, id).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks and waits until the next screen shows the view. */
    private static void click(Activity activity, int id, int nextViewId) {
        activity.findViewById(id).performClick();
        // A view can already be in the hierarchy while it, or one of its parents, is still hidden.
        // Checking isShown as well makes the wait last until the next step is actually visible.
        waitFor(() -> activity.findViewById(nextViewId) != null && activity.findViewById(nextViewId).isShown());
    }

    private static AlertDialog dialogAfterClicking(Activity activity, int id) {
        // ShadowAlertDialog keeps the most recent dialog from earlier steps too. Noting it first
        // and waiting for a different instance makes sure the dialog returned is the one this
        // click caused.
        AlertDialog earlier = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(id).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != earlier);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
    //endregion
}
