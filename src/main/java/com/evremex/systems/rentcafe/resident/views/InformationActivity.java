/*
 * Hosts the information screens. It reads the optional profile, guarantor resident, terms, privacy
 * and title extras from its launching intent, then places an InformationMenuFragment in the
 * content container and passes it the terms, privacy text and title. Choosing a page in that menu
 * pushes an InformationFragment into the same container with a back-stack entry. Back presses
 * reach this activity first and are handed to the fragment on screen if it implements
 * Common.OnBackClickListener. A local broadcast receiver is active only between onStart and
 * onStop.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.utils.Common;

public class InformationActivity extends AppCompatActivity {

    /**
     * These keys are also used as fragment argument keys by InformationMenuFragment and
     * InformationFragment, so changing one affects all three classes.
     */
    public final static String BUNDLE_KEY_TERMS = "bundle_key_terms";
    public final static String BUNDLE_KEY_PRIVACY = "bundle_key_privacy";
    public final static String BUNDLE_KEY_CUSTOM_TITLE = "bundle_key_custom_title";

    /**
     * Null unless the intent carries the terms extra; it is passed unchanged to the menu fragment,
     * which forwards it to each page.
     */
    private String mTermsAndCondition;
    private String mPrivacyPolicy;

    /**
     * Never null after onCreate, because a default ResidentProfile replaces it when the extra is
     * absent, so getResidentProfile callers need no null check; mResident stays null when its
     * extra is missing.
     */
    private ResidentProfile mProfile;
    private GuarantorResident mResident;

    public ResidentProfile getResidentProfile() {
        return mProfile;
    }
    public GuarantorResident getGuarantorResident() {return mResident;}

    private BottomMenuBar mBottomMenuBar;
    public BottomMenuBar getBottomMenuBar() { return mBottomMenuBar; }

    /**
     * Built with this activity when the field is initialised; registered in onStart and
     * unregistered in onStop, so it receives broadcasts only while the activity is visible.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        mBottomMenuBar = findViewById(R.id.bottom_menu_bar_activity_information);
        // Both the bottom bar and its action button are hidden on this screen, though
        // getBottomMenuBar still exposes the bar to callers.
        mBottomMenuBar.setVisibility(View.GONE);
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);

        // Stays empty when there is no title extra, and the menu fragment then falls back to its
        // default title string.
        String customTitle = "";
        if (getIntent().getExtras() != null){
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey("bundle_key_selected_profile"))
                mProfile = (ResidentProfile) extras.getSerializable("bundle_key_selected_profile");
            if (extras.containsKey("bundle_key_selected_resident"))
                mResident = (GuarantorResident) extras.getSerializable("bundle_key_selected_resident");
            if (extras.containsKey(BUNDLE_KEY_TERMS))
                mTermsAndCondition = extras.getString(BUNDLE_KEY_TERMS);
            if (extras.containsKey(BUNDLE_KEY_PRIVACY))
                mPrivacyPolicy = extras.getString(BUNDLE_KEY_PRIVACY);
            if (extras.containsKey(BUNDLE_KEY_CUSTOM_TITLE))
                customTitle = extras.getString(BUNDLE_KEY_CUSTOM_TITLE);
        }
        if (mProfile == null) {
            mProfile = new ResidentProfile();
        }

        InformationMenuFragment fragment = InformationMenuFragment.newInstance(mTermsAndCondition, mPrivacyPolicy, customTitle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The menu is added with replace and without addToBackStack, so it is the root of this
        // container and back from the menu finishes the activity.
        transaction.replace(R.id.container_activity_information, fragment, InformationMenuFragment.FRAGMENT_NAME);
        transaction.commit();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register to receive message events.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_hidden)
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close finishes the activity at once and skips any pages on the back stack; the home (up)
        // arrow follows the same path as the back key.
        if (item.getItemId() == R.id.action_close) {
            finish();
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            // Other items go to the default handling, and false is returned only when that
            // handling does not consume them.
            if (!super.onOptionsItemSelected(item))
                return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finds the fragment now in the container. If it implements OnBackClickListener and
        // returns true, the event is consumed; otherwise default back handling runs. Example:
        // InformationFragment pops the back stack and returns true, so back on a page returns to
        // the menu instead of closing the activity.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_information);
        if (fragment instanceof Common.OnBackClickListener) {
            if (!((Common.OnBackClickListener) fragment).onBackClicked())
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
