/*
 * Tests the signed-in home screen under Robolectric against a local server started for each test.
 * Each test first edits the server's seeded JSON through ResidentApi or HomeApi, then builds
 * HomeActivity from SignedIn.homeIntent. It waits for the background loads by polling
 * `api.received`, the request types the server has answered, together with the screen's views. It
 * then checks texts, tiles, drawer items, dialogs and the intents home started. Screens that home
 * launches are not run on their own: a test builds each with its own controller, taps it, and
 * passes its result back with receiveResult.
 */
package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.data.ProfilePhotoTable;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.PushMessagingService;
import com.evremex.systems.rentcafe.resident.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.views.FingerprintActivity;
import com.evremex.systems.rentcafe.resident.views.GuarantorResidentSelectionActivity;
import com.evremex.systems.rentcafe.resident.views.HighTrafficActivity;
import com.evremex.systems.rentcafe.resident.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.views.PaymentMakeOneTimeActivity;
import com.evremex.systems.rentcafe.resident.views.ProfileSelectionActivity;
import com.evremex.systems.rentcafe.resident.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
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
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.HomeApi;
import standin.ResidentApi;
import standin.StandInServer;

/** The home screen after sign-in, its name card, tiles and drawer, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Two seeded accounts. Signing in with the first goes straight to the home load. The second
     * always stops at the profile chooser first, and its profile at index 1 is the property
     * without a menu set.
     */
    private static final String ANA = "ana.lee@example.com";
    private static final String ANA_PASSWORD = "Sunrise#2024";
    private static final String BEN = "ben.ortiz@example.com";
    private static final String BEN_PASSWORD = "Harbor#77";

    /**
     * Set up anew for each test. controller and home are assigned by the test or by signIn, and
     * controller stays null in a test that never builds home, which stopServer allows for.
     */
    private StandInServer server;
    private ResidentApi api;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        // Server data must be edited before HomeActivity is built, since home reads it during its
        // first load; `received` grows with each request type answered.
        api = ResidentApi.of(server);
    }

    @After
    public void stopServer() {
        // Locale.setDefault changes the whole JVM, so the US default is restored for the tests
        // that follow the Spanish-locale one.
        Locale.setDefault(Locale.US);
        // Firebase apps set up during a test are deleted, so a later test that initialises
        // Firebase does not find a default app already present.
        for (FirebaseApp app : FirebaseApp.getApps(RuntimeEnvironment.getApplication()))
            app.delete();
        // Home is destroyed before the server it talks to is closed.
        if (controller != null)
            controller.close();
        server.close();
    }

    //region Jobs
    @Test
    public void homeLoadFillsTheScreenFromTheServer() {
        // Showing property 101's inspection announcement makes home open the announcement pop-up
        // checked at the end. Turning work-order rating off keeps GetMaintenanceForRating out of
        // the requests.
        HomeApi.of(api).store.getAsJsonObject("properties").getAsJsonObject("101").getAsJsonObject("inspection").addProperty("ShowAnnouncement", true);
        api.resident(ANA).getAsJsonArray("profiles").get(0).getAsJsonObject().addProperty("IsUsingWorkOrderRating", false);
        signIn(ANA, ANA_PASSWORD);
        // Balance and balance due are separate server values, so the two labels differ.
        assertEquals("Ana Lee", text(R.id.lbl_fragment_home_name));
        assertEquals("Maple Court, A-101", text(R.id.lbl_fragment_home_subtitle));
        assertEquals("$1,250.00", text(R.id.lbl_fragment_home_balance));
        assertEquals("$1,200.00", text(R.id.lbl_fragment_home_balance_due));
        // The request type doubles as the failure message, so a missing call is named in the
        // report.
        for (String type : new String[]{"GetAccountInfo", "GetPropertyAnnouncements", "GetInspectionFormInfo", "GetCustomPages", "GetResidentContacts", "GetMenuSet"})
            assertTrue(type, api.received.contains(type));
        assertFalse("English devices use the app's own wording", api.received.contains("GetTranslations"));
        assertFalse("the profile does not rate work orders", api.received.contains("GetMaintenanceForRating"));
        // The welcome message, then the pop-up of the inspection form waiting to be filled in.
        assertTrue(dialogText().contains("Welcome home, Ana!"));
        // The pop-up is a BlankActivity that hosts the fragment named in its extra; endsWith
        // ignores any prefix before the simple class name.
        Intent popup = shadowOf(home).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), popup.getComponent().getClassName());
        assertTrue(popup.getStringExtra("bundle_key_start_with_fragment_name").endsWith("PropertyAnnouncementPopupFragment"));
    }

    @Test
    public void moreThanOneProfileAsksWhichOneThenShowsItsBalanceAndTiles() {
        // Built by hand rather than through signIn, because waitForLoad polls for GetMenuSet. That
        // request is not made until a profile is picked, so the poll would never pass.
        controller = Robolectric.buildActivity(HomeActivity.class, SignedIn.homeIntent(server, BEN, BEN_PASSWORD)).setup();
        home = controller.get();
        // The for-result intent is kept and handed back to receiveResult, so home matches the
        // result to its own request.
        Intent selection = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ProfileSelectionActivity.class.getName(), selection.getComponent().getClassName());
        assertFalse(api.received.contains("GetMenuSet"));

        // choose runs ProfileSelectionActivity with the same intent and taps row 0.
        Intent chosen = choose(ProfileSelectionActivity.class, selection, 0);
        // The local server answers before home goes on: the tasks run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(home).receiveResult(selection, Activity.RESULT_OK, chosen);
        // Passing null lifts the override, so later async tasks run on the usual executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        waitForLoad();
        assertEquals("Maple Court, B-201", text(R.id.lbl_fragment_home_subtitle));
        assertTrue("the property's own tiles", tileTitles().contains("Make a Payment"));
        assertEquals("$0.00", text(R.id.lbl_fragment_home_balance));
        // isShown needs the view and each of its ancestors to be visible, so a balance still
        // hidden behind loading fails this check.
        assertTrue("no spinner over the balance", home.findViewById(R.id.lbl_fragment_home_balance).isShown());
    }

    @Test
    public void guarantorPicksTheResidentToActFor() {
        // Flagging profile 1 as a student guarantor makes picking it lead to the resident chooser
        // rather than straight to the home load.
        api.resident(BEN).getAsJsonArray("profiles").get(1).getAsJsonObject().addProperty("IsStudentGuarantor", true);
        controller = Robolectric.buildActivity(HomeActivity.class, SignedIn.homeIntent(server, BEN, BEN_PASSWORD)).setup();
        home = controller.get();
        Intent selection = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(selection, Activity.RESULT_OK, choose(ProfileSelectionActivity.class, selection, 1));
        Intent residents = nextStarted(GuarantorResidentSelectionActivity.class);
        // The chooser loads its rows from the server in the background, so the test waits for both
        // rows before tapping the first.
        try (ActivityController<GuarantorResidentSelectionActivity> screen = Robolectric.buildActivity(GuarantorResidentSelectionActivity.class, residents).setup()) {
            ListView list = find(screen.get().findViewById(android.R.id.content), ListView.class);
            SignedIn.waitFor(() -> list.getAdapter().getCount() == 2);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            // The chooser's own result code and intent go back to home, which then loads the
            // screen for that resident.
            shadowOf(home).receiveResult(residents, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        }
        // A condition is polled rather than waitForLoad, since the home subtitle turns into the
        // on-behalf text only after the resident is chosen.
        SignedIn.waitFor(() -> api.received.contains("GetMenuSet") && text(R.id.lbl_fragment_home_subtitle).equals("On behalf of Mia Ortiz"));
        assertFalse("guarantors get no announcements", api.received.contains("GetPropertyAnnouncements"));
    }

    @Test
    public void highTrafficWorkflowOffersPaymentBeforeHome() {
        // With this flag on profile 0, picking that profile sends home to HighTrafficActivity
        // instead of doing the full load.
        api.resident(BEN).getAsJsonArray("profiles").get(0).getAsJsonObject().addProperty("ShowHighTrafficWorkflow", true);
        controller = Robolectric.buildActivity(HomeActivity.class, SignedIn.homeIntent(server, BEN, BEN_PASSWORD)).setup();
        home = controller.get();
        Intent selection = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(selection, Activity.RESULT_OK, choose(ProfileSelectionActivity.class, selection, 0));
        // peekStarted drops earlier intents of other classes while it polls, so only the
        // high-traffic screen can end the wait.
        SignedIn.waitFor(() -> peekStarted(HighTrafficActivity.class) != null);
        assertFalse("only the account info loads in high-traffic mode", api.received.contains("GetMenuSet"));

        Intent highTraffic = nextStarted(HighTrafficActivity.class);
        try (ActivityController<HighTrafficActivity> choice = Robolectric.buildActivity(HighTrafficActivity.class, highTraffic).setup()) {
            // The buttons sit in the first child of the content root. The first one is expected to
            // lead to the one-time payment screen.
            ViewGroup buttons = (ViewGroup) ((ViewGroup) choice.get().findViewById(android.R.id.content)).getChildAt(0);
            buttons.getChildAt(0).performClick();
            shadowOf(home).receiveResult(highTraffic, shadowOf(choice.get()).getResultCode(), shadowOf(choice.get()).getResultIntent());
        }
        // nextStarted gives null when no such intent was started, so assertNotNull is the whole
        // check.
        assertNotNull(nextStarted(PaymentMakeOneTimeActivity.class));
    }

    @Test
    public void nonEnglishDeviceGetsThePropertysWording() {
        // With a non-English default locale, the drawer wording comes from the property's
        // translations instead of the app's own strings.
        Locale.setDefault(new Locale("es", "US"));
        signIn(ANA, ANA_PASSWORD);
        // The translations arrive after the home load, so the test polls until a translated title
        // appears.
        SignedIn.waitFor(() -> drawerTitles().contains("Pagos"));
        assertTrue(drawerTitles().contains("Mantenimiento"));
    }

    @Test
    public void nameCardButtonsOpenPaymentAndAutopay() {
        signIn(ANA, ANA_PASSWORD);
        // Clears the pop-ups, intents and dialogs left by the load. Otherwise the next
        // getNextStartedActivity or getLatestDialog call could return one of them instead of the
        // click's own.
        drainStarted();
        home.findViewById(R.id.btn_fragment_home_payment).performClick();
        // Payment is started for a result, while autopay below is a plain start into a
        // BlankActivity fragment.
        assertEquals(PaymentMakeOneTimeActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        home.findViewById(R.id.btn_fragment_home_autopay).performClick();
        Intent autopay = shadowOf(home).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), autopay.getComponent().getClassName());
        assertTrue(autopay.getStringExtra("bundle_key_start_with_fragment_name").endsWith("PaymentAutopayStartFragment"));
    }

    @Test
    public void profilePhotoFromTheAlbumIsKeptForNextTime() {
        signIn(ANA, ANA_PASSWORD);
        drainStarted();
        // Tapping the photo opens a choice dialog; option 1 opens the album chooser.
        home.findViewById(R.id.img_fragment_home).performClick();
        pick(ShadowDialog.getLatestDialog(), 1); // Album
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Uri photo = Uri.parse("content://media/external/images/1");
        // The picked URI must resolve to real image bytes for the app to read and store it; png()
        // supplies a small valid PNG.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png()));
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        // Polls the profile photo table until the picked image has been saved for the first
        // account.
        SignedIn.waitFor(() -> storedPhoto() != null);

        controller.close();
        // A new HomeActivity with the same intent stands for the next visit. The hidden initials
        // show that the stored photo is displayed in their place.
        controller = Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup();
        home = controller.get();
        SignedIn.idle();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.lbl_fragment_home_initials).getVisibility());
    }

    @Test
    public void tilesComeFromTheServerAndContactUsCallsOrWrites() {
        signIn(ANA, ANA_PASSWORD);
        drainStarted();
        // The exact order matters: the tiles follow the server's menu set.
        assertEquals(List.of("Make a Payment", "New Request", "Announcements", "Events", "Contact Us"), tileTitles());
        // The call option goes through ACTION_CALL, so the app is granted CALL_PHONE before the
        // tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);

        clickTile("Contact Us");
        pick(ShadowDialog.getLatestDialog(), 0); // Leasing Office, who has a phone number
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:512-555-0100", call.getDataString());

        clickTile("Contact Us");
        pick(ShadowDialog.getLatestDialog(), 1); // the manager has only an e-mail address
        Intent compose = shadowOf(home).getNextStartedActivity();
        // A contact with only an e-mail address opens the compose fragment instead of a call.
        assertTrue(compose.getStringExtra("bundle_key_start_with_fragment_name").endsWith("PropertyContactUsEmailComposeFragment"));
    }

    @Test
    public void contactUsListsTheContactsByName() {
        signIn(ANA, ANA_PASSWORD);
        drainStarted();
        clickTile("Contact Us");
        // The dialog's adapter items are the contact names, in the order the server sends them.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals("Leasing Office", list.getAdapter().getItem(0));
        assertEquals("Community Manager", list.getAdapter().getItem(1));
    }

    @Test
    public void drawerItemsEachOpenTheirScreen() {
        signIn(ANA, ANA_PASSWORD);
        drainStarted();
        // Groups are expanded so that their children get flat list positions; getCount counts only
        // the rows that can be seen.
        ExpandableListView list = drawerList();
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++)
            list.expandGroup(group);
        int opened = 0;
        for (int position = 0; position < list.getCount(); position++) {
            long packed = list.getExpandableListPosition(position);
            boolean child = ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD;
            // Only leaf rows are tapped. A group row that has children is skipped, and childless
            // groups and child rows are clicked.
            if (!child && list.getExpandableListAdapter().getChildrenCount(ExpandableListView.getPackedPositionGroup(packed)) > 0)
                continue;
            list.performItemClick(null, position, 0);
            SignedIn.idle();
            Intent started = shadowOf(home).getNextStartedActivity();
            // Items that start no activity are skipped and not counted.
            if (started == null)
                continue;
            opened++;
            // Only intents for this app's package are built into activities, so outside targets
            // such as the dialer or a browser are never instantiated. Each in-app screen is
            // started and idled to show that it comes up.
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(home.getPackageName())) {
                try (ActivityController<? extends Activity> screen = Robolectric.buildActivity(activityClass(started), started).setup()) {
                    SignedIn.idle();
                }
            }
        }
        assertTrue(opened >= 12);
    }

    @Test
    public void customPagesResidentServicesAndAddOnsOpenFromTheDrawer() {
        String portal = ResidentApi.url(server).replaceFirst("(//[^/]+).*", "$1");
        JsonObject profile = api.resident(ANA).getAsJsonArray("profiles").get(0).getAsJsonObject();
        // Gson's parser reads this lenient JSON with unquoted keys and single quotes. The
        // portal-hosted service should open as a custom page, and the one with DisplayMethod 2 as
        // an outside ACTION_VIEW link.
        profile.add("Service", JsonParser.parseString("[{Caption: 'Laundry', Url: '" + portal + "/portal/laundry.aspx', MenuOption: 1},"
                + "{Caption: 'Internet', Url: 'https://isp.example/signup', DisplayMethod: 2}]"));
        profile.addProperty("RentableItemAddOnsUrl", portal + "/portal/addons.aspx");
        signIn(ANA, ANA_PASSWORD);
        drainStarted();
        // With services and an add-ons URL set, the drawer gets its services entry.
        assertTrue(drawerTitles().contains("Renter Essentials"));

        clickDrawerItem("Laundry");
        assertEquals(portal + "/portal/laundry.aspx", customPage(shadowOf(home).getNextStartedActivity()).getUrl());
        clickDrawerItem("Internet");
        Intent external = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://isp.example/signup", external.getDataString());
        clickDrawerItem("Add-ons");
        assertEquals(portal + "/portal/addons.aspx", customPage(shadowOf(home).getNextStartedActivity()).getUrl());
        clickDrawerItem("Pool Hours"); // the property's page from GetCustomPages
        // Pages from GetCustomPages are checked by hmy rather than by URL.
        assertEquals(301, customPage(shadowOf(home).getNextStartedActivity()).getHmy());
    }

    @Test
    public void backOnHomeSignsOutAndClearsTheSession() {
        signIn(ANA, ANA_PASSWORD);
        drainStarted();
        // A session id is stored first so the test can see sign-out blank it.
        prefs().edit().putString(home.getString(R.string.pref_key_session_id), "portal-session").commit();
        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedIn.idle();
        assertTrue(home.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
        assertTrue(shadowOf(home).getResultIntent().getBooleanExtra("bundle_key_has_launched", false));
        // The default is null, so reading "" shows the session id was overwritten with an empty
        // string, not removed.
        assertEquals("", prefs().getString(home.getString(R.string.pref_key_session_id), null));
        // The default is true, so a missing key would fail the check; the flag must have been
        // written as false.
        assertFalse(prefs().getBoolean(home.getString(R.string.pref_key_push_notification_is_user_signed_in), true));
    }

    @Test
    public void drawerHeaderSwitchesProfileAndTogglesNightMode() {
        controller = Robolectric.buildActivity(HomeActivity.class, SignedIn.homeIntent(server, BEN, BEN_PASSWORD)).setup();
        home = controller.get();
        Intent selection = shadowOf(home).getNextStartedActivityForResult().intent;
        // Profile 1 is chosen first, so switching to profile 0 visibly changes the subtitle.
        shadowOf(home).receiveResult(selection, Activity.RESULT_OK, choose(ProfileSelectionActivity.class, selection, 1));
        waitForLoad();
        drainStarted();

        home.findViewById(R.id.img_drawer_nav_header_switch_profile).performClick();
        Intent switchProfile = nextStarted(ProfileSelectionActivity.class);
        shadowOf(home).receiveResult(switchProfile, Activity.RESULT_OK, choose(ProfileSelectionActivity.class, switchProfile, 0));
        SignedIn.waitFor(() -> text(R.id.lbl_fragment_home_subtitle).equals("Maple Court, B-201"));

        // The mode is compared with where it started, so the test passes whichever mode the device
        // begins in.
        boolean night = Common.isNightMode(home);
        home.findViewById(R.id.img_drawer_nav_header_night).performClick();
        SignedIn.idle();
        assertEquals(!night, Common.isNightMode(home));
    }

    @Test
    public void firstRunOfferTurnsBiometricSignInOn() {
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // Hardware present and one fingerprint enrolled is what makes home offer biometric sign-in
        // after the first sign-in.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        signIn(ANA, ANA_PASSWORD);
        Intent offer = nextStarted(FingerprintActivity.class);
        try (ActivityController<FingerprintActivity> setup = Robolectric.buildActivity(FingerprintActivity.class, offer).setup()) {
            ViewGroup content = (ViewGroup) ((ViewGroup) setup.get().findViewById(android.R.id.content)).getChildAt(0);
            content.getChildAt(2).performClick(); // Turn on
            // Reports success to the pending authentication started by the Turn-on tap; the screen
            // then finishes with RESULT_OK.
            sensor.authenticationSucceeds();
            SignedIn.idle();
            assertTrue(setup.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(setup.get()).getResultCode());
        }
        assertTrue(prefs().getBoolean(home.getString(R.string.pref_key_is_using_fingerprint), false));
        // The username saved for biometric sign-in must be the account that just signed in.
        assertEquals(ANA, prefs().getString(home.getString(R.string.pref_key_username_for_fingerprint_sign_in), ""));
    }

    @Test
    public void pushMessageShowsOnTheOpenScreen() {
        signIn(ANA, ANA_PASSWORD);
        drainStarted();
        // By this point the app has created four notification channels.
        assertEquals(4, RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getNotificationChannels().size());
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        // The service is driven directly with data fields. With home open, the message text
        // appears in a dialog rather than only as a notification.
        service.onMessageReceived(new RemoteMessage.Builder("resident@push").addData("title", "Package").addData("message", "A package is waiting at the front desk.").build());
        SignedIn.idle();
        assertEquals("A package is waiting at the front desk.", dialogText());
    }

    @Test
    public void pushTokenGoesToTheServerOnceAfterSignIn() {
        // Android starts the manifest's providers with the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.evremex.systems.rentcafe.resident.firebaseinitprovider");
        signIn(ANA, ANA_PASSWORD);
        // Polls until the server has stored a non-empty token under that key, then checks that the
        // same token is saved in preferences.
        SignedIn.waitFor(() -> !HomeApi.of(api).pushToken("5001-101").isEmpty());
        String token = HomeApi.of(api).pushToken("5001-101");
        SignedIn.waitFor(() -> token.equals(prefs().getString(home.getString(R.string.pref_key_push_notification_token), "")));

        controller.close();
        // Home is rebuilt, and the token saved in preferences keeps it from being sent a second
        // time.
        controller = Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup();
        home = controller.get();
        waitForLoad();
        assertEquals("the same token is not sent again", 1, api.received.stream().filter("SetPushNotificationToken"::equals).count());
    }

    @Test
    public void smartHomeTileOpensFromThePrefetchedInfo() {
        // With this flag on profile 1, home asks for GetSmartHomeInfo during the load, ahead of
        // any tap.
        api.resident(BEN).getAsJsonArray("profiles").get(1).getAsJsonObject().addProperty("ShouldShowSmartHome", true);
        signInAtSecondProfile();
        SignedIn.waitFor(() -> api.received.contains("GetSmartHomeInfo"));
        // The sleep and idle let the prefetch response reach the main looper before the tile is
        // tapped.
        sleep(300);
        SignedIn.idle();
        drainStarted();
        // The request count is taken before the tap, and the tap must not add a request.
        long asked = api.received.stream().filter("GetSmartHomeInfo"::equals).count();
        clickTile(home.getString(R.string.menu_smart_home));
        Intent smartHome = shadowOf(home).getNextStartedActivity();
        assertTrue(smartHome.getStringExtra("bundle_key_start_with_fragment_name").endsWith("SmartHomeFragment"));
        assertEquals("opened from the prefetch", asked, api.received.stream().filter("GetSmartHomeInfo"::equals).count());
    }
    //endregion

    //region Rules
    @Test
    public void propertyWithoutAMenuSetGetsTheDefaultTilesAndMenu() {
        signInAtSecondProfile();
        // These are the built-in tiles. The sixth reads "" because tileTitles records an empty
        // title for a tile with no holder or no header view.
        assertEquals(List.of("Maintenance", "Reservations", "Events", "Announcements", "Contact Us", ""), tileTitles());
        assertTrue(drawerTitles().contains("Payments"));
        // The property takes no online payments: the server says so and the app keeps quiet.
        assertEquals("--", text(R.id.lbl_fragment_home_balance));
    }

    @Test
    public void hiddenSectionsLeaveTheirTilesAndMenusOut() {
        JsonObject profile = api.resident(BEN).getAsJsonArray("profiles").get(1).getAsJsonObject();
        // Both flags go on profile 1, the one signInAtSecondProfile picks.
        profile.addProperty("ShouldHideMaintenanceRequest", true);
        profile.addProperty("ShouldHideConcierge", true);
        signInAtSecondProfile();
        assertFalse(tileTitles().contains("Maintenance"));
        assertFalse(tileTitles().contains("Reservations"));
        assertFalse(drawerTitles().contains("Concierge"));
    }

    @Test
    public void completedRequestsWaitingForARatingPopUpForProfilesThatRateThem() {
        // With rating on, home requests the completed work orders and opens the announcement
        // pop-up for them.
        api.resident(ANA).getAsJsonArray("profiles").get(0).getAsJsonObject().addProperty("IsUsingWorkOrderRating", true);
        signIn(ANA, ANA_PASSWORD);
        assertTrue(api.received.contains("GetMaintenanceForRating"));
        Intent popup = nextStarted(BlankActivity.class);
        assertTrue(popup.getStringExtra("bundle_key_start_with_fragment_name").endsWith("PropertyAnnouncementPopupFragment"));
    }

    @Test
    public void aServerErrorOnOneHomeTaskLeavesTheRestLoaded() {
        // api.on replaces the answer for one request type; throwing Refused makes the server send
        // that refusal message back.
        api.on("GetCustomPages", call -> {
            throw new ResidentApi.Refused("The service is busy.");
        });
        signIn(ANA, ANA_PASSWORD);
        assertEquals("$1,250.00", text(R.id.lbl_fragment_home_balance));
        assertTrue(tileTitles().contains("Make a Payment"));
        // The custom page item shows only once its pages have loaded, so the refused request
        // leaves it out.
        assertFalse("the custom page item has no page to open", drawerTitles().contains("Pool Hours"));
    }

    @Test
    public void anExpiredSessionOnAHomeTaskSignsOut() {
        // An Unauthorized answer stands for an expired session. The test waits for the login
        // screen instead of the full load, which this answer blocks.
        api.on("GetMenuSet", call -> {
            throw new ResidentApi.Unauthorized();
        });
        controller = Robolectric.buildActivity(HomeActivity.class, SignedIn.homeIntent(server, ANA, ANA_PASSWORD)).setup();
        home = controller.get();
        SignedIn.waitFor(() -> peekStarted(LoginActivity.class) != null);
    }
    //endregion

    //region Helpers
    /** Signs in and waits for home to load. */
    private void signIn(String email, String password) {
        controller = Robolectric.buildActivity(HomeActivity.class, SignedIn.homeIntent(server, email, password)).setup();
        home = controller.get();
        // Returns only after the load condition in waitForLoad has held.
        waitForLoad();
    }

    /** Signs Ben in and picks his Harbor Lofts profile, whose property has no menu set. */
    private void signInAtSecondProfile() {
        controller = Robolectric.buildActivity(HomeActivity.class, SignedIn.homeIntent(server, BEN, BEN_PASSWORD)).setup();
        home = controller.get();
        Intent selection = shadowOf(home).getNextStartedActivityForResult().intent;
        // Row 1 of the chooser is the profile whose property has no menu set.
        shadowOf(home).receiveResult(selection, Activity.RESULT_OK, choose(ProfileSelectionActivity.class, selection, 1));
        waitForLoad();
    }

    private void waitForLoad() {
        // The balance clause stops the poll from hanging on properties that take no online
        // payments. Their balance stays "--", so once GetAccountInfo has been requested the load
        // counts as done.
        SignedIn.waitFor(() -> api.received.contains("GetMenuSet") && api.received.contains("GetResidentContacts") && tileTitles().size() > 0
                && (!text(R.id.lbl_fragment_home_balance).equals("--") || api.received.contains("GetAccountInfo")));
        // Responses that arrive after the poll passed still need to reach the main looper, hence
        // the short wait and idle.
        sleep(300);
        SignedIn.idle();
    }

    private String text(int id) {
        View view = home.findViewById(id);
        // A missing view or one that is not a TextView reads as "", so polling lambdas never throw
        // here.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private List<String> tileTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView grid = home.findViewById(R.id.grid_fragment_home_tile_grid);
        // Before the grid or its adapter exists, the list is empty, so a poll on size sees 0.
        if (grid == null || grid.getAdapter() == null)
            return titles;
        // RecyclerView binds holders only during layout. Measuring at a fixed width of 1080 with a
        // height of up to 10000 lets all tiles be bound, so findViewHolderForAdapterPosition finds
        // each one.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            TextView header = holder != null ? holder.itemView.findViewById(R.id.view_grid_tile_item_header) : null;
            titles.add(header != null ? header.getText().toString() : "");
        }
        return titles;
    }

    private void clickTile(String title) {
        RecyclerView grid = home.findViewById(R.id.grid_fragment_home_tile_grid);
        // tileTitles also lays out the grid, so the holder exists. A title not in the grid gives
        // index -1 and no holder, and the call throws.
        int index = tileTitles().indexOf(title);
        grid.findViewHolderForAdapterPosition(index).itemView.performClick();
        SignedIn.idle();
    }

    private ExpandableListView drawerList() {
        // Takes the first ExpandableListView inside the drawer's list container.
        return find(home.findViewById(R.id.container_drawer_nav_header_list), ExpandableListView.class);
    }

    private List<String> drawerTitles() {
        List<String> titles = new ArrayList<>();
        ExpandableListView list = drawerList();
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
            // With a null convert view, each group row is inflated afresh and its first TextView
            // is read. Child titles come from the GridLink models instead of from views.
            View row = list.getExpandableListAdapter().getGroupView(group, false, null, list);
            titles.add(find(row, TextView.class).getText().toString());
            for (int child = 0; child < list.getExpandableListAdapter().getChildrenCount(group); child++)
                titles.add(((CustomNavigationView.GridLink) list.getExpandableListAdapter().getChild(group, child)).getTitle());
        }
        return titles;
    }

    private void clickDrawerItem(String title) {
        ExpandableListView list = drawerList();
        // Groups are expanded so that children have flat positions. The walk stops at the first
        // row whose title matches, and throws AssertionError when none does.
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++)
            list.expandGroup(group);
        for (int position = 0; position < list.getCount(); position++) {
            long packed = list.getExpandableListPosition(position);
            int group = ExpandableListView.getPackedPositionGroup(packed);
            String rowTitle = ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                    ? ((CustomNavigationView.GridLink) list.getExpandableListAdapter().getChild(group, ExpandableListView.getPackedPositionChild(packed))).getTitle()
                    : find(list.getExpandableListAdapter().getGroupView(group, false, null, list), TextView.class).getText().toString();
            if (rowTitle.equals(title)) {
                list.performItemClick(null, position, 0);
                SignedIn.idle();
                return;
            }
        }
        throw new AssertionError(title + " is not in the drawer");
    }

    /** The custom page that a BlankActivity intent opens. */
    private static CustomPage customPage(Intent intent) {
        assertEquals(BlankActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("bundle_key_start_with_fragment_name").endsWith("CustomPageFragment"));
        // The page is read from the fragment arguments bundle, where it is stored under
        // custom_page_detail.
        return ((CustomPage) intent.getBundleExtra("bundle_key_start_fragment_with_args").getSerializable("custom_page_detail"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the message view of a standard AlertDialog. The result is ""
        // when there is no dialog or it has no such view.
        TextView message = dialog != null ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : "";
    }

    /** Taps the option at index in the list of an IconActionDropDown dialog. */
    private static void pick(Dialog dialog, int index) {
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // The adapter's view for that row is passed along, so the item-click listener gets a real
        // row view.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        SignedIn.idle();
    }

    /** Opens a list screen with that intent, taps a row, and hands back its result. */
    private static <A extends Activity> Intent choose(Class<A> type, Intent intent, int row) {
        // The screen's controller closes on exit, but its result intent has already been captured
        // and is returned.
        try (ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup()) {
            ListView list = find(screen.get().findViewById(android.R.id.content), ListView.class);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
            return shadowOf(screen.get()).getResultIntent();
        }
    }

    private Intent peekStarted(Class<?> type) {
        // Consumes every started intent ahead of the first one of that class, including implicit
        // intents with no component, and leaves the match queued. When nothing matches, it returns
        // null with the queue emptied.
        Intent intent = shadowOf(home).peekNextStartedActivity();
        while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()))) {
            shadowOf(home).getNextStartedActivity();
            intent = shadowOf(home).peekNextStartedActivity();
        }
        return intent;
    }

    private Intent nextStarted(Class<?> type) {
        Intent intent = peekStarted(type);
        // Removes the matched intent from the queue. When nothing matched the queue is already
        // empty, and this returns null.
        shadowOf(home).getNextStartedActivity();
        return intent;
    }

    private void drainStarted() {
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the pop-ups and offers the load opened
        }
        // The record of dialogs is cleared, so getLatestDialog stays null until the test's own tap
        // opens a new one.
        ShadowDialog.reset();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The class named in the intent is loaded so Robolectric can build it; if no such
            // class exists, the test fails.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private android.content.SharedPreferences prefs() {
        // The app's preferences file name comes from a string resource, so the test reads the same
        // file the app writes.
        return home.getSharedPreferences(home.getString(R.string.pref_key), Context.MODE_PRIVATE);
    }

    private String storedPhoto() {
        // Opens the photo table, reads the first account's stored photo and closes it again. It
        // returns null until a photo has been saved, which is what the poll waits on.
        ProfilePhotoTable table = new ProfilePhotoTable(home);
        table.open();
        String photo = table.getProfilePhoto(ANA);
        table.close();
        return photo;
    }

    private static byte[] png() {
        // A blank 8 by 8 bitmap gives a small valid PNG; PNG is lossless, so the quality value has
        // no effect.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void sleep(long millis) {
        try {
            // This is a real wall-clock wait, giving background threads time to finish; an
            // interrupt fails the test as an AssertionError.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
    //endregion
}
