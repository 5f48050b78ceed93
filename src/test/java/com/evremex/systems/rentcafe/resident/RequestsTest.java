/*
 * Tests maintenance and leasing-office requests, request ratings and parking permits for the
 * signed-in resident Ana under Robolectric, with a StandInServer started for each test.
 * SignedIn.home creates the single HomeActivity controller, stored in `home` and created lazily by
 * openFromDrawer or directly by some tests. Every other activity is started through SignedIn and
 * recorded in `opened`, and teardown closes all of them before the server. Assertions read both
 * the views and the JSON that the RequestsApi store keeps under "requests" and "parkingPermits".
 * Several Rules tests call RequestCreateWs or ParkingPermitCreateWs directly to check exactly what
 * goes over the wire.
 */
package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.classes.ParkingPermit;
import com.evremex.systems.rentcafe.resident.classes.Photo;
import com.evremex.systems.rentcafe.resident.classes.Request;
import com.evremex.systems.rentcafe.resident.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.views.ParkingPermitListFragment;
import com.evremex.systems.rentcafe.resident.views.ParkingPermitNewFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyAnnouncementPopupFragment;
import com.evremex.systems.rentcafe.resident.views.RequestListFragment;
import com.evremex.systems.rentcafe.resident.views.RequestNewFragment;
import com.evremex.systems.rentcafe.resident.views.RequestNewStep1Fragment;
import com.evremex.systems.rentcafe.resident.views.RequestNewStep2Fragment;
import com.evremex.systems.rentcafe.resident.views.RequestNewStep3Fragment;
import com.evremex.systems.rentcafe.resident.views.RequestRecordingView;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.views.redesign.ImageViewFragment;
import com.evremex.systems.rentcafe.resident.webservices.ParkingPermitCreateWs;
import com.evremex.systems.rentcafe.resident.webservices.RequestCreateWs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.RequestsApi;
import standin.ResidentApi;
import standin.StandInServer;

/** Maintenance and leasing-office requests, their rating and parking permits, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    private StandInServer server;
    private ResidentApi api;
    /**
     * A view on the same server as `api`, giving access to the stored requests and permits so
     * tests can read what the app sent.
     */
    private RequestsApi requests;
    /**
     * Null until a test signs in. Tests that never reach the home screen leave it null, which is
     * why teardown checks it.
     */
    private ActivityController<HomeActivity> home;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        api = ResidentApi.of(server);
        requests = RequestsApi.of(api);
    }

    @After
    public void stopServer() {
        for (ActivityController<? extends Activity> controller : opened)
            controller.close();
        // Closed after the activities opened from it, then the server is stopped last.
        if (home != null)
            home.close();
        server.close();
    }

    //region Jobs
    @Test
    public void requestHistoryListsOpenAndAllAndCancels() {
        CommonActivity activity = (CommonActivity) openFromDrawer(R.string.acc_id_menu_maintenance_history);
        // The two list tabs are the same fragment class and differ only in their show-all
        // argument; see tab().
        View open = tab(activity, RequestListFragment.class, false);
        View all = tab(activity, RequestListFragment.class, true);
        SignedIn.waitFor(() -> text(open, "Kitchen sink leaks") != null && text(all, "Dishwasher does not drain") != null);
        // Both other requests have been seen in the all tab or appear in the history, so their
        // absence here shows the open tab filters by status.
        assertNull(text(open, "Dishwasher does not drain"));
        assertNull(text(open, "Spare mailbox key"));

        button(open, activity.getString(R.string.wo_cancel_request)).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.waitFor(() -> text(open, activity.getString(R.string.wo_no_requests)) != null);
        // The check is made on the server's record, not just the list, so the request really moved
        // to "Cancelled".
        assertEquals("Cancelled", request("7002").get("Status").getAsString());
    }

    @Test
    public void newMaintenanceRequestWithPhotosVoiceNoteAndFields() throws Exception {
        CommonActivity activity = (CommonActivity) openFromDrawer(R.string.acc_id_menu_maintenance_request);
        RequestNewFragment form = (RequestNewFragment) shown(activity);
        Spinner category = activity.findViewById(R.id.spinner_fragment_request_new_category);
        // More than one entry means the server's categories have loaded on top of the leading "No
        // category" entry.
        SignedIn.waitFor(() -> category.getAdapter() != null && category.getAdapter().getCount() > 1);
        category.setSelection(4); // Plumbing, after "No category"
        ((EditText) activity.findViewById(R.id.txt_fragment_request_new_description)).setText("Bathroom tap drips all night");
        ((CheckBox) activity.findViewById(R.id.chk_fragment_request_new_ok_to_enter)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.chk_fragment_request_new_has_pet)).setChecked(true);
        LinearLayout fields = activity.findViewById(R.id.container_fragment_request_new_fields);
        ((Spinner) fields.getChildAt(1)).setSelection(2); // Best time to call: Afternoon
        ((EditText) fields.getChildAt(3)).setText("Bathroom");
        // Lets the selection listeners run before the camera and album results arrive.
        SignedIn.idle();

        // a photo from the camera and one from the album
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.btn_fragment_request_new_camera).performClick();
        // Taking the intent both checks that the camera was launched for a result and gives
        // receiveResult the request to answer.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The thumbnail comes back in the "data" extra, here a 2x2 red bitmap.
        Intent taken = new Intent().putExtra("data", Bitmap.createBitmap(new int[]{Color.RED, Color.RED, Color.RED, Color.RED}, 2, 2, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, taken);
        activity.findViewById(R.id.btn_fragment_request_new_album).performClick();
        Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registering the stream lets the fragment open the picked content URI and read real PNG
        // bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(Color.BLUE)));
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        SignedIn.idle();
        // Two children means each result was turned into a photo entry, one from the camera and
        // one from the album.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.container_fragment_request_new_photos)).getChildCount());

        // a voice note: the recorder runs on Robolectric's MediaRecorder; its FileObserver hears
        // only create, modify and delete there, so the saved take is handed on as CLOSE_WRITE would
        View recorder = activity.findViewById(R.id.recorder_fragment_request_new);
        recorder.findViewById(R.id.btn_list_item_request_recorder_record).performClick();
        // Moves the main looper's clock on by two seconds so the recording has time to run before
        // Stop is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        recorder.findViewById(R.id.btn_list_item_request_recorder_stop).performClick();
        RequestRecording take = new RequestRecording();
        take.setIsNew(true);
        // The string only serves as a marker to find again in the request's "voices" array.
        take.setEncodedRecordingString("AAAAGGZ0eXBtcDQy");
        form.onRecorderSavedRecording(take);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.container_fragment_request_new_recordings)).getChildCount());

        activity.findViewById(R.id.btn_fragment_request_new_submit).performClick();
        // A successful submit pops the form off the back stack, so an empty back stack means the
        // server accepted the request.
        SignedIn.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        JsonObject created = newest();
        assertEquals("Maintenance", created.get("Type").getAsString());
        assertEquals("Plumbing", created.get("Category").getAsString());
        assertEquals("A-101", created.get("UnitId").getAsString());
        assertTrue(created.get("IsOkToEnter").getAsBoolean() && created.get("HasPet").getAsBoolean());
        assertEquals(2, created.getAsJsonArray("photos").size());
        assertEquals("AAAAGGZ0eXBtcDQy", created.getAsJsonArray("voices").get(0).getAsString());
        // The field container's child 1, the spinner, is sent under udf key "11", and child 3, the
        // text field, under "12", both keyed by field id.
        assertEquals("Afternoon", created.getAsJsonObject("udfs").get("11").getAsString());
        assertEquals("Bathroom", created.getAsJsonObject("udfs").get("12").getAsString());
        View open = tab(activity, RequestListFragment.class, false);
        SignedIn.waitFor(() -> text(open, "Bathroom tap drips all night") != null);
    }

    @Test
    public void newRequestInStepsWhenTheProfileUsesThem() {
        // The flag is set on the stored profile before sign-in, so the app reads it while signing
        // in and chooses the three-step form.
        profile().addProperty("IsUsingVirtuosoForWo", true);
        CommonActivity activity = (CommonActivity) openFromDrawer(R.string.acc_id_menu_maintenance_request);
        assertTrue(shown(activity) instanceof RequestNewStep1Fragment);
        Spinner category = activity.findViewById(R.id.spinner_fragment_request_new_category);
        SignedIn.waitFor(() -> category.getAdapter() != null && category.getAdapter().getCount() > 1);
        ((EditText) activity.findViewById(R.id.txt_fragment_request_new_description)).setText("Smoke alarm chirps");
        activity.findViewById(R.id.btn_fragment_request_new_submit).performClick();
        SignedIn.idle();
        // In the step flow the same submit id moves from one step to the next instead of sending
        // the request.
        assertTrue(shown(activity) instanceof RequestNewStep2Fragment);
        LinearLayout fields = activity.findViewById(R.id.container_fragment_request_new_fields);
        ((EditText) fields.getChildAt(3)).setText("Hallway");
        activity.findViewById(R.id.btn_fragment_request_new_submit).performClick();
        SignedIn.idle();
        assertTrue(shown(activity) instanceof RequestNewStep3Fragment);
        activity.findViewById(R.id.btn_fragment_request_new_submit).performClick();
        SignedIn.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // Only the last step sends the request; its description and field come from steps 1 and 2.
        assertEquals("Smoke alarm chirps", newest().get("FullDescription").getAsString());
        assertEquals("Hallway", newest().getAsJsonObject("udfs").get("12").getAsString());
    }

    @Test
    public void leasingOfficeRequestAndHistory() {
        CommonActivity activity = (CommonActivity) openFromDrawer(R.string.acc_id_menu_lease_leasing_office_request);
        ((EditText) activity.findViewById(R.id.txt_fragment_request_new_description)).setText("Please add my partner to the lease");
        LinearLayout fields = activity.findViewById(R.id.container_fragment_request_new_fields);
        // The leasing form builds its custom fields from a server response; four children means
        // they are ready to fill in.
        SignedIn.waitFor(() -> fields.getChildCount() == 4);
        ((EditText) fields.getChildAt(3)).setText("Office");
        activity.findViewById(R.id.btn_fragment_request_new_submit).performClick();
        SignedIn.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("LeasingOffice", newest().get("Type").getAsString());

        CommonActivity history = (CommonActivity) openFromDrawer(R.string.acc_id_menu_lease_leasing_office_request_history);
        View list = tab(history, RequestListFragment.class, false);
        SignedIn.waitFor(() -> text(list, "Please add my partner") != null && text(list, "Spare mailbox key") != null);
        // "Kitchen sink leaks" is a maintenance request, so it must not show up in the
        // leasing-office history.
        assertNull(text(list, "Kitchen sink leaks"));
    }

    @Test
    public void workOrderRatingFromThePopUp() {
        rateFromThePopUp(4);
        // Four stars from the dialog reach request 7001's stored rating unchanged.
        SignedIn.waitFor(() -> request("7001").get("Rating").getAsInt() == 4);
        SignedIn.waitFor(() -> home.get().getString(R.string.feedback_thank_you).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void parkingPermitsListedAndANewOneSaved() {
        CommonActivity activity = (CommonActivity) openFromDrawer(R.string.menu_parking_manager);
        View active = tab(activity, ParkingPermitListFragment.class, false);
        View all = tab(activity, ParkingPermitListFragment.class, true);
        SignedIn.waitFor(() -> contains(active, "ABC1234") && contains(all, "GST0042"));
        assertFalse(contains(active, "GST0042"));

        ParkingPermitNewFragment form = openPermitForm(activity);
        fillPermit(form, "Tesla", "XYZ9876");
        button(form.getView(), activity.getString(R.string.parking_save)).performClick();
        // After saving, the active list reloads and shows the new plate.
        SignedIn.waitFor(() -> contains(active, "XYZ9876"));
        JsonObject saved = last(requests.store.getAsJsonArray("parkingPermits"));
        // Choosing item 1 in the first zone spinner in fillPermit gives ZoneId 2, as asserted.
        assertEquals(2, saved.get("ZoneId").getAsInt());
        assertEquals("Tesla", saved.getAsJsonObject("Vehicle").get("Make").getAsString());
    }

    @Test
    public void requestAttachmentsShowVoiceNotesAndPhotosInTheImageViewer() {
        CommonActivity activity = (CommonActivity) openFromDrawer(R.string.acc_id_menu_maintenance_history);
        View open = tab(activity, RequestListFragment.class, false);
        SignedIn.waitFor(() -> text(open, "Kitchen sink leaks") != null);
        text(open, "Kitchen sink leaks").performClick();
        // The button label holds the photo count, so the request is expected to have two photos.
        String viewPhotos = activity.getString(R.string.wo_view_photos, 2);
        SignedIn.waitFor(() -> button(open, viewPhotos) != null);
        List<RequestRecordingView> voiceNotes = new ArrayList<>();
        collect(open, RequestRecordingView.class, voiceNotes);
        // The expanded request shows one voice note as its own RequestRecordingView.
        assertEquals(1, voiceNotes.size());
        button(open, viewPhotos).performClick();
        SignedIn.idle();
        assertTrue(shown(activity) instanceof ImageViewFragment);
        ViewPager pager = activity.findViewById(R.id.pager_fragment_image_view_content);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // Moving to page 1 and reading it back checks that both pages of the pager can be reached.
        assertEquals(1, pager.getCurrentItem());
    }
    //endregion

    //region Rules
    @Test
    public void missingDescriptionIsRefusedWithItsMessage() {
        CommonActivity activity = (CommonActivity) openFromDrawer(R.string.acc_id_menu_maintenance_request);
        Spinner category = activity.findViewById(R.id.spinner_fragment_request_new_category);
        // Only the adapter needs to be there; the form is submitted with everything left empty.
        SignedIn.waitFor(() -> category.getAdapter() != null);
        activity.findViewById(R.id.btn_fragment_request_new_submit).performClick();
        SignedIn.idle();
        assertEquals(activity.getString(R.string.wo_description_required), message(ShadowAlertDialog.getLatestDialog()));
        // The check is made on the form, so no create call reaches the server.
        assertFalse(api.received.contains("CreateWorkOrder"));
    }

    @Test
    public void requiredFieldIsRefusedWithItsName() {
        CommonActivity activity = (CommonActivity) openFromDrawer(R.string.acc_id_menu_maintenance_request);
        Spinner category = activity.findViewById(R.id.spinner_fragment_request_new_category);
        SignedIn.waitFor(() -> category.getAdapter() != null && category.getAdapter().getCount() > 1);
        ((EditText) activity.findViewById(R.id.txt_fragment_request_new_description)).setText("Door sticks");
        activity.findViewById(R.id.btn_fragment_request_new_submit).performClick();
        SignedIn.idle();
        // A description is given but the custom fields stay empty, so the first required one,
        // "Where in the unit", is named in the refusal.
        assertEquals(activity.getString(R.string.wo_field_required, "Where in the unit"), message(ShadowAlertDialog.getLatestDialog()));
        assertFalse(api.received.contains("CreateWorkOrder"));
    }

    @Test
    public void briefDescriptionIsTheLocationWhenOneIsChosen() throws Exception {
        home = SignedIn.home(server, "ana.lee@example.com", "Sunrise#2024");
        Request request = new Request();
        request.setFullDescription("  The <b>oven</b> door does not close all the way any more  ");
        // Called straight on the web service, without the form, so the payload can be checked
        // exactly.
        new RequestCreateWs().createRequest(home.get(), request, Common.RequestType.Maintenance);
        // The full description is trimmed and its angle brackets removed. The brief description is
        // its first 32 characters: "The boven/b door does not close " is 32, including the
        // trailing space.
        assertEquals("The boven/b door does not close ", newest().get("ProblemDescription").getAsString());
        assertEquals("The boven/b door does not close all the way any more", newest().get("FullDescription").getAsString());

        request.getLocations().add(" ");
        request.getLocations().add("Kitchen");
        request.setLocation("Kitchen, left of the refrigerator by the window");
        new RequestCreateWs().createRequest(home.get(), request, Common.RequestType.Maintenance);
        // Once a location is chosen, the brief description is the location text cut to 32
        // characters: "Kitchen, left of the refrigerato".
        assertEquals("Kitchen, left of the refrigerato", newest().get("ProblemDescription").getAsString());
    }

    @Test
    public void onlyNewPhotosAndRecordingsAreSent() throws Exception {
        home = SignedIn.home(server, "ana.lee@example.com", "Sunrise#2024");
        Request request = new Request();
        request.setFullDescription("Window latch broken");
        request.getPhotos().add(photo(false, "T0xE"));
        request.getPhotos().add(photo(true, "TkVX"));
        // This recording is never marked new, so it takes the same path as the photo marked not
        // new.
        RequestRecording old = new RequestRecording();
        old.setEncodedRecordingString("T0xEVk9JQ0U=");
        request.getRecordings().add(old);
        RequestCreateWs ws = new RequestCreateWs();
        ws.createRequest(home.get(), request, Common.RequestType.Maintenance);
        // The web service's code is the id the server gave the new request.
        assertEquals(newest().get("RequestId").getAsString(), ws.getCode());
        // Only the photo marked new, "TkVX", is sent; the old photo and the old recording are left
        // out.
        assertEquals("[\"TkVX\"]", newest().getAsJsonArray("photos").toString());
        assertEquals(0, newest().getAsJsonArray("voices").size());
    }

    @Test
    public void ratingWithNoStarChosenSendsOne() {
        rateFromThePopUp(0);
        // Confirming with no star chosen stores a rating of 1, not 0.
        SignedIn.waitFor(() -> request("7001").get("Rating").getAsInt() == 1);
    }

    @Test
    public void permitEndBeforeStartIsRefused() {
        CommonActivity activity = (CommonActivity) openFromDrawer(R.string.menu_parking_manager);
        SignedIn.waitFor(() -> contains(tab(activity, ParkingPermitListFragment.class, false), "ABC1234"));
        ParkingPermitNewFragment form = openPermitForm(activity);
        fillPermit(form, "Mazda", "END0001");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The end-date button's label starts with the formatted prefix, so passing "" matches it
        // whatever date it shows.
        button(form.getView(), activity.getString(R.string.parking_end_date, "")).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Yesterday comes before the default start date, so saving has to be refused.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.idle();
        button(form.getView(), activity.getString(R.string.parking_save)).performClick();
        SignedIn.waitFor(() -> "The end date must be after the start date.".equals(message(ShadowAlertDialog.getLatestDialog())));
        // Still only the two seeded permits, so the refused permit was never stored.
        assertEquals(2, requests.store.getAsJsonArray("parkingPermits").size());
    }

    @Test
    public void permitAfternoonTimesKeepTheirMarker() throws Exception {
        home = SignedIn.home(server, "ana.lee@example.com", "Sunrise#2024");
        ParkingPermit permit = new ParkingPermit();
        Calendar start = Calendar.getInstance();
        // The year is set far ahead so the permit is in the future whenever the test runs; 15:30
        // tests the afternoon case.
        start.set(2030, Calendar.JUNE, 1, 15, 30, 0);
        Calendar end = (Calendar) start.clone();
        // Setting only the hour keeps the 30 minutes from start, so end is 09:30 on 2 June.
        end.set(Calendar.HOUR_OF_DAY, 9);
        end.add(Calendar.DAY_OF_MONTH, 1);
        permit.setStartDate(start);
        permit.setEndDate(end);
        permit.setZoneId(1);
        permit.getVehicle().setLicensePlateNumber("PM0330");
        ParkingPermitCreateWs ws = new ParkingPermitCreateWs();
        ws.savePermit(home.get(), permit);
        JsonObject saved = last(requests.store.getAsJsonArray("parkingPermits"));
        assertEquals(saved.get("PermitId").getAsString(), ws.getCode());
        // The 24-hour 15:30 is sent on a 12-hour clock as "03:30:00 PM". The morning end time
        // shows that AM is kept as well.
        assertEquals("06/01/2030 03:30:00 PM", saved.get("StartDate").getAsString());
        assertEquals("06/02/2030 09:30:00 AM", saved.get("EndDate").getAsString());
    }
    //endregion

    //region Helpers
    /** Rates Ana's unrated request from the rating the pop-up hands to the home screen. */
    private void rateFromThePopUp(int stars) {
        home = SignedIn.home(server, "ana.lee@example.com", "Sunrise#2024");
        HomeActivity activity = home.get();
        // A one-element array, because the lambda below can only capture effectively final locals
        // but has to store the intent it finds.
        Intent[] popup = new Intent[1];
        SignedIn.waitFor(() -> {
            Intent next;
            // The home screen may start several activities. This drains them in order and stops at
            // the first one naming the announcement pop-up fragment; other intents are discarded.
            while (popup[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (PropertyAnnouncementPopupFragment.class.getCanonicalName().equals(next.getStringExtra("bundle_key_start_with_fragment_name")))
                    popup[0] = next;
            }
            return popup[0] != null;
        });
        BlankActivity blank = (BlankActivity) start(popup[0]);
        // Called directly with an empty list to produce the result intent the pop-up would hand
        // back for a rating.
        blank.showWoRating(new ArrayList<>());
        // Returning that result to the home screen is what opens the rating dialog checked on the
        // next lines.
        shadowOf(activity).receiveResult(popup[0], Activity.RESULT_OK, shadowOf(blank).getResultIntent());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        if (stars > 0) {
            List<ImageView> starViews = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), ImageView.class, starViews);
            // Keeps only the ImageViews whose parent LinearLayout holds exactly five children, the
            // star row. With stars = 4, index 3 is the fourth star.
            starViews.removeIf(view -> !(view.getParent() instanceof LinearLayout) || ((LinearLayout) view.getParent()).getChildCount() != 5);
            // A stars value of 0 skips clicking entirely, which covers the no-star case.
            starViews.get(stars - 1).performClick();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private ParkingPermitNewFragment openPermitForm(CommonActivity activity) {
        // The bottom bar's action button on the permit screen opens the new-permit form.
        activity.getBottomMenuBar().getActionButton().performClick();
        SignedIn.idle();
        return (ParkingPermitNewFragment) shown(activity);
    }

    private static void fillPermit(ParkingPermitNewFragment form, String make, String plate) {
        List<EditText> fields = new ArrayList<>();
        collect(form.getView(), EditText.class, fields);
        // The indices follow collect()'s layout order: field 0 is the make and field 4 the plate.
        // Any change to the form's field order breaks this.
        fields.get(0).setText(make);
        fields.get(4).setText(plate);
        List<Spinner> zones = new ArrayList<>();
        collect(form.getView(), Spinner.class, zones);
        // Item 1 of the first spinner is the zone the assertions expect to save as ZoneId 2.
        zones.get(0).setSelection(1);
        SignedIn.idle();
    }

    private JsonObject profile() {
        // Changing this object changes the resident stored on the server, so it has to happen
        // before sign-in for the app to see it.
        return api.resident("ana.lee@example.com").getAsJsonArray("profiles").get(0).getAsJsonObject();
    }

    private JsonObject request(String id) {
        for (JsonElement request : requests.store.getAsJsonArray("requests")) {
            if (request.getAsJsonObject().get("RequestId").getAsString().equals(id))
                return request.getAsJsonObject();
        }
        // Throwing instead of returning null makes a missing id fail at the lookup, not later in a
        // chained get.
        throw new AssertionError("no request " + id);
    }

    private JsonObject newest() {
        return last(requests.store.getAsJsonArray("requests"));
    }

    private static JsonObject last(JsonArray array) {
        // The store appends, so the last element is the most recently created entry.
        return array.get(array.size() - 1).getAsJsonObject();
    }

    private static Photo photo(boolean isNew, String encoded) {
        Photo photo = new Photo();
        photo.setIsNew(isNew);
        photo.setEncodedPhotoString(encoded);
        return photo;
    }

    private static byte[] png(int color) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 2x2 bitmap of a single colour, encoded as PNG bytes for the album's content URI.
        Bitmap.createBitmap(new int[]{color, color, color, color}, 2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Signs Ana in, clicks the drawer item with that content description (a group: its title) and opens its screen. */
    private Activity openFromDrawer(int contentDescription) {
        // Signs in once per test and reuses that home screen for later drawer opens.
        if (home == null)
            home = SignedIn.home(server, "ana.lee@example.com", "Sunrise#2024");
        return SignedIn.openFromDrawer(home.get(), contentDescription, opened);
    }

    private Activity start(Intent intent) {
        return SignedIn.start(intent, opened);
    }

    /** The fragment over the tabs. */
    private static Fragment shown(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_activity_common_content);
    }

    /** The view of the tab of that type listing all (or not). */
    private static View tab(AppCompatActivity activity, Class<? extends Fragment> type, boolean showAll) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without arguments count as not showing all, so the open or active tab is
            // the one without the flag.
            boolean all = fragment.getArguments() != null && fragment.getArguments().getBoolean("bundle_key_show_all", false);
            if (type.isInstance(fragment) && all == showAll)
                return fragment.getView();
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static TextView text(View root, String start) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (TextView view : views) {
            // Buttons are TextViews too, so they are skipped here; this way a label is found even
            // when a button starts with the same words.
            if (!(view instanceof Button) && view.getText().toString().startsWith(start))
                return view;
        }
        return null;
    }

    private static boolean contains(View root, String part) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (TextView view : views) {
            if (view.getText().toString().contains(part))
                return true;
        }
        return false;
    }

    private static Button button(View root, String start) {
        List<Button> views = new ArrayList<>();
        collect(root, Button.class, views);
        for (Button view : views) {
            if (view.getText().toString().startsWith(start))
                return view;
        }
        return null;
    }

    private static String message(android.app.Dialog dialog) {
        // Any other kind of dialog gives null, and String.valueOf turns an AlertDialog with no
        // message into "null" instead of throwing.
        return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
    }

    /**
     * Walks the tree depth first in child order and adds each parent before its children. The
     * index-based picks in fillPermit and rateFromThePopUp depend on this order.
     */
    private static <T extends View> void collect(View root, Class<T> type, List<T> into) {
        if (type.isInstance(root))
            into.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                collect(((ViewGroup) root).getChildAt(i), type, into);
        }
    }

    /**
     * Defined locally because assertNull is not imported statically in this class; it passes
     * straight through to JUnit.
     */
    private static void assertNull(Object value) {
        org.junit.Assert.assertNull(value);
    }
    //endregion
}
