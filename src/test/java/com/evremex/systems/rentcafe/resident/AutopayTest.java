package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.PaymentsApi;
import standin.ResidentApi;
import standin.StandInServer;

/** Autopay from the home screen's name card against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AutopayTest {
    private static final String ANA = "ana.lee@example.com";

    private StandInServer server;
    private ResidentApi api;
    private ActivityController<HomeActivity> home;
    private ActivityController<BlankActivity> screen;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        api = ResidentApi.of(server);
    }

    @After
    public void stop() {
        if (screen != null) screen.close();
        if (home != null) home.close();
        server.close();
    }

    private JsonObject data() {
        return PaymentsApi.of(server).store.getAsJsonObject("profiles").getAsJsonObject("5001-101");
    }

    /** The name card's AutoPay button and the screen it opens, with charges and account loaded. */
    private Activity openAutopay() {
        home = SignedIn.home(server, ANA, "Sunrise#2024");
        home.get().findViewById(R.id.btn_fragment_home_autopay).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(BlankActivity.class, intent).setup();
        Activity activity = screen.get();
        SignedIn.waitFor(() -> texts(activity.getWindow().getDecorView()).contains("Parking")
                && texts(activity.getWindow().getDecorView()).contains("XXXX-6789"));
        return activity;
    }

    private static void fill(Activity activity, String payOnDay, String percentage) {
        ((EditText) activity.findViewById(R.id.txt_fragment_payment_autopay_pay_on_day)).setText(payOnDay);
        ((EditText) activity.findViewById(R.id.txt_fragment_payment_autopay_percentage)).setText(percentage);
    }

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

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && !(view instanceof EditText) && view.getVisibility() == View.VISIBLE)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void aFixedAutopayOfTheMonthlyChargesIsSaved() {
        Activity activity = openAutopay();
        fill(activity, "5", "");
        activity.findViewById(R.id.btn_fragment_payment_autopay_fixed).performClick();
        dialogWith(activity.getString(R.string.payment_autopay_saved));
        assertTrue(dialogWith("A confirmation email has been sent.").contains("A confirmation email has been sent."));
        assertEquals("Fixed", data().getAsJsonObject("autopay").get("Type").getAsString());
        assertEquals(1245.00, data().getAsJsonObject("autopay").get("Amount").getAsDouble(), 0.001);
        assertEquals(5, data().getAsJsonObject("autopay").get("PayOnDay").getAsInt());
    }

    @Test
    public void aPayWhatIOweAutopayShowsItsTermsThenIsSavedAndDeleted() {
        Activity activity = openAutopay();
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
        assertFalse(data().has("autopay"));

        activity.findViewById(R.id.btn_fragment_payment_autopay_save).performClick();
        dialogWith(activity.getString(R.string.payment_autopay_saved));
        assertEquals("PWIO", data().getAsJsonObject("autopay").get("Type").getAsString());
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.btn_fragment_payment_autopay_delete).performClick();
        dialogWith(activity.getString(R.string.payment_autopay_deleted));
        assertFalse(data().has("autopay"));
    }

    @Test
    public void aMissingPercentageIsRefusedWithTheAppsOwnMessage() {
        Activity activity = openAutopay();
        fill(activity, "3", "");
        activity.findViewById(R.id.btn_fragment_payment_autopay_pwio).performClick();
        dialogWith(activity.getString(R.string.payment_autopay_pwio_percent_required));
        assertFalse(data().has("autopay"));
    }

    @Test
    public void aPayOnDayOutside1To31IsRefused() {
        Activity activity = openAutopay();
        fill(activity, "40", "100");
        activity.findViewById(R.id.btn_fragment_payment_autopay_variable).performClick();
        dialogWith(activity.getString(R.string.payment_autopay_variable_pay_day_invalid_1));
        activity.findViewById(R.id.btn_fragment_payment_autopay_fixed).performClick();
        dialogWith("Please enter pay on in the range 1-31.");
        assertFalse(data().has("autopay"));
    }
}
