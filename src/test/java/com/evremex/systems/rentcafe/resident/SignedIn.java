package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ResidentApi;
import standin.StandInServer;

/**
 * Test helper for the jobs that start on the home screen: points the app at the stand-in server,
 * signs a seeded resident in from the landing screen the way a person does, and opens HomeActivity
 * with the intent the sign-in started.
 */
public final class SignedIn {
    private SignedIn() {}

    /** The intent LoginActivity starts HomeActivity with after e-mail and password sign-in. */
    public static Intent homeIntent(StandInServer server, String email, String password) {
        Common.WEB_SERVICE_URL = ResidentApi.url(server);
        try (ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup()) {
            LoginActivity activity = login.get();
            idle();
            shadowOf(activity).getNextStartedActivity(); // the notification permission prompt
            if (activity.findViewById(R.id.btn_fragment_login_main_sign_in) != null) // a returning user starts on the e-mail step
                activity.findViewById(R.id.btn_fragment_login_main_sign_in).performClick();
            idle();
            ((EditText) activity.findViewById(R.id.txt_fragment_login_email)).setText(email);
            activity.findViewById(R.id.btn_fragment_login_email_next).performClick();
            waitFor(() -> activity.findViewById(R.id.txt_fragment_login_email_password) != null
                    && activity.findViewById(R.id.txt_fragment_login_email_password).isShown());
            ((EditText) activity.findViewById(R.id.txt_fragment_login_email_password)).setText(password);
            activity.findViewById(R.id.btn_fragment_login_email_password_sign_in).performClick();
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent home = shadowOf(activity).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
            return home;
        }
    }

    /** Signs in and opens the home screen; close the controller when done. */
    public static ActivityController<HomeActivity> home(StandInServer server, String email, String password) {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, homeIntent(server, email, password)).setup();
        idle();
        return home;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper while background tasks run, until the condition holds (30 s at most).
     * The app's clock moves on with real time meanwhile, as on a device, so that the app's own timed
     * waits (e.g. for the portal session) end.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        long last = System.nanoTime();
        while (true) {
            long now = System.nanoTime();
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
            last = now;
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Clicks the home drawer's item with that content description (a group without children, or a
     * group's child) and opens the screen it starts; its controller is added to opened.
     */
    public static Activity openFromDrawer(HomeActivity home, int contentDescription, List<? super ActivityController<? extends Activity>> opened) {
        String wanted = home.getString(contentDescription);
        ExpandableListView drawer = find(home.findViewById(R.id.cnv_activity_home_nav_view), ExpandableListView.class);
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            View groupView = adapter.getGroupView(group, false, null, drawer);
            if (wanted.contentEquals(String.valueOf(groupView.getContentDescription())) && adapter.getChildrenCount(group) == 0) {
                drawer.performItemClick(new View(home), drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), adapter.getGroupId(group));
                return start(shadowOf(home).getNextStartedActivity(), opened);
            }
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                if (wanted.equals(((CustomNavigationView.GridLink) adapter.getChild(group, child)).getContentDescription())) {
                    drawer.expandGroup(group);
                    drawer.performItemClick(new View(home), drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), adapter.getChildId(group, child));
                    return start(shadowOf(home).getNextStartedActivity(), opened);
                }
            }
        }
        throw new AssertionError("no drawer item " + wanted);
    }

    /** Opens the screen the intent starts, the way Android would; its controller is added to opened. */
    public static Activity start(Intent intent, List<? super ActivityController<? extends Activity>> opened) {
        assertNotNull(intent);
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            opened.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The first view of that type in the tree, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
