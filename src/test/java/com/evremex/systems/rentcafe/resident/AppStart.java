/*
 * A Robolectric test that finds the launcher activity in the manifest, starts it against a local
 * StandInServer, prints every visible non-empty text of its first screen, and checks that the
 * landing screen with its sign-in and sign-up buttons is showing. The server URLs are written into
 * Common's static fields before the activity is built, so its first requests go to that server.
 */
package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.evremex.systems.rentcafe.resident.utils.Common;

import standin.ResidentApi;
import standin.SmartHomeApi;
import standin.StandInServer;

/**
 * The start: starts the stand-in server, points the app's settings at it, launches the manifest's
 * MAIN/LAUNCHER activity the way Android would (Robolectric is the host) and prints what the first
 * screen holds. README: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launcherOpensLandingScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's own manifest, so another app's launcher can't
        // answer.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        // If resolution fails, the test stops here with this message, before the null would be
        // dereferenced.
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launcher);
        // Makes the intent explicit, naming the resolved class, just as the system does when it
        // launches an app.
        main.setClassName(context, launcher.activityInfo.name);
        // The resolved name must load as an Activity subclass for buildActivity to accept it; the
        // cast itself is unchecked.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // Try-with-resources closes the controller first and then the server, the reverse of how
        // they were opened. withServer runs inside the resource list, so the URLs are set before
        // setup creates the activity.
        try (StandInServer server = StandInServer.start();
             ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, withServer(server, main)).setup()) {
            // Runs the work queued on the main looper, such as fragment transactions and posted
            // messages, so the screen is complete before it is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            Activity activity = controller.get();
            System.out.println("[start] " + launcher.activityInfo.name + " shows:");
            print(activity.getWindow().getDecorView(), "  ");
            FragmentActivity host = (FragmentActivity) activity;
            // The landing screen is recognised by the fragment tag "login_main" in the support
            // fragment manager.
            assertNotNull("landing screen not shown", host.getSupportFragmentManager().findFragmentByTag("login_main"));
            View signIn = activity.findViewById(R.id.btn_fragment_login_main_sign_in);
            View signUp = activity.findViewById(R.id.btn_fragment_login_main_sign_up);
            assertEquals(View.VISIBLE, signIn.getVisibility());
            assertEquals(View.VISIBLE, signUp.getVisibility());
        }
    }

    /** Points the app's web-service setting at the stand-in server. */
    private static Intent withServer(StandInServer server, Intent main) {
        // These are static, so the change holds for the whole process until some other code sets
        // them again.
        Common.WEB_SERVICE_URL = ResidentApi.url(server);
        Common.SMART_HOME_URL = SmartHomeApi.url(server);
        System.out.println("[start] stand-in server at " + server.baseUrl());
        return main;
    }

    /**
     * Walks the view tree depth first. A hidden view is skipped together with all its children,
     * and only TextViews with text are printed. The indent stays the same at every depth.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
