/*
 * Drives the SDK's access-management screens end to end under Robolectric. Each test starts a
 * fresh StandInServer, signs Ben in, picks his second unit and walks from the home screen through
 * the lock list to the keyholder list. From there it adds, edits or rejects visitors through the
 * real forms and dialogs. Each result is checked twice: in the server's stored keyholders array
 * for unit 5003102, and in the rows the RecyclerView draws. startServer must run before
 * openAccessManagement, because it flags the profile for Smart Home and stores a lock, and screens
 * read that data when they open.
 */
package com.norravia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.SignedIn;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.views.ProfileSelectionActivity;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.HomeApi;
import standin.ResidentApi;
import standin.SmartHomeApi;
import standin.StandInServer;

/** Access management from the SDK's lock list (home screen, Smart Home tile): adding, editing and checking visitors. */
@RunWith(RobolectricTestRunner.class)
public class AccessManagementTest {
    /**
     * Ben's sign-in, passed to SignedIn.homeIntent; his profiles live in the server's resident
     * record.
     */
    private static final String BEN = "ben.ortiz@example.com";
    private static final String BEN_PASSWORD = "Harbor#77";
    /**
     * UNIT is the profile key under the server's "profiles" object and the unit whose keyholders
     * array the tests read. The tests expect one keyholder there at first, Lena Park at index 0.
     */
    private static final String UNIT = "5003102";

    private StandInServer server;
    private ResidentApi api;
    /**
     * Every controller built through open, in opening order, so stopServer can close them newest
     * first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The keyholder list screen; it is set only by openAccessManagement, and chooseAddSource,
     * openAddByHand and the result hand-offs all use it.
     */
    private AccessManagementActivity access;
    /**
     * The list inside access that rowText lays out and reads.
     */
    private RecyclerView keyholders;

    @Before
    public void startServer() throws Exception {
        // A new server per test keeps stored keyholders and recorded call names from leaking
        // between tests.
        server = StandInServer.start();
        api = ResidentApi.of(server);
        // Index 1 is the second profile, the one openAccessManagement clicks in the chooser; the
        // flag makes Smart Home available for it.
        api.resident(BEN).getAsJsonArray("profiles").get(1).getAsJsonObject().addProperty("ShouldShowSmartHome", true);
        // SMART_HOME_URL is a static field, so it is pointed at each test's new server.
        Common.SMART_HOME_URL = SmartHomeApi.url(server);
        // One hub-less lock gives the lock list a row; it is stored in the unit's smartHome object
        // that smartHome() returns.
        smartHome().add("BLELocks", JsonParser.parseString("{\"BLELock\": {\"DeviceType\": \"Lock\", \"DeviceId\": \"B-302\","
                + " \"HubLessLockId\": \"9F4C21D0A7B34E58\", \"DeviceName\": \"Front door\"}}"));
    }

    @After
    public void stopServer() {
        // Closing newest first tears down a screen started for a result before the screen that
        // started it.
        for (int i = opened.size() - 1; i >= 0; i--)
            opened.get(i).close();
        server.close();
    }

    //region Jobs
    @Test
    public void aVisitorAddedByHandIsKeptByTheServerAndListed() throws Exception {
        // The manual-add flow: the form is opened, filled and saved, and the result appears in
        // both the server and the list.
        openAccessManagement();
        AddKeyholderActivity add = openAddByHand();
        fill(add, "Maya Chen", "maya.chen@example.com", "512-555-0199");
        // Both days lie after today, so no date check refuses them.
        LocalDate from = LocalDate.now().plusDays(1), to = LocalDate.now().plusDays(3);
        pickDate(add, R.id.layoutAccessFrom, from);
        pickDate(add, R.id.layoutAccessTo, to);
        add.findViewById(R.id.btnSaveGuest).performClick();
        confirm("The guest has been added and will receive a PIN.");
        // Once the success dialog is acknowledged, the form is finishing.
        assertTrue(add.isFinishing());

        // Without a visitor limit the access runs from the first day's start to the last day's end.
        JsonObject maya = keyholder(1);
        // Index 1, because Lena holds index 0 and the new visitor is added after her.
        assertEquals("Maya Chen", maya.get("Name").getAsString());
        assertEquals("5125550199", maya.get("PhoneNumber").getAsString());
        assertEquals(from + "T00:00:00", maya.get("StartDate").getAsString());
        assertEquals(to + "T23:59:59", maya.get("EndDate").getAsString());
        assertEquals("America/Chicago", maya.get("TimeZone").getAsString());

        // Robolectric does not pass results between activities, so the form's result code is
        // handed to the list by hand, using the intent peeked in openAddByHand.
        shadowOf(access).receiveResult(shadowOf(access).getNextStartedActivityForResult().intent, shadowOf(add).getResultCode(), null);
        // Waits for the list to show the new visitor in the second row.
        pumpUntil(() -> "Maya Chen".equals(rowText(1, R.id.txtName)));
        // The period is shown as month/day/year without leading zeros, joined by " - ".
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("M/d/yyyy");
        assertEquals(from.format(shown) + " - " + to.format(shown), rowText(1, R.id.txtAccessPeriod));
        ((EditText) access.findViewById(R.id.searchEditText)).setText("CHEN");
        assertEquals(1, keyholders.getAdapter().getItemCount());
        assertEquals("Maya Chen", rowText(0, R.id.txtName));
    }

    @Test
    public void aVisitorsPinIsResentAndTheirDetailsEdited() throws Exception {
        // Sets the existing keyholder's access to end a year from today at 18:00 before the list
        // loads her.
        keyholder(0).addProperty("EndDate", LocalDate.now().plusYears(1) + "T18:00:00");
        openAccessManagement();
        // Tapping the first row starts the detail screen for a result; its intent is kept both to
        // build that screen and to return its result later.
        keyholders.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detailIntent = shadowOf(access).getNextStartedActivityForResult().intent;
        KeyholderDetailActivity detail = open(Robolectric.buildActivity(KeyholderDetailActivity.class, detailIntent));

        // Resending the PIN is confirmed by a dialog, and the server counts sends; after this one
        // resend, the test expects the count to be 2.
        detail.findViewById(R.id.btnResendPin).performClick();
        confirm("The PIN has been sent again.");
        assertEquals(2, keyholder(0).get("PinsSent").getAsInt());

        // Edit opens the same AddKeyholderActivity used for adding, pre-filled from the keyholder.
        detail.findViewById(R.id.btnEdit).performClick();
        Intent editIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        AddKeyholderActivity edit = open(Robolectric.buildActivity(AddKeyholderActivity.class, editIntent));
        // The stored phone is shown formatted as (XXX) XXX-XXXX.
        assertEquals("(512) 555-0177", ((EditText) edit.findViewById(R.id.editPhoneNumber)).getText().toString());
        fill(edit, "Lena Park-Ortiz", "lena.park@example.com", "5125550100");
        edit.findViewById(R.id.btnSaveGuest).performClick();
        confirm("The guest has been updated.");
        // Still one keyholder: the edit updates the existing entry and does not add a second.
        assertEquals(1, SmartHomeApi.of(server).unit(UNIT).getAsJsonArray("keyholders").size());
        assertEquals("5125550100", keyholder(0).get("PhoneNumber").getAsString());

        // The edit closes the detail screen and the list reloads.
        shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
        // A returned edit result makes the detail screen finish.
        assertTrue(detail.isFinishing());
        // The detail screen's own result then goes to the list, which must show the new name.
        shadowOf(access).receiveResult(detailIntent, shadowOf(detail).getResultCode(), null);
        pumpUntil(() -> "Lena Park-Ortiz".equals(rowText(0, R.id.txtName)));
    }

    @Test
    public void aVisitorPickedFromContactsFillsTheFormAndIsKept() throws Exception {
        // Registers DeviceContacts under the contacts authority, so the app's contact queries
        // reach it.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // With READ_CONTACTS already granted, choosing contacts is expected to start the picker at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        openAccessManagement();
        chooseAddSource(1);
        Intent picker = shadowOf(access).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Answers the picker with contact 7, the only contact DeviceContacts returns rows for.
        shadowOf(access).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        // After the pick, the list starts the form with the contact's details.
        AddKeyholderActivity add = open(Robolectric.buildActivity(AddKeyholderActivity.class, shadowOf(access).getNextStartedActivityForResult().intent));
        assertEquals("Omar Haddad", text(add, R.id.editName));
        assertEquals("omar.haddad@example.com", text(add, R.id.editEmail));
        // The provider's "+1 (512) 555-0188" is shown as (512) 555-0188: the country code is
        // dropped and ten digits are left.
        assertEquals("(512) 555-0188", text(add, R.id.editPhoneNumber));

        // Start and end on the same day is accepted.
        LocalDate day = LocalDate.now().plusDays(1);
        pickDate(add, R.id.layoutAccessFrom, day);
        pickDate(add, R.id.layoutAccessTo, day);
        add.findViewById(R.id.btnSaveGuest).performClick();
        confirm("The guest has been added and will receive a PIN.");
        assertEquals("omar.haddad@example.com", keyholder(1).get("Email").getAsString());
        assertEquals("5125550188", keyholder(1).get("PhoneNumber").getAsString());
    }
    //endregion

    //region Rules
    @Test
    public void aVisitorNeedsTenPhoneDigitsBothDatesAndTheUnitsAccess() throws Exception {
        openAccessManagement();
        AddKeyholderActivity add = openAddByHand();
        // "512 555 01" has only eight digits, so saving is refused with the ten-digit message.
        fill(add, "Maya Chen", "maya.chen@example.com", "512 555 01");
        add.findViewById(R.id.btnSaveGuest).performClick();
        confirm("Please enter a valid 10-digit phone number.");
        // Digits past the tenth are dropped as they are typed.
        fill(add, "Maya Chen", "maya.chen@example.com", "512 555 0199 77");
        // "512 555 0199 77" keeps 5125550199 and drops the trailing 77.
        assertEquals("(512) 555-0199", ((EditText) add.findViewById(R.id.editPhoneNumber)).getText().toString());

        // With a valid phone, the next check made is the start date.
        add.findViewById(R.id.btnSaveGuest).performClick();
        confirm("Please select a start date.");
        LocalDate day = LocalDate.now().plusDays(2);
        pickDate(add, R.id.layoutAccessFrom, day);
        add.findViewById(R.id.btnSaveGuest).performClick();
        confirm("Please select an end date.");
        pickDate(add, R.id.layoutAccessTo, day.plusDays(1));
        // A start after the end clears the end.
        pickDate(add, R.id.layoutAccessFrom, day.plusDays(2));
        // The cleared end date makes saving report a missing end again.
        add.findViewById(R.id.btnSaveGuest).performClick();
        confirm("Please select an end date.");
        // None of the refused saves reached the server.
        assertEquals(1, SmartHomeApi.of(server).unit(UNIT).getAsJsonArray("keyholders").size());

        // A valid visitor is not sent once the unit's access is gone; the SDK's screens close.
        pickDate(add, R.id.layoutAccessTo, day.plusDays(3));
        // Access is removed on the server after the form has loaded, so the refusal comes from a
        // check made at save time.
        SmartHomeApi.of(server).unit(UNIT).addProperty("hasUnitAccess", false);
        add.findViewById(R.id.btnSaveGuest).performClick();
        confirm("Your access to this unit has been removed.");
        assertTrue(add.isFinishing());
        // The revocation is also recorded in the InactivityManager singleton.
        assertTrue(InactivityManager.INSTANCE.isAccessRevoked());
        assertEquals(1, SmartHomeApi.of(server).unit(UNIT).getAsJsonArray("keyholders").size());
    }

    @Test
    public void limitedVisitorAccessCapsTheHoursAndKeepsThePickedTimes() throws Exception {
        // Limits visitors to 4 hours; this is set before openAccessManagement, so the form reads
        // it when it opens.
        smartHome().add("AccessSetup", JsonParser.parseString("{\"LimitVisitorAccess\": true, \"LimitVisitorHours\": 4}"));
        openAccessManagement();
        AddKeyholderActivity add = openAddByHand();
        assertEquals("Visitor access is limited to 4 hours.", text(add, R.id.txtVisitorRestrictionInfo));
        fill(add, "Maya Chen", "maya.chen@example.com", "5125550199");
        LocalDate day = LocalDate.now().plusDays(1);
        pickDate(add, R.id.layoutAccessFrom, day);
        // In limited mode a time picker follows each date pick; pickTime answers the dialog that
        // pickDate left open.
        pickTime(9, 0);
        pickDate(add, R.id.layoutAccessTo, day);
        // 09:00 to 14:30 is 5.5 hours, over the 4-hour limit.
        pickTime(14, 30);
        add.findViewById(R.id.btnSaveGuest).performClick();
        confirm("Visitor access is limited to 4 hours.");
        pickDate(add, R.id.layoutAccessTo, day);
        // 08:45 is before the 09:00 start, so the order check fires.
        pickTime(8, 45);
        add.findViewById(R.id.btnSaveGuest).performClick();
        confirm("The end date must be after the start date.");
        assertEquals(1, SmartHomeApi.of(server).unit(UNIT).getAsJsonArray("keyholders").size());

        pickDate(add, R.id.layoutAccessTo, day);
        // 09:00 to 13:00 is exactly 4 hours and is accepted.
        pickTime(13, 0);
        add.findViewById(R.id.btnSaveGuest).performClick();
        confirm("The guest has been added and will receive a PIN.");
        assertEquals(day + "T09:00:00", keyholder(1).get("StartDate").getAsString());
        // The picked minutes are kept: the start gets :00 seconds and the end gets :59, so 13:00
        // is stored as 13:00:59 instead of being widened to whole days.
        assertEquals(day + "T13:00:59", keyholder(1).get("EndDate").getAsString());
    }
    //endregion

    /** Signs in at Ben's second unit, opens the lock list from the Smart Home tile's action, then its Access Management row. */
    private void openAccessManagement() throws Exception {
        // Home opens signed in as Ben and then starts the profile chooser for a result.
        HomeActivity home = open(Robolectric.buildActivity(HomeActivity.class, SignedIn.homeIntent(server, BEN, BEN_PASSWORD)));
        Intent selection = shadowOf(home).getNextStartedActivityForResult().intent;
        // try-with-resources closes the chooser here, so it is not added to opened.
        try (ActivityController<ProfileSelectionActivity> chooser = Robolectric.buildActivity(ProfileSelectionActivity.class, selection).setup()) {
            // The chooser's ListView is found by walking its content view for the first ListView.
            ListView list = find(chooser.get().findViewById(android.R.id.content), ListView.class).get(0);
            // Position 1 is the second profile, the one startServer flagged for Smart Home.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            // The chooser's result is handed back to home by hand.
            shadowOf(home).receiveResult(selection, Activity.RESULT_OK, shadowOf(chooser.get()).getResultIntent());
        }
        // Waits until the server has received both calls, so home has its menu and Smart Home info
        // before the tile is used.
        SignedIn.waitFor(() -> api.received.contains("GetMenuSet") && api.received.contains("GetSmartHomeInfo"));
        SignedIn.idle();
        home.openSmartHomeUnified();
        // Home may start other screens first; lockListIntent skips them until the lock list's
        // intent appears.
        SignedIn.waitFor(() -> lockListIntent(home) != null);
        SmartHomeBLELocksActivity lockList = open(Robolectric.buildActivity(SmartHomeBLELocksActivity.class, lockListIntent(home)));
        SignedIn.idle();
        lockList.findViewById(R.id.rowAccessManagement).performClick();
        // The lock list starts access management with a plain start, not for a result.
        access = open(Robolectric.buildActivity(AccessManagementActivity.class, shadowOf(lockList).getNextStartedActivity()));
        keyholders = access.findViewById(R.id.recyclerKeyholders);
        // The first row showing Lena Park marks the keyholder list as loaded.
        pumpUntil(() -> "Lena Park".equals(rowText(0, R.id.txtName)));
    }

    /** Add New, then Enter Manually in the source dialog. */
    private AddKeyholderActivity openAddByHand() {
        chooseAddSource(0);
        // Peeking leaves the intent queued, so a test can later take it with
        // getNextStartedActivityForResult and return the form's result.
        Intent intent = shadowOf(access).peekNextStartedActivityForResult().intent;
        assertEquals(AddKeyholderActivity.class.getName(), intent.getComponent().getClassName());
        return open(Robolectric.buildActivity(AddKeyholderActivity.class, intent));
    }

    /** Add New, then the source dialog's option: 0 enters by hand, 1 picks from contacts. */
    private void chooseAddSource(int option) {
        access.findViewById(R.id.tabAddNew).performClick();
        // Add New shows an AlertDialog whose list holds the source options.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The position and the id passed are both the option index.
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        SignedIn.idle();
    }

    private <A extends Activity> A open(ActivityController<A> controller) {
        // Recorded before setup, so stopServer closes it even if setup throws.
        opened.add(controller);
        return controller.setup().get();
    }

    private static Intent lockListIntent(HomeActivity home) {
        Intent intent = shadowOf(home).peekNextStartedActivity();
        // Drops started intents until one targets the lock list; an intent without a component
        // counts as no match, and null is returned when the queue runs out.
        while (intent != null && !SmartHomeBLELocksActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
            shadowOf(home).getNextStartedActivity();
            intent = shadowOf(home).peekNextStartedActivity();
        }
        return intent;
    }

    private static void fill(Activity form, String name, String email, String phone) {
        ((EditText) form.findViewById(R.id.editName)).setText(name);
        ((EditText) form.findViewById(R.id.editEmail)).setText(email);
        ((EditText) form.findViewById(R.id.editPhoneNumber)).setText(phone);
    }

    private static void pickDate(Activity form, int row, LocalDate date) {
        // Clicking the row opens a date dialog.
        form.findViewById(row).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so the month value is reduced by one.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.idle();
    }

    private static void pickTime(int hour, int minute) {
        // Works on the latest dialog, so it must follow a pickDate that opened a time picker.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.idle();
    }

    /** Waits for a dialog showing that message and taps its OK. */
    private static void confirm(String message) throws InterruptedException {
        // Polls until the latest dialog is showing exactly this message; any other text keeps the
        // loop waiting until pumpUntil's 90-second limit fails the test.
        pumpUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView shown = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
            return shown != null && message.equals(shown.getText().toString());
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.idle();
    }

    private JsonObject keyholder(int index) {
        JsonArray all = SmartHomeApi.of(server).unit(UNIT).getAsJsonArray("keyholders");
        // Returns an empty object when the index is past the end, so a missing keyholder fails
        // when its field is read.
        return index < all.size() ? all.get(index).getAsJsonObject() : new JsonObject();
    }

    private JsonObject smartHome() {
        // Reads the server's stored unit data directly; edits made here change what the server
        // holds for the unit.
        return HomeApi.of(api).store.getAsJsonObject("profiles").getAsJsonObject(UNIT).getAsJsonObject("smartHome");
    }

    /** Runs the main looper in step with the real clock until the condition holds (90 s at most). */
    private static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the looper's clock 5 ms, while the sleep gives background server calls
            // real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    private String rowText(int position, int id) {
        // Measuring and laying out the list at 1000x2000 px makes it bind rows; without a layout
        // pass, findViewHolderForAdapterPosition finds no holder.
        keyholders.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        keyholders.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder row = keyholders.findViewHolderForAdapterPosition(position);
        // An unbound row yields "", so conditions in pumpUntil simply keep waiting.
        return row == null ? "" : text(row.itemView, id);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The device's contacts as the picker leaves them: contact 7 with one phone number and one e-mail. */
    private static class DeviceContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns follow the caller's projection: a row is id then name for the contact URI,
            // and a single value for data queries whose first argument is "7".
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)))
                cursor.addRow(new Object[]{"7", "Omar Haddad"});
            else if (args != null && "7".equals(args[0]))
                cursor.addRow(new Object[]{uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? "+1 (512) 555-0188" : "omar.haddad@example.com"});
            // Every other query gets an empty cursor.
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static <V extends View> List<V> find(View root, Class<V> type) {
        // Depth-first, with the root checked before its children.
        List<V> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }
}
