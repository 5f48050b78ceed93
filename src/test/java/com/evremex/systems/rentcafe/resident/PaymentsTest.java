/*
 * Robolectric tests of the payment flows reached from the home screen, run against a locally
 * started test server whose JSON store is edited to set up each case and read afterwards to check
 * the outcome. One-time payments take three steps: openPayment starts the payment activity from
 * the home Pay button, chooseAmount picks the balance or a custom amount, chooseAccount picks an
 * account tile and continues, and confirm submits. Account tests open drawer screens and add
 * accounts either through a form or through a processor web page. On that page
 * enterOnProcessorPage plays the browser, posting the page's form over HTTP and handing the
 * response message to the WebView client. Results are checked through dialog and list text
 * gathered by texts, the server's stored balance, cards and pending payments, and the names of the
 * requests the server received.
 */
package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evremex.systems.rentcafe.resident.SignedIn.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.controls.IconTileView;
import com.evremex.systems.rentcafe.resident.controls.RadioBalanceView;
import com.evremex.systems.rentcafe.resident.views.PaymentMakeOneTimeActivity;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.HomeApi;
import standin.PaymentsApi;
import standin.ResidentApi;
import standin.StandInServer;

/** Payments from the home screen against the stand-in server: one-time payment, accounts, balance, activity. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    private static final String ANA = "ana.lee@example.com";
    private static final String ANA_PASSWORD = "Sunrise#2024";

    /**
     * Started anew in start for each test, so seeded changes and recorded payments never carry
     * over.
     */
    private StandInServer server;
    private ResidentApi api;
    private ActivityController<HomeActivity> home;
    /**
     * Activities built by hand or opened from the drawer; stop closes them before home.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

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
        for (ActivityController<?> controller : opened) controller.close();
        if (home != null) home.close();
        server.close();
    }

    /**
     * The resident's first profile on the server; version, flag and limit properties added here
     * before sign-in change which path the app takes.
     */
    private JsonObject profile() {
        return api.resident(ANA).getAsJsonArray("profiles").get(0).getAsJsonObject();
    }

    /**
     * Stored bank account by AccountId compared as a string, or null when absent, which the delete
     * test uses to see that account 301 is gone.
     */
    private JsonObject bank(String id) {
        for (com.google.gson.JsonElement bank : PaymentsApi.of(server).store.getAsJsonObject("profiles").getAsJsonObject("5001-101").getAsJsonArray("bankAccounts"))
            if (bank.getAsJsonObject().get("AccountId").getAsString().equals(id)) return bank.getAsJsonObject();
        return null;
    }

    /**
     * The balance as the server holds it; successful payments lower it, and refused ones leave it
     * at 1250.00, the figure several tests compare against.
     */
    private double balance() {
        return profile().get("AccountBalance").getAsDouble();
    }

    /**
     * The stored cards; the add-card tests expect 3 after a refusal and 4 after a successful add.
     */
    private JsonArray cards() {
        return PaymentsApi.of(server).store.getAsJsonObject("profiles").getAsJsonObject("5001-101").getAsJsonArray("cards");
    }

    /**
     * Payments the server has recorded; it is empty until one succeeds, so tests wait for a size
     * above zero before reading element 0.
     */
    private JsonArray pending() {
        return PaymentsApi.of(server).store.getAsJsonObject("profiles").getAsJsonObject("5001-101").getAsJsonArray("pending");
    }

    //region Driving the screens
    /** The name card's Pay button, and the one-time payment activity it starts, loaded. */
    private PaymentMakeOneTimeActivity openPayment() {
        home = SignedIn.home(server, ANA, ANA_PASSWORD);
        home.get().findViewById(R.id.btn_fragment_home_payment).performClick();
        // Under Robolectric the click only records the intent, so the activity is built from it by
        // hand and added to opened for stop to close.
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(PaymentMakeOneTimeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PaymentMakeOneTimeActivity> controller = Robolectric.buildActivity(PaymentMakeOneTimeActivity.class, intent).setup();
        opened.add(controller);
        PaymentMakeOneTimeActivity pay = controller.get();
        // The select-account button appearing marks step one as loaded.
        SignedIn.waitFor(() -> pay.findViewById(R.id.btn_fragment_payment_make_one_time_select_payment_account) != null);
        return pay;
    }

    /** Step one: the whole balance (amount null) or a custom amount. */
    private static void chooseAmount(PaymentMakeOneTimeActivity pay, String amount) {
        // A null amount picks the current-balance option; otherwise the custom option is clicked
        // first so its field is active, and then the amount text is set.
        if (amount == null) {
            pay.findViewById(R.id.rbv_CurrentBalance).performClick();
        } else {
            RadioBalanceView custom = pay.findViewById(R.id.rbv_CustomBalance);
            custom.performClick();
            custom.getEditText().setText(amount);
        }
        // Moving on to step two is where the amount is checked, so an amount over the balance
        // leaves the activity on step one with an error shown.
        pay.findViewById(R.id.btn_fragment_payment_make_one_time_select_payment_account).performClick();
        SignedIn.idle();
    }

    /** Step two: the account whose tile ends with these digits; then step three is shown. */
    private static void chooseAccount(PaymentMakeOneTimeActivity pay, String numberEnd) {
        // Tiles are matched by the end of their sub-header, for example "1111" for the account
        // whose number ends in those digits.
        SignedIn.waitFor(() -> tile(pay, numberEnd) != null);
        tile(pay, numberEnd).performClick();
        SignedIn.idle();
        // Continue leads to step three, marked by the confirm button appearing.
        pay.findViewById(R.id.btn_fragment_payment_accounts_continue).performClick();
        SignedIn.waitFor(() -> pay.findViewById(R.id.btn_fragment_payment_make_one_time_confirm_payment) != null);
    }

    private static void confirm(PaymentMakeOneTimeActivity pay) {
        pay.findViewById(R.id.btn_fragment_payment_make_one_time_confirm_payment).performClick();
        SignedIn.idle();
    }

    /**
     * Scans only the direct children of the accounts grid; returns null when the grid is missing
     * or no tile's sub-header ends with numberEnd, so it works as a wait condition.
     */
    private static IconTileView tile(Activity activity, String numberEnd) {
        ViewGroup grid = activity.findViewById(R.id.grid_fragment_payment_accounts);
        if (grid == null) return null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof IconTileView && ((IconTileView) child).getSubHeader().getText().toString().endsWith(numberEnd))
                return (IconTileView) child;
        }
        return null;
    }

    /**
     * Package-private so PaymentSettingsTest can use it; the header must match exactly and
     * case-sensitively, so callers upper-case resource titles themselves.
     */
    static IconTileView tileNamed(Activity activity, String header) {
        ViewGroup grid = activity.findViewById(R.id.grid_fragment_payment_accounts);
        if (grid == null) return null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof IconTileView && ((IconTileView) child).getHeader().getText().toString().equals(header))
                return (IconTileView) child;
        }
        return null;
    }

    /** The texts of the dialog shown last, once one shows that text. */
    private static String dialogWith(String part) {
        // Polls until the latest dialog is showing and its text contains part, then returns all of
        // that dialog's text for further asserts.
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(part));
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Joins the text of every visible TextView under root, each followed by a newline, in
     * depth-first order; buttons are TextViews, so their labels are included.
     */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    /**
     * A ViewGroup's own visibility is not checked, so a visible TextView inside a hidden group is
     * still collected.
     */
    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Clicks the drawer's item with that content description and opens the screen it starts. */
    private Activity openFromDrawer(int contentDescription) {
        return SignedIn.openFromDrawer(home.get(), contentDescription, opened);
    }

    /** The rows' texts of a list screen once they hold that text. */
    private static String listWith(Activity screen, String part) {
        // A list's rows are created by layout, so each poll measures and lays the list out at a
        // fixed 1080 by 4000 pixels before reading its text.
        SignedIn.waitFor(() -> {
            View list = screen.findViewById(R.id.recycler_fragment_payment_recent_activity_content);
            if (list == null) return false;
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            return texts(list).contains(part);
        });
        return texts(screen.findViewById(R.id.recycler_fragment_payment_recent_activity_content));
    }

    /** The browser's part on a processor page: posts the page's form with these fields. */
    private static String post(String url, String fields) throws Exception {
        // Acts as the browser's form submit: fields go out as a URL-encoded body exactly as given,
        // so callers must encode them, for example '+' for a space.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(fields.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The add tile's drop-down, that option: the screen it opens. */
    private static void addAccount(Activity screen, int option) {
        // Waits for the add tile, opens its chooser and clicks every option whose text equals the
        // string resource; when nothing matches, nothing is clicked.
        SignedIn.waitFor(() -> tileNamed(screen, screen.getString(R.string.payment_account_add).toUpperCase()) != null);
        tileNamed(screen, screen.getString(R.string.payment_account_add).toUpperCase()).performClick();
        android.widget.ListView options = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            if (screen.getString(option).equals(options.getAdapter().getItem(i)))
                options.performItemClick(null, i, i);
        SignedIn.idle();
    }

    /** An account entered on the processor's page (these fields posted), whose postback the app reads. */
    private static void enterOnProcessorPage(Activity screen, int option, String fields) throws Exception {
        addAccount(screen, option);
        // Waits until the screen holds a WebView that has loaded HTML through loadDataWithBaseURL,
        // which is the processor page.
        SignedIn.waitFor(() -> find(screen.getWindow().getDecorView(), WebView.class) != null
                && ((ShadowWebView) shadowOf(find(screen.getWindow().getDecorView(), WebView.class))).getLastLoadDataWithBaseURL() != null);
        WebView web = find(screen.getWindow().getDecorView(), WebView.class);
        ShadowWebView shadow = shadowOf(web);
        String page = shadow.getLastLoadDataWithBaseURL().data;
        // The form's action URL and its PaymentType hidden value are scraped with regexes, and
        // match fails the test if either is missing.
        String action = match("action=\"([^\"]+)\"", page);
        String postback = post(action, "PaymentType=" + match("name=\"PaymentType\" value=\"([^\"]+)\"", page) + "&" + fields);
        // The postback page carries the app's response in a hidden field; HTML-escaped ampersands
        // are turned back before the response is passed on.
        String response = match("id=\"MobileResidentCashManagementResponseMessage\" value=\"([^\"]+)\"", postback).replace("&amp;", "&");
        // Finishing the page makes the app evaluate JavaScript; its callback is then fed the
        // response as a quoted string, the form evaluateJavascript uses to return string values.
        shadow.getWebViewClient().onPageFinished(web, action);
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + response + "\"");
    }

    /**
     * FormEditText wraps an EditText, and the text is set on that inner field.
     */
    private static void type(Activity screen, int field, String text) {
        ((com.evremex.systems.rentcafe.resident.controls.FormEditText) screen.findViewById(field)).getEditText().setText(text);
    }

    /**
     * Returns group 1 of the first match; when there is none it fails the test with the regex as
     * the message.
     */
    private static String match(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(regex, matcher.find());
        return matcher.group(1);
    }
    //endregion

    //region Jobs
    @Test
    public void oneTimePaymentOfTheBalanceByCardLowersTheBalance() {
        PaymentMakeOneTimeActivity pay = openPayment();
        chooseAmount(pay, null);
        chooseAccount(pay, "1111");
        confirm(pay);
        // Waits for the server to record the payment before checking anything else.
        SignedIn.waitFor(() -> pending().size() > 0);
        // Without a qualifying Voyager version no wallet checkout is opened.
        assertFalse(api.received.contains("InitWalletPay"));
        // The receipt id stored with the payment is the confirmation number the dialog must show.
        String receipt = pending().get(0).getAsJsonObject().get("ReceiptId").getAsString();
        assertTrue(dialogWith(receipt).contains("Confirmation number: " + receipt));
        // Paying the whole 1250.00 balance leaves zero, and the recorded payment carries that full
        // amount.
        assertEquals(0, balance(), 0.001);
        assertEquals(1250.00, pending().get(0).getAsJsonObject().get("Amount").getAsDouble(), 0.001);
    }

    @Test
    public void balanceShowsTheUnpaidCharges() {
        home = SignedIn.home(server, ANA, ANA_PASSWORD);
        Activity screen = openFromDrawer(R.string.acc_id_menu_payment_balance);
        // Waits for the Water row, then checks that the Rent row and the amounts 1,200.00 and
        // 50.00 are shown.
        String rows = listWith(screen, "Water");
        assertTrue(rows, rows.contains("Rent") && rows.contains("1,200.00") && rows.contains("50.00"));
    }

    @Test
    public void recentActivityShowsTheLedgerAndPendingPayments() {
        // A connect version of 8.4 or later reads ledger and pending payments in one request.
        pending().add(com.google.gson.JsonParser.parseString("{\"PaymentDate\":\"12/5/2026\",\"Notes\":\"Payment by card Visa\",\"Amount\":100.0}"));
        home = SignedIn.home(server, ANA, ANA_PASSWORD);
        Activity screen = openFromDrawer(R.string.acc_id_menu_payment_recent);
        String rows = listWith(screen, "Payment by card Visa");
        assertTrue(rows, rows.contains("Payment - thank you"));
        assertTrue(api.received.contains("GetRecentPendingActivity"));
        assertFalse(api.received.contains("GetPendingActivity"));
    }

    @Test
    public void aCardEnteredOnTheProcessorsPageIsAddedToTheAccounts() throws Exception {
        home = SignedIn.home(server, ANA, ANA_PASSWORD);
        Activity screen = openFromDrawer(R.string.acc_id_menu_payment_accounts);
        // A valid card number posted on the processor page adds a fourth card, found by its last
        // four digits.
        enterOnProcessorPage(screen, R.string.payment_account_cc, "CardNumber=4242424242424242&AccountHolderName=Ana+Lee");
        SignedIn.waitFor(() -> tile(screen, "4242") != null);
        assertEquals(4, cards().size());
    }

    @Test
    public void aBankAccountEnteredInTheFormIsAddedToTheAccounts() {
        home = SignedIn.home(server, ANA, ANA_PASSWORD);
        Activity screen = openFromDrawer(R.string.acc_id_menu_payment_accounts);
        // The bank option opens a form; when saved with the savings choice, the new account is
        // third in the stored list with AccountType Saving.
        addAccount(screen, R.string.payment_account_ach);
        SignedIn.waitFor(() -> screen.findViewById(R.id.btn_fragment_payment_account_bank_save) != null);
        type(screen, R.id.txt_fragment_payment_account_bank_holder, "Ana Lee");
        type(screen, R.id.txt_fragment_payment_account_bank_routing, "011000015");
        type(screen, R.id.txt_fragment_payment_account_bank_number, "44005566");
        screen.findViewById(R.id.rb_fragment_payment_account_bank_saving).performClick();
        screen.findViewById(R.id.btn_fragment_payment_account_bank_save).performClick();
        SignedIn.waitFor(() -> tile(screen, "5566") != null);
        JsonArray banks = PaymentsApi.of(server).store.getAsJsonObject("profiles").getAsJsonObject("5001-101").getAsJsonArray("bankAccounts");
        assertEquals("Saving", banks.get(2).getAsJsonObject().get("AccountType").getAsString());
    }

    @Test
    public void anInternationalResidentAddsABankAccountOnTheProcessorsPage() throws Exception {
        profile().addProperty("IsInternational", true);
        home = SignedIn.home(server, ANA, ANA_PASSWORD);
        Activity screen = openFromDrawer(R.string.acc_id_menu_payment_accounts);
        // An international resident's bank account is added through the processor page, and the
        // app then sends PostPaymentProcessorResponseAch and shows the verify dialog.
        enterOnProcessorPage(screen, R.string.payment_account_ach, "AccountNumber=77001234&AccountHolderName=Ana+Lee");
        dialogWith(screen.getString(R.string.payment_account_ach_added_available_verify));
        // The first Button found in that dialog closes it before the tile is awaited.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.Button.class).performClick();
        SignedIn.waitFor(() -> tile(screen, "1234") != null);
        assertTrue(api.received.contains("PostPaymentProcessorResponseAch"));
    }

    @Test
    public void aStoredBankAccountIsMadeTheDefault() {
        home = SignedIn.home(server, ANA, ANA_PASSWORD);
        Activity screen = openFromDrawer(R.string.acc_id_menu_payment_accounts);
        // The account ending 4321 is stored as 302, and the one ending 6789 as 301, which is the
        // default at the start.
        SignedIn.waitFor(() -> tile(screen, "4321") != null);
        tile(screen, "4321").performClick();
        SignedIn.waitFor(() -> screen.findViewById(R.id.btn_fragment_payment_account_bank_default) != null);
        screen.findViewById(R.id.btn_fragment_payment_account_bank_default).performClick();
        dialogWith(screen.getString(R.string.payment_account_ach_default_success));
        assertTrue(bank("302").get("IsDefault").getAsBoolean());
        assertFalse(bank("301").get("IsDefault").getAsBoolean());
    }
    //endregion

    //region Rules
    @Test
    public void deletingTheDefaultBankAccountMakesTheNextOneTheDefault() {
        home = SignedIn.home(server, ANA, ANA_PASSWORD);
        Activity screen = openFromDrawer(R.string.acc_id_menu_payment_accounts);
        SignedIn.waitFor(() -> tile(screen, "6789") != null);
        tile(screen, "6789").performClick();
        SignedIn.waitFor(() -> screen.findViewById(R.id.btn_fragment_payment_account_bank_delete) != null);
        // The default account's detail screen has no make-default button, only delete.
        assertNull(screen.findViewById(R.id.btn_fragment_payment_account_bank_default));
        screen.findViewById(R.id.btn_fragment_payment_account_bank_delete).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // After deletion the grid reloads without 6789, and the server has promoted account 302 to
        // default.
        SignedIn.waitFor(() -> tile(screen, "4321") != null && tile(screen, "6789") == null);
        assertNull(bank("301"));
        assertTrue(bank("302").get("IsDefault").getAsBoolean());
    }

    @Test
    public void theAccountChosenLastIsPreselectedNextTime() {
        PaymentMakeOneTimeActivity pay = openPayment();
        chooseAmount(pay, null);
        // Choosing card 1111, stored as 401, is enough for a second payment started from home to
        // preselect it.
        chooseAccount(pay, "1111");
        home.get().findViewById(R.id.btn_fragment_home_payment).performClick();
        PaymentMakeOneTimeActivity again = Robolectric.buildActivity(PaymentMakeOneTimeActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        SignedIn.waitFor(() -> again.findViewById(R.id.btn_fragment_payment_make_one_time_select_payment_account) != null);
        assertEquals("401", again.getPaymentDetail().getPaymentAccountId());
    }

    @Test
    public void olderConnectVersionsMergeRecentAndPendingActivity() {
        // A connect version of 8.0 makes the app fetch recent and pending activity in two requests
        // and merge the rows.
        profile().addProperty("VoyagerConnectVersion", 8.0);
        pending().add(com.google.gson.JsonParser.parseString("{\"PaymentDate\":\"12/5/2026\",\"Notes\":\"Payment by card Visa\",\"Amount\":100.0}"));
        home = SignedIn.home(server, ANA, ANA_PASSWORD);
        Activity screen = openFromDrawer(R.string.acc_id_menu_payment_recent);
        String rows = listWith(screen, "Payment by card Visa");
        assertTrue(rows, rows.contains("Payment - thank you"));
        assertTrue(api.received.contains("GetRecentActivity") && api.received.contains("GetPendingActivity"));
        assertFalse(api.received.contains("GetRecentPendingActivity"));
    }

    @Test
    public void anAmountUnderTheMinimumIsRefusedByTheServer() {
        PaymentMakeOneTimeActivity pay = openPayment();
        // 2.00 passes step one, but the server refuses it with its minimum-amount message, so the
        // balance and pending payments stay as they were.
        chooseAmount(pay, "2.00");
        chooseAccount(pay, "6789");
        confirm(pay);
        dialogWith("The minimum payment amount is $5.00.");
        assertEquals(1250.00, balance(), 0.001);
        assertEquals(0, pending().size());
    }

    @Test
    public void aCardTheServerRefusesIsNotAdded() throws Exception {
        home = SignedIn.home(server, ANA, ANA_PASSWORD);
        Activity screen = openFromDrawer(R.string.acc_id_menu_payment_accounts);
        // The server rejects this card number with its error dialog, and the card list stays at
        // three.
        enterOnProcessorPage(screen, R.string.payment_account_cc, "CardNumber=1234&AccountHolderName=Ana+Lee");
        dialogWith("Please enter a valid card number.");
        assertEquals(3, cards().size());
    }

    @Test
    public void anAmountOverTheBalanceStopsAtStepOne() {
        PaymentMakeOneTimeActivity pay = openPayment();
        // 1300.00 is over the 1250.00 balance, so step one shows the prepay error and no fee
        // lookup is sent.
        chooseAmount(pay, "1300.00");
        assertNotNull(pay.findViewById(R.id.rbv_CustomBalance));
        assertEquals(pay.getString(R.string.payment_pay_invalid_prepay_message),
                ((TextView) pay.findViewById(R.id.lbl_fragment_payment_make_onetime_step_one_error)).getText().toString());
        assertFalse(api.received.contains("GetFeeByChargeId"));
    }

    @Test
    public void aProfileWithoutAMaximumPaymentPaysAnAmountUnderTheBalance() {
        // With MaxPaymentAmount 0 and maxPrepayment 100 on the property, a custom 100.00 still
        // goes through as a payment of that amount.
        profile().addProperty("MaxPaymentAmount", 0);
        PaymentsApi.of(server).store.getAsJsonObject("properties").getAsJsonObject("101").addProperty("maxPrepayment", 100);
        PaymentMakeOneTimeActivity pay = openPayment();
        chooseAmount(pay, "100.00");
        chooseAccount(pay, "1111");
        confirm(pay);
        SignedIn.waitFor(() -> pending().size() > 0);
        assertEquals(100.00, pending().get(0).getAsJsonObject().get("Amount").getAsDouble(), 0.001);
    }

    @Test
    public void theFeeFollowsTheAccountType() {
        // Fees follow the tile: 0 for 6789, 2.95 for 1111 and 4.95 for 4444; pressing back between
        // choices returns to the tile list so chooseAccount can pick again.
        PaymentMakeOneTimeActivity pay = openPayment();
        chooseAmount(pay, "100.00");
        chooseAccount(pay, "6789");
        assertEquals(0, pay.getPaymentDetail().getExtraFeeAmount(), 0.001);
        pay.onBackPressed();
        SignedIn.idle();
        chooseAccount(pay, "1111");
        assertEquals(2.95, pay.getPaymentDetail().getExtraFeeAmount(), 0.001);
        pay.onBackPressed();
        SignedIn.idle();
        chooseAccount(pay, "4444");
        assertEquals(4.95, pay.getPaymentDetail().getExtraFeeAmount(), 0.001);
    }

    @Test
    public void walletPayOpensAMasterpassCheckoutOnlyForAQualifyingProfile() {
        // The VoyagerVersion property set to 70 makes the profile qualify, so picking the balance
        // also fetches GetWalletPayConfig.
        profile().addProperty("VoyagerVersion", "70");
        PaymentMakeOneTimeActivity qualifying = openPayment();
        chooseAmount(qualifying, null);
        SignedIn.waitFor(() -> api.received.contains("GetWalletPayConfig") && qualifying.getPaymentDetail().getExtraFeeAmount() > 0);
        // The checkout brings a fee of 36.88, and the checkout the server opened holds the 1250.00
        // balance as its amount.
        assertEquals(36.88, qualifying.getPaymentDetail().getExtraFeeAmount(), 0.001);
        JsonObject checkout = PaymentsApi.of(server).openedPayments().values().iterator().next();
        assertEquals(1250.00, checkout.get("Amount").getAsDouble(), 0.001);
    }

    @Test
    public void aFailedWalletStepCancelsTheCheckout() {
        profile().addProperty("VoyagerVersion", "70");
        // With walletCheckoutSeconds at 0 the checkout step fails, so the app sends
        // CancelWalletPay; the checkout ends as done, no fee is added and the balance is
        // unchanged.
        PaymentsApi.of(server).store.getAsJsonObject("properties").getAsJsonObject("101").addProperty("walletCheckoutSeconds", 0);
        PaymentMakeOneTimeActivity pay = openPayment();
        chooseAmount(pay, null);
        SignedIn.waitFor(() -> api.received.contains("CancelWalletPay"));
        assertEquals("done", PaymentsApi.of(server).openedPayments().values().iterator().next().get("Status").getAsString());
        assertEquals(0, pay.getPaymentDetail().getExtraFeeAmount(), 0.001);
        assertEquals(1250.00, balance(), 0.001);
    }

    @Test
    public void aThirdPartyPaymentIsRecordedFromTheProcessorsStatusUrl() throws Exception {
        JsonObject accountInfo = HomeApi.of(api).store.getAsJsonObject("properties").getAsJsonObject("101").getAsJsonObject("accountInfo");
        // These account-info flags on property 101 make the third-party tile appear among the
        // accounts.
        accountInfo.addProperty("AllowThirdPartyPayment", true);
        accountInfo.addProperty("AllowWorldPayPayment", true);
        PaymentMakeOneTimeActivity pay = openPayment();
        chooseAmount(pay, "200.00");
        SignedIn.waitFor(() -> tileNamed(pay, "WorldPay") != null);
        tileNamed(pay, "WorldPay").performClick();
        SignedIn.idle();
        pay.findViewById(R.id.btn_fragment_payment_accounts_continue).performClick();
        SignedIn.waitFor(() -> pay.findViewById(R.id.btn_fragment_payment_make_one_time_confirm_payment) != null);
        confirm(pay);
        WebView web = pay.findViewById(R.id.web_activity_payment_make_one_time_payment);
        // The processor page arrives through loadData as Base64, and nothing has been paid at this
        // point.
        SignedIn.waitFor(() -> web.getVisibility() == View.VISIBLE && ((ShadowWebView) shadowOf(web)).getLastLoadData() != null);
        assertEquals(1250.00, balance(), 0.001);

        // The processor's Pay button, then its link to the status URL, which the app intercepts.
        String page = new String(Base64.decode(((ShadowWebView) shadowOf(web)).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        // Posting the form with transStatus Y returns a page that links to the status URL.
        String paid = post(match("action=\"([^\"]+)\"", page), "logId=" + match("name=\"logId\" value=\"([^\"]+)\"", page) + "&transStatus=Y");
        String statusUrl = match("href=\"([^\"]+)\"", paid).replace("&amp;", "&");
        ((ShadowWebView) shadowOf(web)).getWebViewClient().shouldOverrideUrlLoading(web, statusUrl);
        // The 200.00 payment is recorded once the app handles the status URL, lowering 1250.00 to
        // 1050.00.
        SignedIn.waitFor(() -> balance() < 1250);
        assertEquals(1050.00, balance(), 0.001);
        assertTrue(api.received.contains("SetThirdPartyPaymentResponse"));
    }

    @Test
    public void aPaymentOfAPickedChargePaysThatChargeAndLeavesTheOthersDue() {
        // chargeSelectInApp lets the resident pick charges; row 1 of the chooser is picked, so
        // only the second stored charge is paid, with 50.00.
        PaymentsApi.of(server).store.getAsJsonObject("properties").getAsJsonObject("101").addProperty("chargeSelectInApp", true);
        PaymentMakeOneTimeActivity pay = openPayment();
        pay.findViewById(R.id.rbv_charge_select).performClick();
        SignedIn.idle();
        android.widget.ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The chooser is dismissed by hand after the pick, before moving to step two.
        ShadowDialog.getLatestDialog().dismiss();
        pay.findViewById(R.id.btn_fragment_payment_make_one_time_select_payment_account).performClick();
        SignedIn.idle();
        chooseAccount(pay, "6789");
        confirm(pay);
        SignedIn.waitFor(() -> pending().size() > 0);
        JsonArray charges = PaymentsApi.of(server).store.getAsJsonObject("profiles").getAsJsonObject("5001-101").getAsJsonArray("charges");
        assertEquals(0, charges.get(0).getAsJsonObject().get("Paid").getAsDouble(), 0.001);
        assertEquals(50.00, charges.get(1).getAsJsonObject().get("Paid").getAsDouble(), 0.001);
    }

    @Test
    public void aDeclinedCardMakesNoPayment() {
        PaymentMakeOneTimeActivity pay = openPayment();
        chooseAmount(pay, null);
        // The account ending 0002 is a card the server declines, so the declined dialog appears
        // and no payment is recorded.
        chooseAccount(pay, "0002");
        confirm(pay);
        dialogWith("Your card was declined.");
        assertEquals(1250.00, balance(), 0.001);
        assertEquals(0, pending().size());
    }

    @Test
    public void aCardWithA3DSProfileGoesThroughTheChallengePage() throws Exception {
        PaymentMakeOneTimeActivity pay = openPayment();
        chooseAmount(pay, "100.00");
        // Card 4444 goes to a challenge page first, so no MakeOneTimePayment request is sent yet.
        chooseAccount(pay, "4444");
        confirm(pay);
        WebView web = pay.findViewById(R.id.web_activity_payment_make_one_time_payment);
        SignedIn.waitFor(() -> web.getVisibility() == View.VISIBLE && ((ShadowWebView) shadowOf(web)).getLastLoadData() != null);
        assertFalse(api.received.contains("MakeOneTimePayment"));
        assertEquals(1250.00, balance(), 0.001);

        // The challenge page's Confirm button posts to the processor, whose postback page holds the response.
        String page = new String(Base64.decode(((ShadowWebView) shadowOf(web)).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        String action = match("action=\"([^\"]+)\"", page);
        String logId = match("name=\"ResPayLogId\" value=\"([^\"]+)\"", page);
        // The log id is URL-encoded here because post sends the fields exactly as given.
        String postback = post(action, "ResPayLogId=" + URLEncoder.encode(logId, "UTF-8") + "&Result=Y");
        String response = match("id=\"MobileResidentCashManagementResponseMessage\" value=\"([^\"]+)\"", postback);
        ShadowWebView shadow = shadowOf(web);
        shadow.getWebViewClient().onPageFinished(web, action);
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + response + "\"");
        SignedIn.waitFor(() -> balance() < 1250);
        // Paying 100.00 lowers 1250.00 to 1150.00, and the 4.95 card fee is stored on the pending
        // payment.
        assertEquals(1150.00, balance(), 0.001);
        assertEquals(4.95, pending().get(0).getAsJsonObject().get("Fee").getAsDouble(), 0.001);
        dialogWith("Confirmation number: " + pending().get(0).getAsJsonObject().get("ReceiptId").getAsString());
    }
    //endregion
}
