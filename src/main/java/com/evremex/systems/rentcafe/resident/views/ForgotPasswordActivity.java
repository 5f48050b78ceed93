/*
 * Runs the forgot-password flow in a single container and picks the fragment to show from the
 * launching intent. A data URI with a non-empty "key" query parameter opens the new-password
 * fragment. An intent with no data opens the email fragment. A URI without a usable key shows an
 * invalid-link dialog instead. onCreate passes its own intent through onNewIntent, so launch and
 * re-delivered intents follow the same routing. While started, the activity listens on a local
 * broadcast filter, shows a flag for the country stored through Common, and offers Back to the
 * fragment in the container first, which may refuse it.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;

public class ForgotPasswordActivity extends AppCompatActivity {

    /**
     * Built once around this activity and registered only between onStart and onStop, so
     * broadcasts on the filter reach it only while the activity is started.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Change status bar's color to match action bar's color
        Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set for setStatusBarColor on the next line
        // to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(ForgotPasswordActivity.this, R.color.background_dark_content));

        // Reusing onNewIntent for the launch intent places the first fragment here. Because
        // savedInstanceState is not checked, on recreation this replace also runs over whatever
        // fragment the manager restored.
        onNewIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The filter string has to match the action the senders broadcast with. This registration
        // is paired with the unregister in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Balances the registration in onStart, so the receiver is detached each time the activity
        // stops and is not registered twice on the next start.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //Loading forgot password - new password fragment
        if(intent != null && intent.getData() != null) {
            // Any intent carrying a data URI is treated as a reset link. A query of key=abc gives
            // "abc". A URI with no key parameter gives null, and an empty key= gives "". Both of
            // those lead to the invalid-link dialog.
            String _key = intent.getData().getQueryParameter("key");
            if(_key != null && _key.length() > 0) {
                Fragment _new_password_fragment = ForgotPasswordNewPasswordFragment.newInstance(_key);
                FragmentTransaction _transaction = getSupportFragmentManager().beginTransaction();
                _transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // replace keeps a single step fragment in the container. No back-stack entry is
                // added, so Back from here goes to finish() in onBackPressed unless the fragment
                // vetoes it.
                _transaction.replace(R.id.container_activity_forgot_password, _new_password_fragment, "user_forgot_password_new_password");
                _transaction.commit();
            }
            else {
                // No fragment is placed in this branch, so on a first launch the dialog is shown
                // over an empty container.
                Common.createInformationDialog(this, "", getString(R.string.forgot_password_invalid_link));
            }
        }
        //Loading forgot password - email fragment
        else {
            // Also reached when the intent itself is null.
            Fragment _email_fragment = ForgotPasswordEmailFragment.newInstance();
            FragmentTransaction _transaction = getSupportFragmentManager().beginTransaction();
            _transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            _transaction.replace(R.id.container_activity_forgot_password, _email_fragment, "forgot_password_email");
            _transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The stored country only chooses the flag icon. invalidateOptionsMenu after a selection
        // makes this method run again with the new value.
        Common.WebServiceServerCountry selectedCountry = Common.getCountry(ForgotPasswordActivity.this);
        getMenuInflater().inflate(R.menu.activity_forgot_password, menu);

        // The US flag is the fallback when the stored country matches none of the cases below.
        int iconResourse = R.drawable.ic_action_flag_us;
        switch (selectedCountry) {
            case US:
                iconResourse = R.drawable.ic_action_flag_us;
                break;
            case COLOMBIA:
                iconResourse = R.drawable.ic_action_flag_col;
                break;
            case AUSTRALIA:
                iconResourse = R.drawable.ic_action_flag_au;
                break;
            case DENMARK:
                iconResourse = R.drawable.ic_action_flag_den;
                break;
            case CANADA:
                iconResourse = R.drawable.ic_action_flag_ca;
                break;
            case TRINIDAD_TOBAGO:
                iconResourse = R.drawable.ic_action_flag_tt;
                break;
            case FRANCE:
                iconResourse = R.drawable.ic_action_flag_fr;
                break;
            case MEXICO:
                iconResourse = R.drawable.ic_action_flag_mex;
                break;
            case UK:
                iconResourse = R.drawable.ic_action_flag_uk;
                break;
            case UAE:
                iconResourse = R.drawable.ic_action_flag_uae;
                break;
            case INDIA:
                iconResourse = R.drawable.ic_action_flag_in;
                break;
            case GERMANY:
                iconResourse = R.drawable.ic_action_flag_de;
                break;
            case SPAIN:
                iconResourse = R.drawable.ic_action_flag_es;
                break;
            case SWEDEN:
                iconResourse = R.drawable.ic_action_flag_swe;
                break;
            case BELGIUM:
                iconResourse = R.drawable.ic_action_flag_bel;
                break;
            case NETHERLANDS:
                iconResourse = R.drawable.ic_action_flag_nl;
                break;
            case PORTUGAL:
                iconResourse = R.drawable.ic_action_flag_prt;
                break;
            case ITALY:
                iconResourse = R.drawable.ic_action_flag_it;
                break;
            case QATAR:
                iconResourse = R.drawable.ic_action_flag_qa;
                break;
            case CHILE:
                iconResourse = R.drawable.ic_action_flag_chl;
                break;
            case POLAND:
                iconResourse = R.drawable.ic_action_flag_pl;
                break;
            case AUSTRIA:
                iconResourse = R.drawable.ic_action_flag_aut;
                break;
            case IRELAND:
                iconResourse = R.drawable.ic_action_flag_irl;
                break;
        }

        // Any positive white-label company or property id hides the country picker, so the country
        // cannot be changed from this screen in that mode. The icon is still set on the hidden
        // item.
        final boolean whiteLabelMode = Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0;
        MenuItem _country_item = menu.findItem(R.id.action_country);
        _country_item.setVisible(!whiteLabelMode);
        _country_item.setIcon(iconResourse);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar is handled as Back, so it also goes through the fragment veto in
        // onBackPressed.
        if(item.getItemId() == android.R.id.home) {
            Common.hideSoftKeyboard(ForgotPasswordActivity.this);
            onBackPressed();
            return true;
        }
        else if(item.getItemId() == R.id.action_country) {
            AlertDialog.Builder countryDialog = new AlertDialog.Builder(ForgotPasswordActivity.this);
            countryDialog.setTitle(R.string.login_select_country);
            // `which` is the position tapped in R.array.countries, so these cases must stay in the
            // same order as that array's entries. For example, tapping the fourth entry (which ==
            // 3) stores CANADA.
            countryDialog.setItems(R.array.countries, (dialog, which) -> {
                switch (which) {
                    case 0:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.AUSTRALIA);
                        break;
                    case 1:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.AUSTRIA);
                        break;
                    case 2:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.BELGIUM);
                        break;
                    case 3:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.CANADA);
                        break;
                    case 4:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.CHILE);
                        break;
                    case 5:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.COLOMBIA);
                        break;
                    case 6:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.DENMARK);
                        break;
                    case 7:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.FRANCE);
                        break;
                    case 8:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.GERMANY);
                        break;
                    case 9:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.INDIA);
                        break;
                    case 10:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.IRELAND);
                        break;
                    case 11:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.ITALY);
                        break;
                    case 12:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.MEXICO);
                        break;
                    case 13:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.NETHERLANDS);
                        break;
                    case 14:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.POLAND);
                        break;
                    case 15:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.PORTUGAL);
                        break;
                    case 16:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.QATAR);
                        break;
                    case 17:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.SPAIN);
                        break;
                    case 18:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.SWEDEN);
                        break;
                    case 19:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.TRINIDAD_TOBAGO);
                        break;
                    case 20:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.UAE);
                        break;
                    case 21:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.UK);
                        break;
                    case 22:
                        Common.setCountry(ForgotPasswordActivity.this, Common.WebServiceServerCountry.US);
                        break;
                    default:
                        // A position past 22 stores nothing, but the menu is still refreshed
                        // below.
                        break;
                }

                // Makes onCreateOptionsMenu run again so the flag icon shows the newly stored
                // country.
                invalidateOptionsMenu();
            });
            AlertDialog dialog = countryDialog.create();
            dialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The fragment currently in R.id.container_activity_forgot_password can veto Back. If it
        // implements OnBackClickListener and returns false, nothing happens.
        final Fragment _fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_forgot_password);

        boolean _back_button_blocked = false;
        if(_fragment instanceof Common.OnBackClickListener) {
            if(!((Common.OnBackClickListener)_fragment).onBackClicked())
                _back_button_blocked = true;
        }

        if(!_back_button_blocked) {
            // With back-stack entries, the default handling pops the last one. With none, as after
            // the transactions in onNewIntent, the activity closes.
            if(getSupportFragmentManager().getBackStackEntryCount() > 0)
                super.onBackPressed();
            else
                finish();
        }
    }
}
