/*
 * Robolectric tests of a signed-in resident's payment screens against a local StandInServer. They
 * cover setting up, refusing and deleting autopay from the home screen, scanning checks and
 * viewing the deposit summary, and a one-time payment finished through a checkout page in a
 * WebView. Each test starts a new server, signs in through SignedIn.home and drives views by id.
 * It waits on SignedIn.waitFor for background work, then checks both the text on screen and the
 * JSON the server stored for profile 5001-101. Activities that a screen starts are not launched
 * for it: the tests read the recorded intent and build that activity themselves.
 */
package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.views.CheckScanActivity;
import com.evremex.systems.rentcafe.resident.views.PaymentMakeOneTimeActivity;
import com.evremex.systems.rentcafe.resident.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;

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
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.HomeApi;
import standin.PaymentsApi;
import standin.ResidentApi;
import standin.StandInServer;

/** Autopay from the home screen's name card against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AutopayTest {
    /**
     * The sign-in name every test uses, paired with the password passed to SignedIn.home.
     */
    private static final String ANA = "ana.lee@example.com";

    private StandInServer server;
    private ResidentApi api;
    /**
     * Set by each sign-in; a test can close it and sign in again.
     */
    private ActivityController<HomeActivity> home;
    /**
     * The BlankActivity opened from home's AutoPay button or from the drawer.
     */
    private ActivityController<BlankActivity> screen;
    /**
     * A third activity, either the camera screen or the one-time payment screen; null in tests
     * that don't open one.
     */
    private ActivityController<?> other;
    /**
     * The intent the check form started for a result, kept so returnResult can deliver the camera
     * screen's result against it.
     */
    private Intent scanIntent;

    /**
     * Runs before every test, so each gets a new server whose store holds only its starting data.
     */
    @Before
    public void start() throws Exception {
        // A task an earlier test class may have left waiting on the paused clock (CustomPageFragment's
        // session wait) holds AsyncTask's serial executor; moving the clock on lets it end.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        server = StandInServer.start();
        api = ResidentApi.of(server);
    }

    @After
    public void stop() {
        // Closes the activities in the reverse order of opening, then the server. The null checks
        // cover tests that never open a given activity.
        if (other != null) other.close();
        if (screen != null) screen.close();
        if (home != null) home.close();
        server.close();
    }

    private JsonObject data() {
        // Looks up the store again on each call, so every read shows what the server holds after
        // the latest action.
        return PaymentsApi.of(server).store.getAsJsonObject("profiles").getAsJsonObject("5001-101");
    }

    /** The name card's AutoPay button and the screen it opens, with charges and account loaded. */
    private Activity openAutopay() {
        // The password is the one the server expects for this sign-in name.
        home = SignedIn.home(server, ANA, "Sunrise#2024");
        home.get().findViewById(R.id.btn_fragment_home_autopay).performClick();
        // Under Robolectric the click only records the intent; the test checks its target and then
        // builds that activity.
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(BlankActivity.class, intent).setup();
        Activity activity = screen.get();
        // Both texts appear only once the charges and the masked payment account have loaded.
        SignedIn.waitFor(() -> texts(activity.getWindow().getDecorView()).contains("Parking")
                && texts(activity.getWindow().getDecorView()).contains("XXXX-6789"));
        return activity;
    }

    /**
     * An empty string leaves a field blank, which the tests use to check for missing input.
     */
    private static void fill(Activity activity, String payOnDay, String percentage) {
        ((EditText) activity.findViewById(R.id.txt_fragment_payment_autopay_pay_on_day)).setText(payOnDay);
        ((EditText) activity.findViewById(R.id.txt_fragment_payment_autopay_percentage)).setText(percentage);
    }

    /**
     * Waits until the newest dialog is showing and contains the text, then returns all of its
     * visible text. A dialog that was already up counts if it still matches.
     */
    private static String dialogWith(String part) {
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(part));
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    /**
     * Typed EditText input is left out, and so are hidden TextViews. Hidden groups are still
     * walked, unlike print in AppStart, so the visible text inside them is collected.
     */
    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && !(view instanceof EditText) && view.getVisibility() == View.VISIBLE)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Clicks the drawer's item with that content description and opens the screen it starts. */
    private Activity openFromDrawer(int contentDescription) {
        HomeActivity activity = home.get();
        String wanted = activity.getString(contentDescription);
        // Searches the navigation view for its ExpandableListView, since the drawer's items live
        // there rather than as direct children.
        ExpandableListView drawer = find(activity.findViewById(R.id.cnv_activity_home_nav_view));
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                // Items are matched by content description, not caption, because the caption comes
                // from the server's menu data.
                if (wanted.equals(((CustomNavigationView.GridLink) adapter.getChild(group, child)).getContentDescription())) {
                    // The group must be expanded before getFlatListPosition, because a child has a
                    // flat position only while its group is open.
                    drawer.expandGroup(group);
                    // The clicked view is a new empty View; the list listener is expected to act
                    // on the position and id it is given.
                    drawer.performItemClick(new View(activity), drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), adapter.getChildId(group, child));
                    screen = Robolectric.buildActivity(BlankActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
                    // Lets the new screen's queued work run before it is returned.
                    SignedIn.idle();
                    return screen.get();
                }
            }
        }
        // Reached only when no child of any group has the wanted description.
        throw new AssertionError("no drawer item " + wanted);
    }

    /**
     * Returns the first ExpandableListView found depth first, or null when the subtree has none.
     */
    private static ExpandableListView find(View root) {
        if (root instanceof ExpandableListView) return (ExpandableListView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ExpandableListView found = find(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Signs in to a property that offers check scanning (its menu and the profile's flag) and opens that drawer item. */
    private Activity openCheckScan(int item) {
        // The flag goes on the resident's first profile before sign-in, so the app reads it when
        // the profile loads.
        api.resident(ANA).getAsJsonArray("profiles").get(0).getAsJsonObject().addProperty("IsCheckScanEnabled", true);
        // Adds a Check Scan section with two items to property 101's menu; the item keys are what
        // the drawer matches against its descriptions.
        HomeApi.of(api).store.getAsJsonObject("properties").getAsJsonObject("101").getAsJsonArray("menuSet").add(JsonParser.parseString(
                "{\"Hmy\": 90, \"Caption\": \"Check Scan\", \"Key\": \"menu_checkscan\", \"items\": [{\"Hmy\": 91, \"Caption\": \"Deposits\", \"Key\": \"menu_checkscan_check_deposit_summary\"},"
                        + " {\"Hmy\": 92, \"Caption\": \"Scan\", \"Key\": \"menu_checkscan_scan_checks\"}]}"));
        home = SignedIn.home(server, ANA, "Sunrise#2024");
        return openFromDrawer(item);
    }

    /** Enters the check's amount and number, then its Scan button opens the camera screen (held landscape, as it asks). */
    private CheckScanActivity scan(Activity activity) {
        ((EditText) activity.findViewById(R.id.txt_fragment_checkscan_instructions_amount)).setText("250.00");
        ((EditText) activity.findViewById(R.id.txt_fragment_checkscan_instructions_check_num)).setText("1043");
        activity.findViewById(R.id.btn_fragment_checkscan_instructions_scan).performClick();
        // The permission is granted before the camera activity is built, so its setup finds access
        // already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Switches the configuration to landscape before the camera screen is created, as that
        // screen requires.
        RuntimeEnvironment.setQualifiers("+land");
        // Taken from the for-result record, so the result can later be routed back with this same
        // intent.
        scanIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        other = Robolectric.buildActivity(CheckScanActivity.class, scanIntent).setup();
        return (CheckScanActivity) other.get();
    }

    /** The camera's preview surface comes up, as on the device, and that capture button is pressed. */
    private static void shoot(Activity scan, int button) {
        // The camera preview is the first child of the check frame layout.
        SurfaceView preview = (SurfaceView) ((ViewGroup) scan.findViewById(R.id.check_frame_layout)).getChildAt(0);
        // Fires surfaceChanged with a 470×320 size, as a real device would, so the screen's
        // surface callback has run before the capture button is pressed.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 470, 320);
        scan.findViewById(button).performClick();
    }

    /** Hands the camera screen's result back to the screen that started it. */
    private void returnResult(Activity activity, Activity scan) {
        // The camera screen must have finished itself; only then are its result code and data
        // final.
        assertTrue(scan.isFinishing());
        shadowOf(activity).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        SignedIn.idle();
    }

    /**
     * Returns group 1 of the first match. If there is no match, the assertion fails with the whole
     * text as its message.
     */
    private static String match(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(text, matcher.find());
        return matcher.group(1);
    }

    private static String post(String url, String form) throws Exception {
        // With setDoOutput(true), HttpURLConnection sends the request as a POST when the body is
        // written.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Returns the whole response body, read as UTF-8.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aScannedCheckIsSubmittedForDeposit() {
        // The drawer item's content description picks the scan screen rather than the summary.
        Activity activity = openCheckScan(R.string.acc_id_menu_checkscan_scan_checks);
        CheckScanActivity scan = scan(activity);
        // Captures the front first and then the back; each press runs on the same camera screen.
        shoot(scan, R.id.capture_check_button);
        shoot(scan, R.id.capture_check_back_button);
        returnResult(activity, scan);
        dialogWith(activity.getString(R.string.checkscan_submitted));
        // Index 1, because the store already holds one check at index 0 (see the count of 1 in the
        // next test).
        JsonObject check = data().getAsJsonArray("checks").get(1).getAsJsonObject();
        assertEquals("1043", check.get("CheckNo").getAsString());
        // 250.00 and 1043 are the values scan() typed into the form.
        assertEquals(250.00, check.get("DepositAmount").getAsDouble(), 0.001);
        JsonObject images = data().getAsJsonObject("checkImages").getAsJsonObject(check.get("CheckId").getAsString());
        // Both the front and back images must have been uploaded with some content.
        assertFalse(images.get("Front").getAsString().isEmpty() || images.get("Back").getAsString().isEmpty());
    }

    @Test
    public void aCheckLeftAfterItsFrontIsNotSubmitted() {
        Activity activity = openCheckScan(R.string.acc_id_menu_checkscan_scan_checks);
        CheckScanActivity scan = scan(activity);
        shoot(scan, R.id.capture_check_button);
        // The back-image step's back button leaves without capturing the back of the check.
        scan.findViewById(R.id.capture_back_image_back_btn).performClick();
        returnResult(activity, scan);
        // received records request names, so this proves that no submit request was sent.
        assertFalse(api.received.contains("SubmitCheckDeposit"));
        assertEquals(1, data().getAsJsonArray("checks").size());
    }

    @Test
    public void aMasterpassCheckoutPaidOnItsPageIsRecordedFromTheReturn() throws Exception {
        // Set before sign-in so the app reads this VoyagerVersion when the profile loads; the rest
        // of this test depends on the payment going through the web checkout.
        api.resident(ANA).getAsJsonArray("profiles").get(0).getAsJsonObject().addProperty("VoyagerVersion", "70");
        home = SignedIn.home(server, ANA, "Sunrise#2024");
        home.get().findViewById(R.id.btn_fragment_home_payment).performClick();
        other = Robolectric.buildActivity(PaymentMakeOneTimeActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        Activity pay = other.get();
        SignedIn.waitFor(() -> pay.findViewById(R.id.btn_fragment_payment_make_one_time_select_payment_account) != null);
        // Picks the current balance as the amount to pay.
        pay.findViewById(R.id.rbv_CurrentBalance).performClick();
        pay.findViewById(R.id.btn_fragment_payment_make_one_time_select_payment_account).performClick();
        WebView web = pay.findViewById(R.id.web_activity_payment_make_one_time_payment);
        // Waits until the WebView is shown and has been given page data to display.
        SignedIn.waitFor(() -> web.getVisibility() == View.VISIBLE && ((ShadowWebView) shadowOf(web)).getLastLoadData() != null);

        // The checkout page's Pay button, then its link back to the app with the processor's response.
        String page = ((ShadowWebView) shadowOf(web)).getLastLoadData().data;
        // Acts out the page's Pay button: it posts the page's ResPayLogId with Result=Y to the
        // form's action URL. The reply holds the link back to the app.
        String paid = post(match("action=\"([^\"]+)\"", page), "ResPayLogId=" + match("name=\"ResPayLogId\" value=\"([^\"]+)\"", page) + "&Result=Y");
        ((ShadowWebView) shadowOf(web)).getWebViewClient().shouldOverrideUrlLoading(web, match("href=\"([^\"]+)\"", paid).replace("&amp;", "&"));
        // the request is logged before the stand-in stores the payment
        SignedIn.waitFor(() -> api.received.contains("UpdateWalletPayReceipt") && data().getAsJsonArray("pending").size() > 0);
        // Uses the last pending entry, the one this payment added.
        JsonObject payment = data().getAsJsonArray("pending").get(data().getAsJsonArray("pending").size() - 1).getAsJsonObject();
        // The confirmation dialog must show the receipt id the server stored.
        dialogWith(pay.getString(R.string.payment_pay_confirmation_num, payment.get("ReceiptId").getAsString()));
        assertEquals(1250.00, payment.get("Amount").getAsDouble(), 0.001);
        // The checkout WebView is hidden once the return link has been handled.
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void aDepositedCheckOpensFromTheDepositSummary() {
        // The property offers check scanning: its menu has the Check Scan section and the profile the flag.
        Activity activity = openCheckScan(R.string.acc_id_menu_checkscan_deposit_summary);
        // The RecyclerView creates rows only after it is measured and laid out, so each poll
        // forces a 1080×4000 layout before looking for a row.
        SignedIn.waitFor(() -> {
            View list = activity.findViewById(R.id.recycler_fragment_checkscan_deposit_summary);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            return activity.findViewById(R.id.list_item_checkscan_deposit_summary_row_container) != null;
        });
        // 1042 is the check the server's data already holds.
        assertTrue(texts(activity.findViewById(R.id.recycler_fragment_checkscan_deposit_summary)).contains("1042"));
        activity.findViewById(R.id.list_item_checkscan_deposit_summary_row_container).performClick();
        SignedIn.waitFor(() -> activity.findViewById(R.id.lbl_fragment_checkscan_detail_review) != null
                && ((TextView) activity.findViewById(R.id.lbl_fragment_checkscan_detail_review)).getText().length() > 0);
        String detail = ((TextView) activity.findViewById(R.id.lbl_fragment_checkscan_detail_review)).getText().toString();
        // The detail must show that check's number, reference and formatted amount.
        assertTrue(detail, detail.contains("1042") && detail.contains("C-55021") && detail.contains("$1,200.00"));
    }

    @Test
    public void aFixedAutopayOfTheMonthlyChargesIsSaved() {
        Activity activity = openAutopay();
        // A fixed autopay has no delete service.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_fragment_payment_autopay_delete).getVisibility());
        // Pay-on day 5 with a blank percentage, because a fixed autopay doesn't use one.
        fill(activity, "5", "");
        activity.findViewById(R.id.btn_fragment_payment_autopay_fixed).performClick();
        dialogWith(activity.getString(R.string.payment_autopay_saved));
        // Waits again for the second line of the same dialog, which can appear after the saved
        // message.
        assertTrue(dialogWith("A confirmation email has been sent.").contains("A confirmation email has been sent."));
        assertEquals("Fixed", data().getAsJsonObject("autopay").get("Type").getAsString());
        // The fixed amount is the figure the server stored, not something typed in.
        assertEquals(1245.00, data().getAsJsonObject("autopay").get("Amount").getAsDouble(), 0.001);
        assertEquals(5, data().getAsJsonObject("autopay").get("PayOnDay").getAsInt());
    }

    @Test
    public void aPayWhatIOweAutopayShowsItsTermsThenIsSavedAndDeleted() {
        Activity activity = openAutopay();
        // Pay-on day 3 at 50 percent, which the terms below repeat as "50%" and "50".
        fill(activity, "3", "50");
        activity.findViewById(R.id.btn_fragment_payment_autopay_pwio).performClick();
        TextView terms = activity.findViewById(R.id.lbl_fragment_payment_autopay_terms);
        SignedIn.waitFor(() -> terms.getText().length() > 0);
        // The server's English lead-ins are swapped for the app's own sentences.
        String text = terms.getText().toString();
        assertTrue(text, text.contains(activity.getString(R.string.payment_autopay_first_payment)));
        assertFalse(text, text.contains("Your First Payment will be on"));
        assertTrue(text, text.contains(activity.getString(R.string.payment_autopay_pwio_max_warning, "50%")));
        assertTrue(text, text.contains(activity.getString(R.string.payment_autopay_pwio_split, "50")));
        // The review lists the coming months' charges.
        SignedIn.waitFor(() -> texts(activity.getWindow().getDecorView()).matches("(?s).*\\d+/1/\\d{4} Rent: .*"));
        // Showing the terms saves nothing; the autopay is stored only after Save is pressed.
        assertFalse(data().has("autopay"));

        activity.findViewById(R.id.btn_fragment_payment_autopay_save).performClick();
        dialogWith(activity.getString(R.string.payment_autopay_saved));
        assertEquals("PWIO", data().getAsJsonObject("autopay").get("Type").getAsString());
        // The saved dialog is dismissed before the screens are closed and reopened.
        ShadowDialog.getLatestDialog().dismiss();

        // After a new sign-in (home's profile says nothing of the autopay), the screen shows the server's autopay.
        screen.close();
        home.close();
        home = SignedIn.home(server, ANA, "Sunrise#2024");
        home.get().findViewById(R.id.btn_fragment_home_autopay).performClick();
        screen = Robolectric.buildActivity(BlankActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        Activity reopened = screen.get();
        // The reopened screen shows the stored autopay's amount next to the AutoPay label.
        SignedIn.waitFor(() -> texts(reopened.getWindow().getDecorView()).contains(reopened.getString(R.string.menu_payments_auto_pay) + ": $622.50"));

        // Delete is offered here because a saved autopay of this type exists.
        reopened.findViewById(R.id.btn_fragment_payment_autopay_delete).performClick();
        dialogWith(reopened.getString(R.string.payment_autopay_deleted));
        assertFalse(data().has("autopay"));
    }

    @Test
    public void aVariableAutopayIsShownAndDeletedWithTheVariableDelete() {
        // The profile flags and a Variable autopay already on the server are set up before the
        // screen opens, so it loads them.
        JsonObject profile = api.resident(ANA).getAsJsonArray("profiles").get(0).getAsJsonObject();
        profile.addProperty("IsUsingPaymentManager", true);
        profile.addProperty("MonthlyAutoPays", 300.00);
        data().add("autopay", JsonParser.parseString("{\"Type\": \"Variable\", \"SetupId\": 60001}"));
        Activity activity = openAutopay();
        SignedIn.waitFor(() -> texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.menu_payments_auto_pay) + ": $300.00"));
        activity.findViewById(R.id.btn_fragment_payment_autopay_delete).performClick();
        dialogWith(activity.getString(R.string.payment_autopay_deleted));
        // The variable autopay must be removed through its own delete request, which received
        // records by name.
        assertTrue(api.received.contains("DeleteNewStyleAutoPayVariable"));
        assertFalse(data().has("autopay"));
        // After deletion, no AutoPay amount label is left on screen.
        assertFalse(texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.menu_payments_auto_pay) + ": "));
    }

    @Test
    public void aMissingPercentageIsRefusedWithTheAppsOwnMessage() {
        Activity activity = openAutopay();
        // A blank percentage with the pay-what-I-owe option must be refused before any save.
        fill(activity, "3", "");
        activity.findViewById(R.id.btn_fragment_payment_autopay_pwio).performClick();
        dialogWith(activity.getString(R.string.payment_autopay_pwio_percent_required));
        assertFalse(data().has("autopay"));
    }

    @Test
    public void aPayOnDayOutside1To31IsRefused() {
        Activity activity = openAutopay();
        // Day 40 is outside 1 to 31. The same bad day is tried first with the variable option and
        // then with the fixed one.
        fill(activity, "40", "100");
        activity.findViewById(R.id.btn_fragment_payment_autopay_variable).performClick();
        dialogWith(activity.getString(R.string.payment_autopay_variable_pay_day_invalid_1));
        activity.findViewById(R.id.btn_fragment_payment_autopay_fixed).performClick();
        // The fixed path is checked against this exact English text, while the variable path is
        // checked against a string resource.
        dialogWith("Please enter pay on in the range 1-31.");
        // Neither refused attempt stored an autopay.
        assertFalse(data().has("autopay"));
    }
}
