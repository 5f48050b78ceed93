/*
 * Robolectric tests that sign a resident in against a locally started test server, open the
 * payment-accounts screen from the drawer and drive its settings dialogs, then check both the
 * shown tiles and the server's stored payment data. Each test first edits the server's JSON store
 * or the resident's profile to turn a feature on, then calls openAccounts. That method waits until
 * the accounts grid exists and the refund bank-account request has reached the server, so later
 * reads see a loaded screen. Helpers find dialogs, buttons and list options by text through
 * Robolectric shadows, and SignedIn.idle flushes queued work after each click. Controllers opened
 * on the way are kept in opened and closed after each test, together with home and the server.
 */
package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.evremex.systems.rentcafe.resident.PaymentsTest.texts;
import static com.evremex.systems.rentcafe.resident.PaymentsTest.tileNamed;
import static com.evremex.systems.rentcafe.resident.SignedIn.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evremex.systems.rentcafe.resident.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.PaymentsApi;
import standin.ResidentApi;
import standin.StandInServer;

/**
 * The payment-account settings on the accounts screen (drawer Payments > Payment accounts) against
 * the stand-in server: refund card, refund bank account, text to pay, cash payment card, an
 * international account's details, verification status and the instant-verification FAQ.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentSettingsTest {
    /**
     * Login of the resident whose profile and payment data the server holds; every sign-in in this
     * class uses it.
     */
    private static final String ANA = "ana.lee@example.com";
    private static final String ANA_PASSWORD = "Sunrise#2024";

    /**
     * Started anew for each test in start, so edits to its store never carry over to the next
     * test.
     */
    private StandInServer server;
    /**
     * Client view of the server; its received list records the request names the app has sent,
     * which tests check to see whether a call was made.
     */
    private ResidentApi api;
    /**
     * Stays null until openAccounts signs in; stop closes it only when it was set.
     */
    private ActivityController<HomeActivity> home;
    /**
     * Screens opened from the drawer, filled by SignedIn.openFromDrawer; stop closes them before
     * home and then the server.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Lets a task an earlier test class left waiting on the paused clock end (see PaymentsTest).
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

    //region Driving the screens
    private JsonObject profile() {
        // The resident's first profile as the server holds it; properties added here before
        // openAccounts change what the app loads, such as which tiles are visible.
        return api.resident(ANA).getAsJsonArray("profiles").get(0).getAsJsonObject();
    }

    /** Ana's payment data on the server. */
    private JsonObject data() {
        // Edits made here before sign-in seed what the app loads, and reads after a step show what
        // the app saved.
        return PaymentsApi.of(server).store.getAsJsonObject("profiles").getAsJsonObject("5001-101");
    }

    /**
     * Linear search of the stored bank accounts, comparing AccountId as a string; returns null
     * when none matches, so chaining addProperty onto a missing id throws.
     */
    private JsonObject bank(String id) {
        for (JsonElement bank : data().getAsJsonArray("bankAccounts"))
            if (bank.getAsJsonObject().get("AccountId").getAsString().equals(id)) return bank.getAsJsonObject();
        return null;
    }

    /** Signs in and opens the drawer's Payment accounts, loaded. */
    private Activity openAccounts() {
        home = SignedIn.home(server, ANA, ANA_PASSWORD);
        Activity screen = SignedIn.openFromDrawer(home.get(), R.string.acc_id_menu_payment_accounts, opened);
        // Waiting for GetBankAccountForRefund as well as the grid means the refund data has been
        // requested before a test reads tile headers.
        SignedIn.waitFor(() -> screen.findViewById(R.id.grid_fragment_payment_accounts) != null && api.received.contains("GetBankAccountForRefund"));
        SignedIn.idle();
        return screen;
    }

    /** The dialog shown last, once it shows that text. */
    private static Dialog dialogWith(String part) {
        // Polls until the latest dialog is showing and its visible text contains part; while an
        // older dialog is still the latest, the wait simply goes on.
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(part));
        return ShadowDialog.getLatestDialog();
    }

    /** The screen's texts once they hold that text. */
    private static String screenWith(Activity screen, String part) {
        // Returns the full text collected once the wait succeeds, so callers can assert on other
        // parts of the same screen.
        SignedIn.waitFor(() -> texts(screen.getWindow().getDecorView()).contains(part));
        return texts(screen.getWindow().getDecorView());
    }

    /** Clicks the button of that text in the view tree. */
    private static void click(View root, String text) {
        // Fails with the button text as the message when no visible button matches, rather than
        // with a NullPointerException on the click.
        Button button = button(root, text);
        assertNotNull(text, button);
        button.performClick();
        SignedIn.idle();
    }

    /**
     * Depth-first search in child order; the first visible Button whose text equals the given
     * text, ignoring case, is returned, and null means no match anywhere under root.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equalsIgnoreCase(text) && root.getVisibility() == View.VISIBLE)
            return (Button) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Picks an option of the chooser dialog shown last; returns the dialog. */
    private static Dialog pick(int position) {
        // Assumes the latest dialog is the chooser and holds a ListView; position is an adapter
        // index, and the row view built by getView is passed along with it to performItemClick.
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView list = find(chooser.getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        SignedIn.idle();
        return chooser;
    }

    /**
     * Waits until the view exists and is visible, so a tile hidden for a disabled feature is not
     * returned; the result is cast to IconTextView through the generic findViewById.
     */
    private static IconTextView shown(Activity screen, int id) {
        SignedIn.waitFor(() -> screen.findViewById(id) != null && screen.findViewById(id).getVisibility() == View.VISIBLE);
        return screen.findViewById(id);
    }
    //endregion

    //region Jobs
    @Test
    public void aDebitCardIsChosenForRefunds() {
        Activity screen = openAccounts();
        IconTextView refund = shown(screen, R.id.btn_fragment_payment_accounts_refund_account);
        // With no refund card stored, the tile's header asks the resident to select one.
        assertEquals(screen.getString(R.string.payment_account_refund_select_card), refund.getHeader().getText().toString());
        refund.performClick();
        // Option 0 of the card chooser is confirmed with OK; the server then stores its id,
        // checked below as 402.
        click(pick(0).getWindow().getDecorView(), screen.getString(android.R.string.ok));
        click(dialogWith(screen.getString(R.string.payment_account_refund_success)).getWindow().getDecorView(), screen.getString(R.string.done));
        // The header changes to the chosen card's name once the app reloads the refund setting.
        SignedIn.waitFor(() -> refund.getHeader().getText().toString().startsWith("MasterCard"));
        assertEquals("402", data().get("refundCardId").getAsString());
    }

    @Test
    public void theRefundBankAccountIsShownAndDeleted() {
        // Seeds a refund bank account before sign-in so the tile shows its holder and masked
        // number; after deletion the key must be gone from the store.
        data().add("refundBankAccount", JsonParser.parseString("{\"AccountId\": 601, \"AccountHolderName\": \"Ana Lee\", \"AccNumber\": \"XXXX7788\"}"));
        Activity screen = openAccounts();
        IconTextView button = shown(screen, R.id.btn_fragment_payment_accounts_ach_for_refund_account);
        SignedIn.waitFor(() -> button.getHeader().getText().toString().equals("Ana Lee"));
        assertEquals("XXXX7788", button.getSubHeader().getText().toString());
        button.performClick();
        screenWith(screen, "XXXX7788");
        // Delete opens a confirmation AlertDialog, and only its positive button sends the removal.
        click(screen.getWindow().getDecorView(), screen.getString(R.string.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no refund account, the tile's header falls back to the add title, compared in upper
        // case.
        String add = screen.getString(R.string.payment_account_ach_for_refund_button_title).toUpperCase();
        SignedIn.waitFor(() -> screen.findViewById(R.id.btn_fragment_payment_accounts_ach_for_refund_account) != null
                && ((IconTextView) screen.findViewById(R.id.btn_fragment_payment_accounts_ach_for_refund_account)).getHeader().getText().toString().equals(add));
        assertFalse(data().has("refundBankAccount"));
    }

    @Test
    public void textToPaySavesTheAccountAndPin() {
        // The ShowTextToPay flag makes the text-to-pay tile visible, which shown() waits for.
        profile().addProperty("ShowTextToPay", true);
        Activity screen = openAccounts();
        IconTextView tile = shown(screen, R.id.btn_fragment_payment_accounts_text_to_pay);
        tile.performClick();
        // Option 1 of the chooser is the account later stored as AccountId 302; the same dialog
        // holds the PIN field filled next.
        Dialog chooser = pick(1);
        find(chooser.getWindow().getDecorView(), EditText.class).setText("2468");
        click(chooser.getWindow().getDecorView(), screen.getString(android.R.string.ok));
        click(dialogWith(screen.getString(R.string.payment_account_text_to_pay_confirm)).getWindow().getDecorView(), screen.getString(R.string.done));
        // Once saved, the tile shows the PIN as its sub-header and the account holder as its
        // header.
        SignedIn.waitFor(() -> tile.getSubHeader().getText().toString().equals("PIN: 2468"));
        assertEquals("Ana Lee", tile.getHeader().getText().toString());
        assertEquals(302, data().getAsJsonObject("textToPay").get("AccountId").getAsLong());
    }

    @Test
    public void aCashPaymentCardIsRequested() {
        // CanRequestWIPS makes the request tile visible.
        profile().addProperty("CanRequestWIPS", true);
        Activity screen = openAccounts();
        shown(screen, R.id.btn_fragment_payment_accounts_request_wips).performClick();
        click(dialogWith(screen.getString(R.string.payment_account_ach_default_success)).getWindow().getDecorView(), screen.getString(R.string.done));
        String cash = screen.getString(R.string.payment_account_wips_abbr);
        // The new card appears as a tile headed by the abbreviation string, with the number the
        // server stored as its sub-header.
        SignedIn.waitFor(() -> tileNamed(screen, cash) != null);
        assertEquals(data().get("wipsNumber").getAsString(), tileNamed(screen, cash).getSubHeader().getText().toString());
        // With a card, the request is no longer offered.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_fragment_payment_accounts_request_wips).getVisibility());
    }

    @Test
    public void anInternationalBankAccountShowsItsDetails() {
        // An international profile plus transit and institution numbers on account 301 makes that
        // account's detail screen list them, loaded through GetPayAccountInternational.
        profile().addProperty("IsInternational", true);
        bank("301").addProperty("TransitNumber", "00123");
        bank("301").addProperty("InstitutionNumber", "004");
        Activity screen = openAccounts();
        // Bank-account tiles are looked up by their upper-cased holder name.
        SignedIn.waitFor(() -> tileNamed(screen, "ANA LEE") != null);
        tileNamed(screen, "ANA LEE").performClick();
        String details = screenWith(screen, "Transit number: 00123");
        assertTrue(details, details.contains("Institution number: 004"));
        assertTrue(api.received.contains("GetPayAccountInternational"));
    }

    @Test
    public void theVerificationStatusListsTheAccountsUnderVerification() {
        // Adds account 303 with verification in progress; the status list must show it masked to
        // its last four digits and must not list the account ending 6789.
        data().getAsJsonArray("bankAccounts").add(JsonParser.parseString("{\"AccountId\": 303, \"AccountHolderName\": \"Ana Lee\", \"AccountNumber\": \"000555550303\", \"AccountType\": \"Checking\", \"IsDefault\": false, \"VerificationStatus\": \"InProgress\"}"));
        Activity screen = openAccounts();
        String status = screen.getString(R.string.payment_account_ach_verification_status_btn).toUpperCase();
        SignedIn.waitFor(() -> tileNamed(screen, status) != null);
        tileNamed(screen, status).performClick();
        String rows = screenWith(screen, "XXXX0303");
        assertTrue(rows, rows.contains(screen.getString(R.string.payment_account_ach_verify_in_progress_title)));
        assertFalse(rows, rows.contains("XXXX6789"));
    }

    @Test
    public void addingABankAccountWithDualVerificationOffersTheInstantVerificationFaq() {
        // The settings of property 101 turn on dual verification and supply both messages; the
        // manual one appears once the bank option is picked.
        JsonObject settings = PaymentsApi.of(server).store.getAsJsonObject("properties").getAsJsonObject("101");
        settings.addProperty("dualVerification", true);
        settings.addProperty("dualVerificationInstantMessage", "Verify instantly with your bank sign-in.");
        settings.addProperty("dualVerificationManualMessage", "Verify with two small deposits.");
        Activity screen = openAccounts();
        String add = screen.getString(R.string.payment_account_add).toUpperCase();
        SignedIn.waitFor(() -> tileNamed(screen, add) != null);
        tileNamed(screen, add).performClick();
        // Option 0 of the add chooser leads to the screen showing the manual verification message,
        // which holds the FAQ button.
        pick(0);
        screenWith(screen, "Verify with two small deposits.");
        click(screen.getWindow().getDecorView(), screen.getString(R.string.payment_account_ach_verify_dual_faq_title));
        SignedIn.waitFor(() -> screen.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_1_q) != null);
        View answer = screen.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_1_a);
        // Each FAQ answer starts hidden, and clicking its question makes it visible.
        assertEquals(View.GONE, answer.getVisibility());
        screen.findViewById(R.id.lbl_fragment_payment_account_ach_verify_instant_faq_1_q).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
    }
    //endregion

    //region Rules
    @Test
    public void aTextToPayPinUnderFourCharactersIsRefusedBeforeSaving() {
        profile().addProperty("ShowTextToPay", true);
        Activity screen = openAccounts();
        shown(screen, R.id.btn_fragment_payment_accounts_text_to_pay).performClick();
        // A PIN of two characters must bring the invalid-PIN dialog without any
        // SetTextToPaySettings request, so the store gains no textToPay.
        Dialog chooser = pick(0);
        find(chooser.getWindow().getDecorView(), EditText.class).setText("12");
        click(chooser.getWindow().getDecorView(), screen.getString(android.R.string.ok));
        dialogWith(screen.getString(R.string.payment_account_text_to_pay_pin_invalid));
        assertFalse(api.received.contains("SetTextToPaySettings"));
        assertFalse(data().has("textToPay"));
    }

    @Test
    public void removingTheRefundCardClearsIt() {
        // Seeding refundCardId 402 makes the tile start with that card's header.
        data().addProperty("refundCardId", "402");
        Activity screen = openAccounts();
        IconTextView refund = shown(screen, R.id.btn_fragment_payment_accounts_refund_account);
        SignedIn.waitFor(() -> refund.getHeader().getText().toString().startsWith("MasterCard"));
        refund.performClick();
        // The tile's dialog offers Delete; the positive button of its confirmation clears the
        // card, and the success dialog is closed with Done.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(dialogWith(screen.getString(R.string.payment_account_refund_success)).getWindow().getDecorView(), screen.getString(R.string.done));
        SignedIn.waitFor(() -> refund.getHeader().getText().toString().equals(screen.getString(R.string.payment_account_refund_select_card)));
        assertFalse(data().has("refundCardId"));
    }
    //endregion
}
