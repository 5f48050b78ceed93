package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.controls.IconTileView;
import com.evremex.systems.rentcafe.resident.controls.RadioBalanceView;
import com.evremex.systems.rentcafe.resident.views.PaymentMakeOneTimeActivity;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.PaymentsApi;
import standin.ResidentApi;
import standin.StandInServer;

/** Payments from the home screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    private StandInServer server;
    private ResidentApi api;
    private ActivityController<HomeActivity> home;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        api = ResidentApi.of(server);
    }

    @After
    public void stop() {
        if (home != null) home.close();
        server.close();
    }

    private JsonObject profile(String email) {
        return api.resident(email).getAsJsonArray("profiles").get(0).getAsJsonObject();
    }

    /** The name card's Pay button, and the one-time payment activity it starts, loaded. */
    private PaymentMakeOneTimeActivity openPayment(String email, String password) {
        home = SignedIn.home(server, email, password);
        home.get().findViewById(R.id.btn_fragment_home_payment).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(PaymentMakeOneTimeActivity.class.getName(), intent.getComponent().getClassName());
        PaymentMakeOneTimeActivity pay = Robolectric.buildActivity(PaymentMakeOneTimeActivity.class, intent).setup().get();
        SignedIn.waitFor(() -> pay.findViewById(R.id.btn_fragment_payment_make_one_time_select_payment_account) != null);
        return pay;
    }

    private static IconTileView tile(View root, String numberEnd) {
        ViewGroup grid = root.findViewById(R.id.grid_fragment_payment_accounts);
        if (grid == null) return null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof IconTileView && ((IconTileView) child).getSubHeader().getText().toString().endsWith(numberEnd))
                return (IconTileView) child;
        }
        return null;
    }

    @Test
    public void oneTimePaymentOfTheBalanceByCardLowersTheBalance() {
        PaymentMakeOneTimeActivity pay = openPayment("ana.lee@example.com", "Sunrise#2024");
        RadioBalanceView balance = pay.findViewById(R.id.rbv_CurrentBalance);
        balance.performClick();
        pay.findViewById(R.id.btn_fragment_payment_make_one_time_select_payment_account).performClick();
        SignedIn.idle();
        System.out.println("DBG received " + api.received);
        System.out.println("DBG frags " + pay.getSupportFragmentManager().getFragments());
        ViewGroup g = pay.findViewById(R.id.grid_fragment_payment_accounts);
        System.out.println("DBG grid " + (g == null ? null : g.getChildCount()));
        if (g != null) for (int i = 0; i < g.getChildCount(); i++) System.out.println("DBG child " + g.getChildAt(i) + " " + (g.getChildAt(i) instanceof IconTileView ? ((IconTileView) g.getChildAt(i)).getSubHeader().getText() : ""));
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("DBG dialog " + d + " " + d.isShowing());
        SignedIn.waitFor(() -> tile(pay.getWindow().getDecorView(), "1111") != null);
        tile(pay.getWindow().getDecorView(), "1111").performClick();
        SignedIn.idle();
        pay.findViewById(R.id.btn_fragment_payment_accounts_continue).performClick();
        SignedIn.waitFor(() -> pay.findViewById(R.id.btn_fragment_payment_make_one_time_confirm_payment) != null);
        pay.findViewById(R.id.btn_fragment_payment_make_one_time_confirm_payment).performClick();
        SignedIn.idle();
        System.out.println("DBG2 received " + api.received);
        System.out.println("DBG2 frags " + pay.getSupportFragmentManager().getFragments());
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("DBG2 dialog " + d + " " + d.isShowing());
        SignedIn.waitFor(() -> profile("ana.lee@example.com").get("AccountBalance").getAsDouble() == 0);
    }
}
