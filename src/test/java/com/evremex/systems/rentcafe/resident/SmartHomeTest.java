/*
 * Robolectric tests that drive the Smart Home jobs from the home screen. Each test signs the
 * seeded resident in through SignedIn.homeIntent, picks the second profile, and calls
 * openSmartHomeUnified. It then builds whichever screen that call started from the recorded
 * intent: BlankActivity for the device list, or SmartHomeBLELocksActivity for the lock list.
 * Server state is changed before the screens read it, through smartHome(), SmartHomeApi's unit
 * record and installLock. pumpUntil moves the main looper on in step with real time, so the lock
 * SDK's background work can finish. Screen and home controllers live in fields and are closed in
 * stopServer.
 */
package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.SmartHomeLoggerImpl;
import com.evremex.systems.rentcafe.resident.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.views.ProfileSelectionActivity;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norravia.sdk.AccessManagementActivity;
import com.norravia.sdk.HomeIQSDK;
import com.norravia.sdk.InactivityManager;
import com.norravia.sdk.KeyholderDetailActivity;
import com.norravia.sdk.SmartHomeBLELocksActivity;
import com.norravia.sdk.august.usecase.LockProvider;
import com.norravia.sdk.homeiqrc.classes.BLELockData;
import com.norravia.sdk.homeiqrc.classes.SmartHomeData;
import com.norravia.sdk.homeiqrc.data.SmartHomeDataTable;
import com.norravia.sdk.homeiqrc.services.BLESyncCheckService;
import com.norravia.sdk.homeiqrc.services.RCUserAccessCheckService;
import com.norravia.sdk.utils.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.tallevo.ble2.AugustBluetoothManager;

import standin.HomeApi;
import standin.LockCloud;
import standin.ResidentApi;
import standin.SmartHomeApi;
import standin.StandInServer;
import standin.lock.SimulatedLock;

/** The smart-home jobs from the home screen's Smart Home tile, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeTest {
    /**
     * Sign-in e-mail of the seeded resident whose second profile (index 1) startServer marks as
     * showing smart home.
     */
    private static final String BEN = "ben.ortiz@example.com";
    private static final String BEN_PASSWORD = "Harbor#77";
    /**
     * Matches HubLessLockId in FRONT_DOOR; leave and the unlock test uncache this id from
     * LockProvider so a cached lock does not carry into the next test.
     */
    private static final String LOCK_ID = "9F4C21D0A7B34E58";
    /**
     * Bluetooth address given to the SimulatedLock that installLock puts in range.
     */
    private static final String MAC = "D4:6C:6C:00:20:41";
    /**
     * Offline key loaded into slot 1 of the SimulatedLock at MAC.
     */
    private static final String LOADED_KEY = "21e8a87f453e8a90c05ce7fccc46a7fa";
    /**
     * Key of the resident's profile in the HomeApi store and of the unit in SmartHomeApi;
     * smartHome(), unit(UNIT) and pushToken(UNIT) all use it.
     */
    private static final String UNIT = "5003102";
    /**
     * One BLE lock entry; openLockList joins entries like it into the BLELock array, and its
     * AccessPin is the value the PIN test expects to be revealed and copied.
     */
    private static final String FRONT_DOOR = "{\"DeviceType\": \"Lock\", \"DeviceId\": \"B-302\", \"HubLessLockId\": \"" + LOCK_ID + "\","
            + " \"DeviceName\": \"Front door\", \"ProviderName\": \"Tallevo\", \"AccessPin\": \"4821\"}";
    /**
     * Matches HubLessLockId in BACK_DOOR; also uncached by leave.
     */
    private static final String BACK_LOCK_ID = "3B7E90C15D2F4A61";
    /**
     * A second lock entry without an AccessPin, listed after FRONT_DOOR so it sits at row 1.
     */
    private static final String BACK_DOOR = "{\"DeviceType\": \"Lock\", \"DeviceId\": \"B-303\", \"HubLessLockId\": \"" + BACK_LOCK_ID + "\","
            + " \"DeviceName\": \"Back door\", \"ProviderName\": \"Tallevo\"}";

    /**
     * Started fresh for each test and closed last in stopServer.
     */
    private StandInServer server;
    private ResidentApi api;
    /**
     * HomeActivity controller set by signInAtSecondProfile; null until a test signs in.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    /**
     * BlankActivity opened by openStartedScreen; texts() and click() read its views, and it stays
     * null in tests that only open the lock list.
     */
    private ActivityController<BlankActivity> screen;

    /**
     * Runs before each test, so every test starts from the server's seeded data plus the
     * smart-home flag on profile 1.
     */
    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        api = ResidentApi.of(server);
        // The flag is set before any sign-in, so the profile list the app loads already offers
        // smart home on the profile that signInAtSecondProfile picks.
        api.resident(BEN).getAsJsonArray("profiles").get(1).getAsJsonObject().addProperty("ShouldShowSmartHome", true);
        // A static field, so every smart-home request the app makes in this test goes to this
        // server; SignedIn.homeIntent sets the web-service URL the same way.
        Common.SMART_HOME_URL = SmartHomeApi.url(server);
    }

    /**
     * Closes the device screen, then the home screen, then the server, so no activity is still
     * calling a closed server.
     */
    @After
    public void stopServer() {
        if (screen != null)
            screen.close();
        if (controller != null)
            controller.close();
        server.close();
    }

    //region Jobs
    @Test
    public void smartHomeWithoutBleLocksListsTheUnitsDevices() {
        // The list holds the visible texts in view order, so indexOf(x) + 1 is the text shown
        // directly under row x.
        List<String> rows = openSmartHomeScreen();
        assertTrue(rows.contains("Lock L-302"));
        assertTrue(rows.contains("Thermostat T-302"));
        assertTrue(rows.contains("Kitchen leak sensor (WaterSensor)"));
        assertTrue(rows.contains("Smart home FAQ"));
        // The gym may be unlocked remotely all day; the roof deck never; remote unlock of the unit lock is allowed.
        assertEquals(rows.indexOf("Lock L-302") + 1, rows.indexOf("Remote unlock available"));
        assertTrue(rows.get(rows.indexOf("Fitness Center") + 1).startsWith("Remote unlock available "));
        assertEquals("Add to favorites", rows.get(rows.indexOf("Roof Deck") + 1));

        // Clicks the first visible text equal to this label.
        click("Smart home FAQ");
        // The FAQ row starts an activity from the device screen, not from home, so the intent is
        // taken from screen's shadow.
        Intent faq = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("https://help.harborlofts.example/smart-home", faq.getDataString());
    }

    @Test
    public void smartHomeWithBleLocksStartsTheSdkLockList() {
        // BLELock here is a single object rather than the array openLockList builds, and the test
        // checks it still yields a list of one lock.
        smartHome().add("BLELocks", JsonParser.parseString("{\"BLELock\": {\"DeviceType\": \"Lock\", \"DeviceId\": \"B-302\","
                + " \"HubLessLockId\": \"hl-302\", \"DeviceName\": \"Front door\", \"ProviderName\": \"Tallevo\", \"AccessPin\": \"4821\","
                + " \"SupportedOperations\": {\"Operation\": [\"Lock\", \"Unlock\"]}, \"Is24hrsSet\": 1}}"));
        // These two values come back as the PROPERTY_TIMEZONE and LIMIT_VISITOR_HOURS extras
        // checked below.
        smartHome().add("AccessSetup", JsonParser.parseString("{\"PropertyTimezone\": \"America/Chicago\", \"LimitVisitorHours\": 4}"));
        // Cleared so the log assertion at the end only sees lines written during this test.
        ShadowLog.clear();
        signInAtSecondProfile();
        home.openSmartHomeUnified();
        // The launch happens after background requests, so waitFor idles until started() finds the
        // lock-list intent among home's started activities.
        SignedIn.waitFor(() -> started(SmartHomeBLELocksActivity.class) != null);

        Intent lockList = started(SmartHomeBLELocksActivity.class);
        @SuppressWarnings("unchecked")
        ArrayList<BLELockData> locks = (ArrayList<BLELockData>) lockList.getSerializableExtra("BLE_LOCKS");
        assertEquals(1, locks.size());
        assertEquals("America/Chicago", lockList.getStringExtra("PROPERTY_TIMEZONE"));
        assertEquals(4, lockList.getIntExtra("LIMIT_VISITOR_HOURS", 0));
        // The SDK runs on the signed-in session and logs through the app's logger, under the SDK's tag.
        assertEquals(BEN, HomeIQSDK.getConfig().getUsername());
        assertEquals(Common.ACCESS_TOKEN, HomeIQSDK.getConfig().getAccessToken());
        assertTrue(Logger.getCallback() instanceof SmartHomeLoggerImpl);
        assertTrue(ShadowLog.getLogsForTag("HomeIQSDK").stream().anyMatch(log -> log.msg.equals("Launching SmartHomeBLELocksActivity with 1 locks")));
    }

    @Test
    public void openingTheLockListRegistersTheDeviceOnceWithThePushToken() throws Exception {
        // Sets up the Firebase provider so the app obtains a push token; the wait below holds
        // until that token is saved in preferences.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.evremex.systems.rentcafe.resident.firebaseinitprovider");
        smartHome().add("BLELocks", JsonParser.parseString("{\"BLELock\": " + FRONT_DOOR + "}"));
        signInAtSecondProfile();
        // An empty string is the default, so the loop ends only once a real token has been stored.
        SignedIn.waitFor(() -> !home.getSharedPreferences(home.getString(R.string.pref_key), 0).getString(home.getString(R.string.pref_key_push_notification_token), "").isEmpty());
        // Try-with-resources closes the first lock list before the second one opens, so the second
        // is a new activity.
        try (ActivityController<SmartHomeBLELocksActivity> lockList = openLockList(FRONT_DOOR)) {
            // Waits until the lock SDK's database holds a registration for this profile.
            pumpUntil(() -> registeredDevice() != null);
        }
        // Opened again, the list shows its battery levels but registers nothing more.
        try (ActivityController<SmartHomeBLELocksActivity> lockList = openLockList(FRONT_DOOR)) {
            pumpUntil(() -> "87%".equals(rowText(lockList.get().findViewById(com.norravia.sdk.R.id.recyclerLocks), 0, com.norravia.sdk.R.id.txtBatteryLevel)));
            // Gives a repeated registration time to reach the server, so the count of one below
            // means none was sent, not just none yet.
            Thread.sleep(1000);
        }
        List<JsonObject> registrations = SmartHomeApi.of(server).registrations;
        assertEquals(1, registrations.size());
        assertEquals(registeredDevice().getDeviceKey(), registrations.get(0).get("DeviceKey").getAsString());
        // The registration must carry the same push token the server stores for the unit.
        assertEquals(HomeApi.of(api).pushToken(UNIT), registrations.get(0).get("NotificationToken").getAsString());
    }

    @Test
    public void lockListUnlocksTheLockOnATap() throws Exception {
        LockCloud cloud = LockCloud.of(server);
        // The lock is installed before the list opens, because the list reads lock state as soon
        // as the lock SDK is ready.
        SimulatedLock lock = installLock(cloud);
        try (ActivityController<SmartHomeBLELocksActivity> lockList = openLockList(FRONT_DOOR)) {
            RecyclerView locks = lockList.get().findViewById(com.norravia.sdk.R.id.recyclerLocks);
            // The lock's state is fetched as soon as the lock SDK is ready.
            pumpUntil(() -> lockState(locks, 0).equals(lockList.get().getString(com.norravia.sdk.R.string.locked)) && !lockList.get().isAugustOperationInProgress());
            // Row 0 is the front door, the only lock in this list.
            locks.findViewHolderForAdapterPosition(0).itemView.findViewById(com.norravia.sdk.R.id.lockImageContainer).performClick();
            pumpUntil(() -> lockState(locks, 0).equals(lockList.get().getString(com.norravia.sdk.R.string.unlocked)) && !lockList.get().isAugustOperationInProgress());
            assertEquals("Unlocked", lock.lockState());
            // The lock cloud must have recorded exactly one operation for this lock: the unlock.
            assertEquals(List.of("UNLOCK"), cloud.operations(LOCK_ID));
            // The battery comes from the smart-home API and each operation is logged to it.
            pumpUntil(() -> "87%".equals(((TextView) locks.findViewHolderForAdapterPosition(0).itemView.findViewById(com.norravia.sdk.R.id.txtBatteryLevel)).getText().toString()));
            pumpUntil(() -> SmartHomeApi.of(server).events.stream().anyMatch(event -> event.get("DeviceId").getAsString().equals("B-302")
                    && event.get("ActionName").getAsString().toLowerCase().contains("unlock")));
            // Back closes the lock connections, then the screen.
            lockList.get().getOnBackPressedDispatcher().onBackPressed();
            pumpUntil(() -> lockList.get().isFinishing());
        } finally {
            // Runs even on failure so the cached lock does not leak into later tests.
            LockProvider.INSTANCE.unCache(LOCK_ID);
        }
    }

    @Test
    public void accessManagementListsAndRevokesTheUnitsVisitors() throws Exception {
        // No lock is installed: access management reads keyholders from the server and needs no
        // Bluetooth.
        try (ActivityController<SmartHomeBLELocksActivity> lockList = openLockList(FRONT_DOOR)) {
            lockList.get().findViewById(com.norravia.sdk.R.id.rowAccessManagement).performClick();
            // Robolectric records the started activity without launching it, so the test builds it
            // from the intent.
            Intent intent = shadowOf(lockList.get()).getNextStartedActivity();
            try (ActivityController<AccessManagementActivity> access = Robolectric.buildActivity(AccessManagementActivity.class, intent).setup()) {
                RecyclerView keyholders = access.get().findViewById(com.norravia.sdk.R.id.recyclerKeyholders);
                // rowText lays the list out and returns an empty string until row 0 is bound with
                // the keyholder's name.
                pumpUntil(() -> "Lena Park".equals(rowText(keyholders, 0, com.norravia.sdk.R.id.txtName)));
                keyholders.findViewHolderForAdapterPosition(0).itemView.performClick();
                Intent detailIntent = shadowOf(access.get()).getNextStartedActivity();
                try (ActivityController<KeyholderDetailActivity> detail = Robolectric.buildActivity(KeyholderDetailActivity.class, detailIntent).setup()) {
                    // Revoking first asks for confirmation; idling lets that dialog show before
                    // its positive button is clicked.
                    detail.get().findViewById(com.norravia.sdk.R.id.btnRevokeAccess).performClick();
                    SignedIn.idle();
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    // The revoke has reached the server once the unit's keyholder array is empty.
                    pumpUntil(() -> SmartHomeApi.of(server).unit(UNIT).getAsJsonArray("keyholders").isEmpty());
                    // A second dialog follows the revoke; the wait holds until it is showing with
                    // a positive button to press.
                    pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                            && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null);
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    // Pressing that button closes the detail screen.
                    pumpUntil(() -> detail.get().isFinishing());
                }
            }
        }
    }

    @Test
    public void theLockListKeepsFavouritesUnderTheirOwnTab() throws Exception {
        // Rows follow the argument order: front door at 0, back door at 1.
        try (ActivityController<SmartHomeBLELocksActivity> lockList = openLockList(FRONT_DOOR, BACK_DOOR)) {
            RecyclerView locks = lockList.get().findViewById(com.norravia.sdk.R.id.recyclerLocks);
            lockList.get().findViewById(com.norravia.sdk.R.id.tabFavorites).performClick();
            // Nothing is a favourite yet, so the Favorites tab shows its empty state.
            assertTrue(lockList.get().findViewById(com.norravia.sdk.R.id.emptyStateText).isShown());
            lockList.get().findViewById(com.norravia.sdk.R.id.tabAll).performClick();
            assertEquals(List.of("Front door", "Back door"), lockNames(locks));
            // Marks row 1, the back door, as a favourite.
            locks.findViewHolderForAdapterPosition(1).itemView.findViewById(com.norravia.sdk.R.id.btnFavorite).performClick();
            lockList.get().findViewById(com.norravia.sdk.R.id.tabFavorites).performClick();
            assertEquals(List.of("Back door"), lockNames(locks));
        }
        // Opened again, the list still knows the favourite.
        try (ActivityController<SmartHomeBLELocksActivity> lockList = openLockList(FRONT_DOOR, BACK_DOOR)) {
            // A new lock-list instance still shows the back door under Favorites, so the choice
            // outlives the screen.
            lockList.get().findViewById(com.norravia.sdk.R.id.tabFavorites).performClick();
            assertEquals(List.of("Back door"), lockNames(lockList.get().findViewById(com.norravia.sdk.R.id.recyclerLocks)));
        }
    }

    @Test
    public void theSyncBannerSyncsTheLocksOnATap() throws Exception {
        // Lets the lock list's bindService call reach a running BLESyncCheckService.
        bindable(BLESyncCheckService.class);
        SimulatedLock lock = installLock(LockCloud.of(server));
        // The server tells the app that the unit's locks need a sync and supplies the banner text.
        SmartHomeApi.of(server).unit(UNIT).addProperty("isBLESyncRequired", true);
        SmartHomeApi.of(server).unit(UNIT).addProperty("syncMessage", "The front door needs a sync.");
        // This property setting turns auto-sync off, so the lock must stay unsynced until the
        // banner is tapped.
        smartHome().add("AccessSetup", JsonParser.parseString("{\"PropertyTimezone\": \"America/New_York\", \"DisableAutoSyncBLELockInResApp\": true}"));
        try (ActivityController<SmartHomeBLELocksActivity> lockList = openLockList(FRONT_DOOR)) {
            SmartHomeBLELocksActivity screen = lockList.get();
            RecyclerView locks = screen.findViewById(com.norravia.sdk.R.id.recyclerLocks);
            View banner = screen.findViewById(com.norravia.sdk.R.id.syncRequiredBanner);
            // Waits for the banner and for the first state read to finish, so the tap below is not
            // mixed with that read.
            pumpUntil(() -> banner.isShown() && lockState(locks, 0).equals(screen.getString(com.norravia.sdk.R.string.locked)) && !screen.isAugustOperationInProgress());
            assertEquals("The front door needs a sync.", ((TextView) screen.findViewById(com.norravia.sdk.R.id.txtSyncBannerMessage)).getText().toString());
            // Auto-sync is off for the property: nothing is synced before the tap.
            assertNull(lock.timeZone());
            // The sync writes a time zone to the lock; the wait ends when it has one, no operation
            // is running and the banner is gone.
            banner.performClick();
            pumpUntil(() -> lock.timeZone() != null && !screen.isAugustOperationInProgress() && !banner.isShown());
            // The sync also clears the server's sync-required flag for the unit.
            assertFalse(SmartHomeApi.of(server).unit(UNIT).get("isBLESyncRequired").getAsBoolean());
            leave(lockList);
        }
    }

    @Test
    public void thePinIsShownAndCopiedOnATap() {
        // The PIN label does not show the PIN until the row is tapped.
        try (ActivityController<SmartHomeBLELocksActivity> lockList = openLockList(FRONT_DOOR)) {
            TextView pin = lockList.get().findViewById(com.norravia.sdk.R.id.txtPinValue);
            assertNotEquals("4821", pin.getText().toString());
            lockList.get().findViewById(com.norravia.sdk.R.id.rowShowPin).performClick();
            assertEquals("4821", pin.getText().toString());
            // Revealing the PIN also puts it on the clipboard.
            assertEquals("4821", RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
            // A second tap hides the PIN again.
            lockList.get().findViewById(com.norravia.sdk.R.id.rowShowPin).performClick();
            assertNotEquals("4821", pin.getText().toString());
        }
    }
    //endregion

    //region Rules
    @Test
    public void aFavouriteAmenitySpaceIsListedFirstAndStaysSo() {
        // By default the gym is listed above the roof deck.
        List<String> rows = openSmartHomeScreen();
        assertTrue(rows.indexOf("Fitness Center") < rows.indexOf("Roof Deck"));
        // Several rows read "Add to favorites", so the index of the one under the roof deck is
        // passed.
        click("Add to favorites", rows.indexOf("Roof Deck") + 1);
        rows = texts();
        assertTrue(rows.indexOf("Roof Deck") < rows.indexOf("Fitness Center"));
        assertEquals("Remove from favorites", rows.get(rows.indexOf("Roof Deck") + 1));

        // Closed and nulled so stopServer does not close it again; reopenSmartHomeScreen assigns a
        // new one.
        screen.close();
        screen = null;
        // Reuses the signed-in home screen and taps the tile again.
        rows = reopenSmartHomeScreen();
        assertTrue("kept for the resident", rows.indexOf("Roof Deck") < rows.indexOf("Fitness Center"));
        click("Remove from favorites", rows.indexOf("Roof Deck") + 1);
        assertTrue(texts().indexOf("Fitness Center") < texts().indexOf("Roof Deck"));
    }

    @Test
    public void withdrawnUnitAccessClosesTheLockList() throws Exception {
        // Lets the lock list bind to the service that checks unit access.
        bindable(RCUserAccessCheckService.class);
        try (ActivityController<SmartHomeBLELocksActivity> lockList = openLockList(FRONT_DOOR)) {
            // Access is withdrawn on the server after the list has opened.
            SmartHomeApi.of(server).unit(UNIT).addProperty("hasUnitAccess", false);
            // Moves the looper clock 20 s at once so timed tasks the screen posted can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            pumpUntil(() -> dialogShows("Your access to this unit has been removed."));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            pumpUntil(() -> lockList.get().isFinishing());
            // The screen finishes with the SDK's access-revoked result code.
            assertEquals(InactivityManager.RESULT_ACCESS_REVOKED, shadowOf(lockList.get()).getResultCode());
        }
    }

    @Test
    public void theLockListTimesOutAfterTwoIdleMinutesByDefault() throws Exception {
        try (ActivityController<SmartHomeBLELocksActivity> lockList = openLockList(FRONT_DOOR)) {
            // At 119 s idle the screen is still open; 2 s more makes 121 s, past the two-minute
            // limit, and it then finishes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
            assertFalse(lockList.get().isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            pumpUntil(() -> lockList.get().isFinishing());
        }
    }

    @Test
    public void anOfflineHubIsAnnouncedAndOffersNoRemoteUnlock() {
        // Marks the unit's hub as offline in the smart-home data.
        smartHome().addProperty("IsHubOffline", true);
        List<String> rows = openSmartHomeScreen();
        assertTrue(rows.contains(home.getString(R.string.smart_home_hub_offline)));
        assertTrue(rows.contains("Lock L-302"));
        assertFalse(rows.stream().anyMatch(row -> row.startsWith("Remote unlock available")));
    }

    @Test
    public void aServerRefusalIsShownInPlaceOfTheDevices() {
        signInAtSecondProfile();
        // Switched off only after sign-in, so home still offers the tile and the screen the tap
        // opens shows the refusal message instead of devices.
        api.resident(BEN).getAsJsonArray("profiles").get(1).getAsJsonObject().addProperty("ShouldShowSmartHome", false);
        home.openSmartHomeUnified();
        // Sign-in already happened, so the started screen is opened directly.
        openStartedScreen();
        List<String> rows = texts();
        assertTrue(rows.contains("Smart home is not set up for your unit."));
        assertFalse(rows.contains("Lock L-302"));
    }

    @Test
    public void aLockOfUnknownStateIsReadBeforeItIsToggled() throws Exception {
        SimulatedLock lock = installLock(LockCloud.of(server));
        // The lock is out of range before the list opens, so the first state read fails.
        lock.setInRange(false);
        try (ActivityController<SmartHomeBLELocksActivity> lockList = openLockList(FRONT_DOOR)) {
            SmartHomeBLELocksActivity screen = lockList.get();
            RecyclerView locks = screen.findViewById(com.norravia.sdk.R.id.recyclerLocks);
            // The failed read shows an error dialog and leaves the row in the unknown state.
            pumpUntil(() -> dialogShows(screen.getString(com.norravia.sdk.R.string.error_fetch_state)) && !screen.isAugustOperationInProgress());
            assertEquals(screen.getString(com.norravia.sdk.R.string.unknown), lockState(locks, 0));
            // Still out of reach: the state can't be read, so nothing is sent to the lock.
            tapLock(locks, 0);
            // A tap while the state is unknown only shows this message; the lock stays locked.
            pumpUntil(() -> dialogShows("Unable to determine lock state") && !screen.isAugustOperationInProgress());
            assertEquals("Locked", lock.lockState());
            // Once in range, the next tap reads the state and then unlocks.
            lock.setInRange(true);
            tapLock(locks, 0);
            pumpUntil(() -> lockState(locks, 0).equals(screen.getString(com.norravia.sdk.R.string.unlocked)) && !screen.isAugustOperationInProgress());
            assertEquals("Unlocked", lock.lockState());
            leave(lockList);
        }
    }

    @Test
    public void aFailedLockOperationSaysTheLockMayBeOutOfRange() throws Exception {
        SimulatedLock front = installLock(LockCloud.of(server));
        // A second lock at another address with its own slot-1 key, so the back door row can read
        // its state.
        new SimulatedLock("D4:6C:6C:00:31:10").withOfflineKey(1, "9c51e0d2b7a4f3186e2d0c9b8a7f6e5d").install(RuntimeEnvironment.getApplication());
        try (ActivityController<SmartHomeBLELocksActivity> lockList = openLockList(FRONT_DOOR, BACK_DOOR)) {
            SmartHomeBLELocksActivity screen = lockList.get();
            RecyclerView locks = screen.findViewById(com.norravia.sdk.R.id.recyclerLocks);
            // Waits for row 1, the back door, to read Locked before the front door is taken out of
            // range.
            pumpUntil(() -> lockState(locks, 1).equals(screen.getString(com.norravia.sdk.R.string.locked)) && !screen.isAugustOperationInProgress());
            front.setInRange(false);
            // Row 0 is the front door, now unreachable.
            tapLock(locks, 0);
            pumpUntil(() -> dialogShows("The lock may be out of range, please make sure that you are close to the lock.") && !screen.isAugustOperationInProgress());
            // The failed operation leaves the front door locked.
            assertEquals("Locked", front.lockState());
            leave(lockList);
        }
    }
    //endregion

    /** Runs the main looper in step with the real clock until the condition holds (90 s at most). */
    private static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        // A 90 s cap, longer than SignedIn.waitFor's 30 s, since lock operations run over several
        // steps.
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            // Fails the test once the deadline passes with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the looper's clock 5 ms and sleeps 5 ms of real time, so posted
            // tasks and background threads move on together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    /**
     * Measuring and laying the list out at 1000 by 2000 px makes the RecyclerView bind its rows; a
     * position with no bound row gives an empty string.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row == null ? "" : ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    /**
     * The lock-state text of that row, empty while the row is not bound.
     */
    private static String lockState(RecyclerView locks, int position) {
        return rowText(locks, position, com.norravia.sdk.R.id.txtLockState);
    }

    /** The names of the locks the list shows. */
    private static List<String> lockNames(RecyclerView locks) {
        // One name per adapter item, in adapter order, including rows that are not bound (they
        // give an empty string).
        List<String> names = new ArrayList<>();
        for (int i = 0; i < locks.getAdapter().getItemCount(); i++)
            names.add(rowText(locks, i, com.norravia.sdk.R.id.txtLockName));
        return names;
    }

    /** Taps the lock's image in that row of the list, as a resident toggles it. */
    private static void tapLock(RecyclerView locks, int position) {
        // Called only to lay the list out so the row's view holder exists before the click.
        rowText(locks, position, com.norravia.sdk.R.id.txtLockName);
        locks.findViewHolderForAdapterPosition(position).itemView.findViewById(com.norravia.sdk.R.id.lockImageContainer).performClick();
    }

    /** Leaves the lock list by Back, which closes its lock connections; they would outlive the test otherwise. */
    private static void leave(ActivityController<SmartHomeBLELocksActivity> lockList) throws InterruptedException {
        // Back starts closing the lock connections, and the screen finishes after that.
        lockList.get().getOnBackPressedDispatcher().onBackPressed();
        pumpUntil(() -> lockList.get().isFinishing());
        // Both lock ids are uncached so the next test builds new lock objects.
        LockProvider.INSTANCE.unCache(LOCK_ID);
        LockProvider.INSTANCE.unCache(BACK_LOCK_ID);
    }

    /** The unit's BLE lock in range of the phone, with the pass that names the lock cloud. */
    private SimulatedLock installLock(LockCloud cloud) throws Exception {
        // The pass fields tell the lock SDK which lock-cloud endpoint, key and token to use.
        JsonObject pass = new JsonObject();
        pass.addProperty("ApiRoot", cloud.apiRoot());
        pass.addProperty("ApiKey", cloud.apiKey());
        pass.addProperty("PubKey", cloud.publicKeyHex());
        // The token expires one hour after now, in seconds since the epoch.
        pass.addProperty("AccessToken", cloud.issueToken("u-2001", System.currentTimeMillis() / 1000 + 3600));
        JsonObject blePass = new JsonObject();
        // The pass is stored as a JSON string under HublessLock, not as a nested object.
        blePass.addProperty("HublessLock", pass.toString());
        smartHome().add("BLEPass", blePass);
        // Grants the Bluetooth and location permissions the lock SDK checks before scanning or
        // connecting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Gives the active network the internet capability, so the app treats the phone as online.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // Clears AugustBluetoothManager's static instance by reflection, so the next use builds a
        // new manager that sees this test's lock.
        Field instance = AugustBluetoothManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Puts the front-door lock in range with its offline key loaded.
        return new SimulatedLock(MAC).withOfflineKey(1, LOADED_KEY).install(RuntimeEnvironment.getApplication());
    }

    /** Opens the lock list from the home screen (signing in first) for a unit with these BLE locks. */
    private ActivityController<SmartHomeBLELocksActivity> openLockList(String... locks) {
        // Replaces any earlier BLELocks entry with an array of the given entries, in order.
        smartHome().add("BLELocks", JsonParser.parseString("{\"BLELock\": [" + String.join(",", locks) + "]}"));
        // Reuses an existing sign-in if the test already has one.
        if (home == null)
            signInAtSecondProfile();
        home.openSmartHomeUnified();
        SignedIn.waitFor(() -> started(SmartHomeBLELocksActivity.class) != null);
        // started() left the lock-list intent at the head of the queue, so this call takes exactly
        // that intent.
        ActivityController<SmartHomeBLELocksActivity> lockList = Robolectric.buildActivity(SmartHomeBLELocksActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        SignedIn.idle();
        return lockList;
    }

    /** The lock SDK's record of this device's registration for the unit, or null. */
    private static SmartHomeData registeredDevice() {
        // The lock SDK names its database after its web-service URL, so this opens the same
        // database the SDK writes to.
        SmartHomeDataTable table = new SmartHomeDataTable(RuntimeEnvironment.getApplication(),
                com.norravia.sdk.homeiqrc.utils.Common.getDynamicDatabaseName(HomeIQSDK.getConfig().getWebServiceUrl(), null));
        table.open();
        try {
            return table.getSmartHomeDataByPmuserexresxrefid(HomeIQSDK.getConfig().getPmuserexresxrefid());
        } finally {
            table.close();
        }
    }

    /** Android binds the lock list to this polling service. */
    private static void bindable(Class<? extends android.app.Service> type) {
        // Creates the service, then registers its binder so a bindService for this intent receives
        // it.
        android.app.Service service = Robolectric.setupService(type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RuntimeEnvironment.getApplication(), type), new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(null));
    }

    /** The latest dialog is showing and one of its texts contains that text. */
    private static boolean dialogShows(String text) {
        // Checks every TextView in the dialog's decor view, not just its message.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(view -> view.getText().toString().contains(text));
    }

    private JsonObject smartHome() {
        // The unit's smartHome object inside the HomeApi store; tests change it in place before
        // the app reads it.
        return HomeApi.of(api).store.getAsJsonObject("profiles").getAsJsonObject(UNIT).getAsJsonObject("smartHome");
    }

    private List<String> openSmartHomeScreen() {
        signInAtSecondProfile();
        return reopenSmartHomeScreen();
    }

    /** Taps the Smart Home tile's action on the home screen and opens the screen it starts. */
    private List<String> reopenSmartHomeScreen() {
        home.openSmartHomeUnified();
        return openStartedScreen();
    }

    /**
     * Waits for the started BlankActivity, builds it, then removes its intent from home's queue so
     * later started() calls do not find it again.
     */
    private List<String> openStartedScreen() {
        SignedIn.waitFor(() -> started(BlankActivity.class) != null);
        screen = Robolectric.buildActivity(BlankActivity.class, started(BlankActivity.class)).setup();
        shadowOf(home).getNextStartedActivity();
        // Waits for more than one visible text, which means the device rows have loaded.
        SignedIn.waitFor(() -> texts().size() > 1);
        return texts();
    }

    private void signInAtSecondProfile() {
        // Home is built from the intent that sign-in started, and then starts profile selection
        // for a result.
        controller = Robolectric.buildActivity(HomeActivity.class, SignedIn.homeIntent(server, BEN, BEN_PASSWORD)).setup();
        home = controller.get();
        Intent selection = shadowOf(home).getNextStartedActivityForResult().intent;
        try (ActivityController<ProfileSelectionActivity> chooser = Robolectric.buildActivity(ProfileSelectionActivity.class, selection).setup()) {
            // The first ListView in the chooser's content holds the profiles.
            ListView list = find(chooser.get().findViewById(android.R.id.content), ListView.class).get(0);
            // Clicks position 1 with id 1, the second profile, the one startServer enabled for
            // smart home.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            // Hands the chooser's result back to home as Android would after it finishes.
            shadowOf(home).receiveResult(selection, Activity.RESULT_OK, shadowOf(chooser.get()).getResultIntent());
        }
        // Waits until the app has requested both the menu and the smart-home info for the chosen
        // profile.
        SignedIn.waitFor(() -> api.received.contains("GetMenuSet") && api.received.contains("GetSmartHomeInfo"));
        SignedIn.idle();
    }

    /** The next started activity of that type, skipping others. */
    private Intent started(Class<?> type) {
        // Discards started intents of other classes, and those without a component, until a match
        // or an empty queue, which gives null.
        Intent intent = shadowOf(home).peekNextStartedActivity();
        while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()))) {
            shadowOf(home).getNextStartedActivity();
            intent = shadowOf(home).peekNextStartedActivity();
        }
        return intent;
    }

    /**
     * Texts of the visible TextViews on the device screen, in depth-first view order.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(screen.get().findViewById(android.R.id.content), TextView.class))
            if (view.isShown())
                texts.add(view.getText().toString());
        return texts;
    }

    private void click(String text) {
        // Uses the first visible text equal to this label.
        click(text, texts().indexOf(text));
    }

    /** Clicks the visible text view at that index of texts(). */
    private void click(String text, int index) {
        List<TextView> views = new ArrayList<>();
        for (TextView view : find(screen.get().findViewById(android.R.id.content), TextView.class))
            if (view.isShown())
                views.add(view);
        // Asserts the view at that index has the expected text before clicking it.
        assertEquals(text, views.get(index).getText().toString());
        views.get(index).performClick();
        SignedIn.idle();
    }

    /**
     * Returns every matching view depth-first, the view itself before its children, unlike
     * SignedIn.find, which returns only the first.
     */
    private static <V extends View> List<V> find(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }
}
