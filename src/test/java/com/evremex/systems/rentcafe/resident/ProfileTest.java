/*
 * Drives the profile screens of the app under Robolectric against a server started from
 * StandInServer, with ResidentApi reading what that server received and stored. Each test signs
 * in, either by password through SignedIn.home or by a texted code through cara(), then opens a
 * drawer entry of HomeActivity and builds the BlankActivity it starts. It types into and clicks
 * that screen's views, and checks both the visible text and ResidentApi's ordered list of received
 * calls and its store of profile details. Results between screens are handed back explicitly with
 * receiveResult, and every built controller is recorded so it can be closed after the test.
 */
package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.views.ProfileEditFragment;
import com.evremex.systems.rentcafe.resident.views.ProfileSelectionActivity;
import com.evremex.systems.rentcafe.resident.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.ResidentApi;
import standin.StandInServer;

/** The profile screens the home screen's drawer opens, against the stand-in resident server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * A new server is started for each test, so stored profile details do not carry over between
     * tests.
     */
    private StandInServer server;
    /**
     * Exposes the calls the server received, in arrival order, as received, and its saved data as
     * store; the assertions read both.
     */
    private ResidentApi api;
    /**
     * Every controller a test builds must be added here, because stopServer closes only these.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        api = ResidentApi.of(server);
    }

    @After
    public void stopServer() {
        // Controllers close in the order they were opened, and the server closes only after all of
        // them.
        for (ActivityController<?> controller : opened)
            controller.close();
        server.close();
    }

    //region Jobs
    @Test
    public void personalInfoShowsTheResidentSwitchesProfileAndSignsOut() {
        // Ben's account holds two profiles: home asks which one first.
        ActivityController<HomeActivity> home = SignedIn.home(server, "ben.ortiz@example.com", "Harbor#77");
        opened.add(home);
        // With two profiles on the account, home starts the selection screen for a result; row 0
        // picks the first profile.
        chooseProfile(home.get(), shadowOf(home.get()).getNextStartedActivityForResult().intent, 0);
        BlankActivity profile = open(home, R.string.acc_id_menu_settings_personal_info);
        SignedIn.waitFor(() -> text(profile).contains("ben.ortiz@example.com"));
        assertTrue(text(profile).contains("512-555-0122"));

        // Switching starts the selection screen from the profile screen this time, and row 1 picks
        // the second profile.
        button(profile, R.string.profile_switch).performClick();
        chooseProfile(profile, shadowOf(profile).getNextStartedActivityForResult().intent, 1);
        assertTrue(profile.isFinishing());
        // The profile screen's result reaches home only through returnTo, and only then does home
        // hold the newly chosen resident profile.
        returnTo(home, profile);
        assertEquals("5003102", home.get().getResidentProfile().getPmUserExResXRefId());

        // The screen is opened again so that it loads under the switched profile before signing
        // out.
        BlankActivity again = open(home, R.string.acc_id_menu_settings_personal_info);
        SignedIn.waitFor(() -> button(again, R.string.sign_out) != null);
        button(again, R.string.sign_out).performClick();
        // Handing the sign-out result back to home is what makes home finish.
        returnTo(home, again);
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void editProfileSavesTablesThenProfile() {
        BlankActivity profile = openEdit(ana());
        ProfileEditFragment edit = editFragment(profile);
        // The custom table input is built only after its data loads, so customTableText returns
        // null until then.
        SignedIn.waitFor(() -> customTableText(edit) != null);
        field(edit, R.id.section_fragment_profile_edit_nick_name).setText("Annie");
        customTableText(edit).setText("Biscuit");
        // Under password sign-in a new text-message number is only saved.
        field(edit, R.id.section_fragment_profile_edit_phone_sms).setText("5125550999");
        save(profile);

        // A successful save replaces the edit fragment with the read-only view, which shows the
        // label and value joined by ": ".
        SignedIn.waitFor(() -> editFragment(profile) == null && text(profile).contains(profile.getString(R.string.profile_nick_name) + ": Annie"));
        // Checks that the custom tables request is received before the profile request.
        assertTrue(api.received.indexOf("SetCustomTables") < api.received.indexOf("SetProfile"));
        // The saved value is read from customTables[0].Column[0].Data in the stored details of
        // that profile.
        assertEquals("Biscuit", details("5001-101").getAsJsonArray("customTables").get(0).getAsJsonObject()
                .getAsJsonArray("Column").get(0).getAsJsonObject().get("Data").getAsString());
        // Non-digits are stripped, so a stored number formatted with dashes or brackets still
        // compares equal to the typed digits.
        assertEquals("5125550999", details("5001-101").get("SMSPhoneNumber").getAsString().replaceAll("\\D", ""));
        // The screen stays open, unlike under code sign-in, where a changed text number signs out.
        assertFalse(profile.isFinishing());
    }

    @Test
    public void settingsConciergeAndPropertyScreensOpenFromTheDrawer() {
        ActivityController<HomeActivity> home = cara();
        BlankActivity push = open(home, R.string.acc_id_menu_settings_push_notification);
        SignedIn.waitFor(() -> switchLabeled(push, R.string.menu_property_announcements) != null);
        switchLabeled(push, R.string.menu_property_announcements).performClick();
        // has() is checked first because get() returns null for an absent key, and getAsBoolean
        // would then throw.
        SignedIn.waitFor(() -> details("5004-102").has("SubscribeToAnnouncementNotification")
                && !details("5004-102").get("SubscribeToAnnouncementNotification").getAsBoolean());

        BlankActivity concierge = open(home, R.string.acc_id_menu_settings_concierge_preference);
        SignedIn.waitFor(() -> switchLabeled(concierge, R.string.profile_email_concierge_notes) != null);
        switchLabeled(concierge, R.string.profile_email_concierge_notes).performClick();
        SignedIn.waitFor(() -> details("5004-102").get("ShouldUpdateConciergePreferenceEmail").getAsBoolean());

        // Each pair holds a string resource name for the drawer entry and text that its screen
        // must show once loaded; "\n" spans two TextViews, because text() puts each view on its
        // own line.
        String[][] screens = {
                {"acc_id_menu_concierge_authorized_guests", "Leo Ng"},
                {"acc_id_menu_concierge_away_notices", "Out of town"},
                {"acc_id_menu_concierge_key_trackings", "Mailbox key"},
                {"acc_id_menu_concierge_reservation_history", "Rooftop lounge\nSaturday"},
                {"acc_id_menu_concierge_reserve_amenity", "Rooftop lounge\nUp to 20 guests"},
                {"acc_id_menu_community_faq", "Is there guest parking?"},
                {"acc_id_menu_community_meet_the_team", "512-555-0200"},
                {"acc_id_menu_community_res_advocacy", "Maintenance"},
                {"menu_property_notifications", "Elevator service"},
        };
        for (String[] screen : screens) {
            // Resource names are resolved at run time from the home activity's package.
            BlankActivity activity = open(home, home.get().getResources().getIdentifier(screen[0], "string", home.get().getPackageName()));
            SignedIn.waitFor(() -> text(activity).contains(screen[1]));
        }
    }
    //endregion

    //region Rules
    @Test
    public void preferredContactIsRequiredAndSentWhenTheProfileShowsIt() {
        // Cara's property keeps no resident ledger: the gate must not read that flag.
        BlankActivity profile = openEdit(cara());
        ProfileEditFragment edit = editFragment(profile);
        // The spinner lives inside the included preferred-contact section, so the section is found
        // first and then its inner spinner.
        Spinner moc = edit.getView().findViewById(R.id.section_fragment_profile_edit_preferred_moc).findViewById(R.id.spinner_list_item_spinner);
        moc.setSelection(0); // None
        // Idling lets the selection reach the fragment before the save reads it.
        SignedIn.idle();
        save(profile);
        SignedIn.idle();
        // With no contact method chosen, the save is refused before any profile request is made.
        assertFalse(api.received.contains("SetProfile"));

        moc.setSelection(1); // Call
        SignedIn.idle();
        save(profile);
        SignedIn.waitFor(() -> api.received.contains("SetProfile"));
        // The stored preferred contact method is expected to be the label of row 1.
        SignedIn.waitFor(() -> "Call".equals(details("5004-102").get("PreferredMoC").getAsString()));
    }

    @Test
    public void anInvalidEmailIsRefusedWithItsMessage() {
        BlankActivity profile = openEdit(ana());
        ProfileEditFragment edit = editFragment(profile);
        field(edit, R.id.section_fragment_profile_edit_email).setText("ana.lee@");
        // The error sits on the TextInputLayout around the email input and is set while typing,
        // before any save.
        TextInputLayout layout = edit.getView().findViewById(R.id.section_fragment_profile_edit_email).findViewById(R.id.input_list_item_edit_text);
        // String.valueOf turns the CharSequence error into a String, and a missing error into
        // "null".
        assertEquals(profile.getString(R.string.invalid_email), String.valueOf(layout.getError()));
        save(profile);
        SignedIn.idle();
        assertFalse(api.received.contains("SetProfile"));
    }

    @Test
    public void allFourVehiclesAreSent() {
        BlankActivity profile = openEdit(ana());
        ProfileEditFragment edit = editFragment(profile);
        // Vehicle 1 is already filled in, so only slots 2 to 4 are typed; the year text is
        // "20"+i+"0", so i=3 gives "2030".
        for (int i = 2; i <= 4; i++) {
            field(edit, id("section_fragment_profile_edit_vehicle_" + i + "_make")).setText("Make" + i);
            field(edit, id("section_fragment_profile_edit_vehicle_" + i + "_license_plate_number")).setText("PLATE-" + i);
            field(edit, id("section_fragment_profile_edit_vehicle_" + i + "_year")).setText("20" + i + "0");
        }
        save(profile);
        // Make4 is the last vehicle, so its appearance in the view shows that the whole list was
        // saved.
        SignedIn.waitFor(() -> editFragment(profile) == null && text(profile).contains("Make4"));
        assertEquals(4, details("5001-101").getAsJsonArray("vehicles").size());
        for (int i = 1; i <= 4; i++) {
            JsonObject vehicle = details("5001-101").getAsJsonArray("vehicles").get(i - 1).getAsJsonObject();
            // Vehicle 1 keeps its existing plate and year, while slot i expects 2000+i*10, for
            // example 2040 for i=4, matching the typed text.
            assertEquals(i == 1 ? "ANA-101" : "PLATE-" + i, vehicle.get("LicensePlateNumber").getAsString());
            assertEquals(i == 1 ? 2019 : 2000 + i * 10, vehicle.get("Year").getAsInt());
        }
    }

    @Test
    public void aChangedTextNumberSignsOutUnderCodeSignIn() {
        ActivityController<HomeActivity> home = cara();
        BlankActivity profile = openEdit(home);
        field(editFragment(profile), R.id.section_fragment_profile_edit_phone_sms).setText("5125550177");
        save(profile);
        // the sign-out notice, not the save's progress dialog
        SignedIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        // Confirming the notice finishes the profile screen, and its result then finishes home,
        // signing out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.idle();
        assertTrue(profile.isFinishing());
        returnTo(home, profile);
        assertTrue(home.get().isFinishing());
        // The new number is saved in the resident's phone list even though the session ends.
        assertTrue(api.resident("cara.ng@example.com").getAsJsonArray("phones").toString().contains("5125550177"));
    }
    //endregion

    //region Helpers
    private ActivityController<HomeActivity> ana() {
        // Password sign-in through SignedIn; the returned home is recorded so it gets closed.
        ActivityController<HomeActivity> home = SignedIn.home(server, "ana.lee@example.com", "Sunrise#2024");
        opened.add(home);
        return home;
    }

    /** Signs Cara in with the code the server texts to her phone. */
    private ActivityController<HomeActivity> cara() {
        // The base URL is a static field, so it is set before the login activity is built, which
        // makes the app call this test's server.
        Common.WEB_SERVICE_URL = ResidentApi.url(server);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        opened.add(login);
        LoginActivity activity = login.get();
        SignedIn.idle();
        // Taking the prompt off the started-activity queue leaves the later peek to find only the
        // home intent.
        shadowOf(activity).getNextStartedActivity(); // the notification permission prompt
        activity.findViewById(R.id.btn_fragment_login_main_sign_in).performClick();
        SignedIn.idle();
        ((EditText) activity.findViewById(R.id.txt_fragment_login_email)).setText("cara.ng@example.com");
        activity.findViewById(R.id.btn_fragment_login_email_next).performClick();
        // The text-number options are added as children after the email lookup returns; child 0 is
        // the first listed number.
        SignedIn.waitFor(() -> activity.findViewById(R.id.section_fragment_login_mfa_otp_sms_new) != null
                && ((ViewGroup) activity.findViewById(R.id.section_fragment_login_mfa_otp_sms_new)).getChildCount() > 0);
        ((ViewGroup) activity.findViewById(R.id.section_fragment_login_mfa_otp_sms_new)).getChildAt(0).performClick();
        SignedIn.waitFor(() -> activity.findViewById(R.id.txt_fragment_login_mfa_code) != null && activity.findViewById(R.id.txt_fragment_login_mfa_code).isShown());
        ((EditText) activity.findViewById(R.id.txt_fragment_login_mfa_code)).setText(api.lastMessageTo("5125550143").code);
        activity.findViewById(R.id.btn_fragment_login_mfa_code_sign_in).performClick();
        SignedIn.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Home is built from the intent that login started once the code sign-in succeeded.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        opened.add(home);
        SignedIn.idle();
        return home;
    }

    /** Clicks the drawer entry with that content description and opens the screen it starts. */
    private BlankActivity open(ActivityController<HomeActivity> home, int contentDescription) {
        String description = home.get().getString(contentDescription);
        // One-element arrays let the polling lambda pass its results out, since a lambda cannot
        // assign local variables.
        ExpandableListView[] list = new ExpandableListView[1];
        long[] position = new long[1];
        // Polls until the drawer's list exists and its adapter holds an entry with that
        // description, because the drawer fills only after the data loads.
        SignedIn.waitFor(() -> {
            list[0] = find(home.get().findViewById(R.id.cnv_activity_home_nav_view), ExpandableListView.class);
            if (list[0] == null)
                return false;
            ExpandableListAdapter adapter = list[0].getExpandableListAdapter();
            for (int group = 0; group < adapter.getGroupCount(); group++) {
                for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                    // Children are CustomNavigationView.GridLink items, and they are matched by
                    // content description rather than by position.
                    if (description.equals(((CustomNavigationView.GridLink) adapter.getChild(group, child)).getContentDescription())) {
                        position[0] = ExpandableListView.getPackedPositionForChild(group, child);
                        return true;
                    }
                }
            }
            return false;
        });
        // The group is expanded first, because getFlatListPosition finds a child only while its
        // group is expanded.
        list[0].expandGroup(ExpandableListView.getPackedPositionGroup(position[0]));
        SignedIn.idle();
        list[0].performItemClick(null, list[0].getFlatListPosition(position[0]), 0);
        // The drawer starts the screen for a result; its intent is used to build and set up that
        // screen here.
        ShadowActivity.IntentForResult started = shadowOf(home.get()).getNextStartedActivityForResult();
        ActivityController<BlankActivity> blank = Robolectric.buildActivity(BlankActivity.class, started.intent).setup();
        opened.add(blank);
        SignedIn.idle();
        return blank.get();
    }

    private BlankActivity openEdit(ActivityController<HomeActivity> home) {
        BlankActivity profile = open(home, R.string.acc_id_menu_settings_personal_info);
        SignedIn.waitFor(() -> button(profile, R.string.edit) != null);
        button(profile, R.string.edit).performClick();
        // Waiting for the view as well as the fragment lets field and customTableText call getView
        // without null checks.
        SignedIn.waitFor(() -> editFragment(profile) != null && editFragment(profile).getView() != null);
        return profile;
    }

    /** Hands the finished screen's result to the home screen that started it. */
    private static void returnTo(ActivityController<HomeActivity> home, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        // receiveResult matches the result to a request by the intent that started it, so the
        // finished screen's own start intent is passed.
        shadowOf(home.get()).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        SignedIn.idle();
    }

    /** Picks a row of the profile list and returns it to the screen that asked. */
    private void chooseProfile(Activity asker, Intent intent, int row) {
        // The selection screen is built from the intent the asking screen started, so that the
        // same intent can then carry its result back.
        ActivityController<ProfileSelectionActivity> selection = Robolectric.buildActivity(ProfileSelectionActivity.class, intent).setup();
        opened.add(selection);
        ListView rows = find(selection.get().getWindow().getDecorView(), ListView.class);
        // The row index also serves as the item id.
        rows.performItemClick(null, row, row);
        ShadowActivity shadow = shadowOf(selection.get());
        shadowOf(asker).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        SignedIn.idle();
    }

    private static ProfileEditFragment editFragment(BlankActivity activity) {
        // Returns null once the container holds another fragment, for example the read-only view
        // after a save.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
        return fragment instanceof ProfileEditFragment ? (ProfileEditFragment) fragment : null;
    }

    private static void save(BlankActivity activity) {
        // Fires the toolbar save item, then idles so the save's first work runs.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        SignedIn.idle();
    }

    private static EditText field(ProfileEditFragment edit, int sectionId) {
        // Each section includes a layout with the same inner input id, so the section is found by
        // its own id before the input inside it.
        return edit.getView().findViewById(sectionId).findViewById(R.id.txt_list_item_edit_text);
    }

    private static EditText customTableText(ProfileEditFragment edit) {
        // Returns null until the custom table section has built its FormEditText.
        FormEditText input = find(edit.getView().findViewById(R.id.section_fragment_profile_edit_custom_table), FormEditText.class);
        return input != null ? input.getEditText() : null;
    }

    private static int id(String name) {
        try {
            // Reads the generated id field by name so loops can build names; an unknown name fails
            // the test with an AssertionError.
            return R.id.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private JsonObject details(String profileId) {
        // Returns null when no details have been stored under that profile id.
        return api.store.getAsJsonObject("profileDetails").getAsJsonObject(profileId);
    }

    private static Button button(Activity activity, int text) {
        // Returns the first Button in depth-first order whose text equals the string, or null;
        // contentEquals compares CharSequence text, which need not be a String.
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof Button && activity.getString(text).contentEquals(((Button) view).getText()))
                return (Button) view;
        }
        return null;
    }

    private static SwitchCompat switchLabeled(Activity activity, int text) {
        for (View view : views(activity.getWindow().getDecorView())) {
            // Returns the first SwitchCompat in depth-first order whose own label equals the
            // string, or null.
            if (view instanceof SwitchCompat && activity.getString(text).contentEquals(((SwitchCompat) view).getText()))
                return (SwitchCompat) view;
        }
        return null;
    }

    /** Every text the screen shows, one per line. */
    private static String text(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (View view : views(activity.getWindow().getDecorView())) {
            // Only shown views count, so text in hidden sections cannot satisfy a contains check.
            if (view instanceof TextView && view.isShown())
                text.append(((TextView) view).getText()).append('\n');
        }
        return text.toString();
    }

    /**
     * Returns the first view of that type in depth-first order, the root included, or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        for (View view : views(root)) {
            if (type.isInstance(view))
                return type.cast(view);
        }
        return null;
    }

    /**
     * Collects the root and all of its descendants depth-first, parents before children; a null
     * root gives an empty list.
     */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        if (root == null)
            return all;
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }
    //endregion
}
