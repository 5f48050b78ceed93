package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.SmartHomeLoggerImpl;
import com.evremex.systems.rentcafe.resident.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.views.ProfileSelectionActivity;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norravia.sdk.HomeIQSDK;
import com.norravia.sdk.SmartHomeBLELocksActivity;
import com.norravia.sdk.homeiqrc.classes.BLELockData;
import com.norravia.sdk.utils.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import standin.HomeApi;
import standin.ResidentApi;
import standin.StandInServer;

/** The smart-home jobs from the home screen's Smart Home tile, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeTest {
    private static final String BEN = "ben.ortiz@example.com";
    private static final String BEN_PASSWORD = "Harbor#77";

    private StandInServer server;
    private ResidentApi api;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private ActivityController<BlankActivity> screen;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        api = ResidentApi.of(server);
        api.resident(BEN).getAsJsonArray("profiles").get(1).getAsJsonObject().addProperty("ShouldShowSmartHome", true);
    }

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
        List<String> rows = openSmartHomeScreen();
        assertTrue(rows.contains("Lock L-302"));
        assertTrue(rows.contains("Thermostat T-302"));
        assertTrue(rows.contains("Kitchen leak sensor (WaterSensor)"));
        assertTrue(rows.contains("Smart home FAQ"));
        // The gym may be unlocked remotely all day; the roof deck never; remote unlock of the unit lock is allowed.
        assertEquals(rows.indexOf("Lock L-302") + 1, rows.indexOf("Remote unlock available"));
        assertTrue(rows.get(rows.indexOf("Fitness Center") + 1).startsWith("Remote unlock available "));
        assertEquals("Add to favorites", rows.get(rows.indexOf("Roof Deck") + 1));

        click("Smart home FAQ");
        Intent faq = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("https://help.harborlofts.example/smart-home", faq.getDataString());
    }

    @Test
    public void smartHomeWithBleLocksStartsTheSdkLockList() {
        smartHome().add("BLELocks", JsonParser.parseString("{\"BLELock\": {\"DeviceType\": \"Lock\", \"DeviceId\": \"B-302\","
                + " \"HubLessLockId\": \"hl-302\", \"DeviceName\": \"Front door\", \"ProviderName\": \"Tallevo\", \"AccessPin\": \"4821\","
                + " \"SupportedOperations\": {\"Operation\": [\"Lock\", \"Unlock\"]}, \"Is24hrsSet\": 1}}"));
        smartHome().add("AccessSetup", JsonParser.parseString("{\"PropertyTimezone\": \"America/Chicago\", \"LimitVisitorHours\": 4}"));
        ShadowLog.clear();
        signInAtSecondProfile();
        home.openSmartHomeUnified();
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
    //endregion

    //region Rules
    @Test
    public void aFavouriteAmenitySpaceIsListedFirstAndStaysSo() {
        // Favourites are kept only under a numeric profile id, as the real server gives; the seed's ids are not.
        api.resident(BEN).getAsJsonArray("profiles").get(1).getAsJsonObject().addProperty("PmUserExResXRefId", "5003102");
        HomeApi.of(api).store.getAsJsonObject("profiles").add("5003102", HomeApi.of(api).store.getAsJsonObject("profiles").get("5003-102"));
        List<String> rows = openSmartHomeScreen();
        assertTrue(rows.indexOf("Fitness Center") < rows.indexOf("Roof Deck"));
        click("Add to favorites", rows.indexOf("Roof Deck") + 1);
        rows = texts();
        assertTrue(rows.indexOf("Roof Deck") < rows.indexOf("Fitness Center"));
        assertEquals("Remove from favorites", rows.get(rows.indexOf("Roof Deck") + 1));

        screen.close();
        screen = null;
        rows = reopenSmartHomeScreen();
        assertTrue("kept for the resident", rows.indexOf("Roof Deck") < rows.indexOf("Fitness Center"));
        click("Remove from favorites", rows.indexOf("Roof Deck") + 1);
        assertTrue(texts().indexOf("Fitness Center") < texts().indexOf("Roof Deck"));
    }

    @Test
    public void anOfflineHubIsAnnouncedAndOffersNoRemoteUnlock() {
        smartHome().addProperty("IsHubOffline", true);
        List<String> rows = openSmartHomeScreen();
        assertTrue(rows.contains(home.getString(R.string.smart_home_hub_offline)));
        assertTrue(rows.contains("Lock L-302"));
        assertFalse(rows.stream().anyMatch(row -> row.startsWith("Remote unlock available")));
    }

    @Test
    public void aServerRefusalIsShownInPlaceOfTheDevices() {
        signInAtSecondProfile();
        api.resident(BEN).getAsJsonArray("profiles").get(1).getAsJsonObject().addProperty("ShouldShowSmartHome", false);
        home.openSmartHomeUnified();
        openStartedScreen();
        List<String> rows = texts();
        assertTrue(rows.contains("Smart home is not set up for your unit."));
        assertFalse(rows.contains("Lock L-302"));
    }
    //endregion

    private JsonObject smartHome() {
        return HomeApi.of(api).store.getAsJsonObject("profiles").getAsJsonObject("5003-102").getAsJsonObject("smartHome");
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

    private List<String> openStartedScreen() {
        SignedIn.waitFor(() -> started(BlankActivity.class) != null);
        screen = Robolectric.buildActivity(BlankActivity.class, started(BlankActivity.class)).setup();
        shadowOf(home).getNextStartedActivity();
        SignedIn.waitFor(() -> texts().size() > 1);
        return texts();
    }

    private void signInAtSecondProfile() {
        controller = Robolectric.buildActivity(HomeActivity.class, SignedIn.homeIntent(server, BEN, BEN_PASSWORD)).setup();
        home = controller.get();
        Intent selection = shadowOf(home).getNextStartedActivityForResult().intent;
        try (ActivityController<ProfileSelectionActivity> chooser = Robolectric.buildActivity(ProfileSelectionActivity.class, selection).setup()) {
            ListView list = find(chooser.get().findViewById(android.R.id.content), ListView.class).get(0);
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            shadowOf(home).receiveResult(selection, Activity.RESULT_OK, shadowOf(chooser.get()).getResultIntent());
        }
        SignedIn.waitFor(() -> api.received.contains("GetMenuSet") && api.received.contains("GetSmartHomeInfo"));
        SignedIn.idle();
    }

    /** The next started activity of that type, skipping others. */
    private Intent started(Class<?> type) {
        Intent intent = shadowOf(home).peekNextStartedActivity();
        while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()))) {
            shadowOf(home).getNextStartedActivity();
            intent = shadowOf(home).peekNextStartedActivity();
        }
        return intent;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(screen.get().findViewById(android.R.id.content), TextView.class))
            if (view.isShown())
                texts.add(view.getText().toString());
        return texts;
    }

    private void click(String text) {
        click(text, texts().indexOf(text));
    }

    /** Clicks the visible text view at that index of texts(). */
    private void click(String text, int index) {
        List<TextView> views = new ArrayList<>();
        for (TextView view : find(screen.get().findViewById(android.R.id.content), TextView.class))
            if (view.isShown())
                views.add(view);
        assertEquals(text, views.get(index).getText().toString());
        views.get(index).performClick();
        SignedIn.idle();
    }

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
