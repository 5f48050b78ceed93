/*
 * Hosts one fragment, whose class name, arguments and title come from the launching intent.
 * onCreate creates the fragment by reflection and places it in the layout container. The resident
 * profile and guarantor resident are also read from the extras and exposed to hosted fragments.
 * Back presses go first to a fragment that handles them, and the progress dialog is managed here.
 * Refresh and cancel signals are sent to every added fragment that implements WebServiceListener.
 * A local broadcast receiver is active between onStart and onStop, and announcement follow-ups are
 * passed back to the caller through setResult before finishing.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.classes.Request;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.PropertyRatingReview;

import java.util.ArrayList;
import java.util.List;

/**
 * Also receives completion and cancellation from the credit-card edit fragment, so it can pop that
 * fragment and refresh the others.
 */
public class BlankActivity extends AppCompatActivity  implements PaymentAccountCardEditFragment.AccountPaymentCreditCardEditCallback {
    /**
     * This title key is read from the launch intent and also copied into the fragment's arguments.
     */
    public static final String BUNDLE_KEY_FRAGMENT_TITLE = "bundle_key_fragment_title";
    public static final String BUNDLE_KEY_FRAGMENT_LIST_TITLE = "bundle_key_fragment_list_title";
    /**
     * Fully qualified class name of the fragment to show. Without it, only the empty layout is
     * displayed.
     */
    public static final String BUNDLE_KEY_START_WITH_FRAGMENT_NAME = "bundle_key_start_with_fragment_name";
    /**
     * Bundle passed to the fragment as its arguments.
     */
    public static final String BUNDLE_KEY_START_FRAGMENT_WITH_ARGS = "bundle_key_start_fragment_with_args";

    /**
     * Bound to this activity and registered only while it is started.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);
    /**
     * Holds at most one loading dialog. showProgressDialog dismisses any previous dialog before
     * storing the new one.
     */
    protected Dialog mProgressDialog;

    protected String mFragmentName = null;
    protected Bundle mFragmentArgs = new Bundle();
    protected ResidentProfile mProfile = null;
    protected GuarantorResident mResident = null;
    protected String mFragmentTitle = "";
    /**
     * Value returned by the commit of the first fragment transaction. It stays null if no fragment
     * name was given or if creating the fragment failed.
     */
    public Integer mBaseFragmentIdentifier = null;

    public ResidentProfile getResidentProfile() {
        return mProfile;
    }
    public void setResidentProfile(ResidentProfile profile) {
        mProfile = profile;
    }

    public GuarantorResident getGuarantorResident() {
        return mResident;
    }

    /**
     * Implemented by hosted fragments so the activity can tell them to reload or to abandon their
     * requests.
     */
    public interface WebServiceListener {
        void refreshRequest();

        void onCancelRequest();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Common.checkUserInactivity(this);

        if (getIntent().getExtras() != null) {
            Bundle b = getIntent().getExtras();

            if (b.containsKey(BUNDLE_KEY_START_WITH_FRAGMENT_NAME)) {
                mFragmentName = b.getString(BUNDLE_KEY_START_WITH_FRAGMENT_NAME);
            }

            if (b.containsKey(BUNDLE_KEY_START_FRAGMENT_WITH_ARGS)) {
                // This replaces the default empty Bundle. It can become null, which the check
                // before the fragment is created handles.
                mFragmentArgs = (Bundle)b.getParcelable(BUNDLE_KEY_START_FRAGMENT_WITH_ARGS);
            }

            if (b.containsKey("bundle_key_selected_profile")) {
                mProfile = (ResidentProfile)b.getSerializable("bundle_key_selected_profile");
            }

            if (b.containsKey(BUNDLE_KEY_FRAGMENT_TITLE)) {
                mFragmentTitle = b.getString(BUNDLE_KEY_FRAGMENT_TITLE);
            }

            if (b.containsKey("bundle_key_selected_resident")) {
                mResident = (GuarantorResident)b.getSerializable("bundle_key_selected_resident");
            }
        }

        // Guarantees a non-null profile for getResidentProfile callers even when none was passed
        // in.
        if (mProfile == null) {
            mProfile = new ResidentProfile();
        }

        // The layout must be set first, because the fragment transaction below targets its
        // container.
        setContentView(R.layout.activity_blank);
        Common.setCustomTitle(this, mFragmentTitle);

        if (mFragmentName != null) {
            try {
                // The title is added to the arguments only when it is non-empty and the arguments
                // do not already hold one, so a title set by the caller in the arguments takes
                // precedence.
                if(mFragmentTitle != null && !mFragmentTitle.isEmpty()) {
                    if(mFragmentArgs == null) {
                        mFragmentArgs = new Bundle();
                    }
                    if(!mFragmentArgs.containsKey(BUNDLE_KEY_FRAGMENT_TITLE)) {
                        mFragmentArgs.putString(BUNDLE_KEY_FRAGMENT_TITLE, mFragmentTitle);
                    }
                }

                // Reflection needs a public no-argument constructor. A missing class, a failed
                // instantiation or a class that is not a Fragment is caught below, leaving the
                // container empty.
                Fragment fragment = (Fragment)Class.forName(mFragmentName).newInstance();
                fragment.setArguments(mFragmentArgs);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container_activity_blank_content, fragment);

                // The transaction is not added to the back stack, so commit returns a negative
                // number rather than a back-stack id.
                mBaseFragmentIdentifier = fragmentTransaction.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The rate-us dialog opens only when the flag is true. The extra is removed in either
        // case, so the same intent does not trigger it again.
        if (data != null && data.getExtras() != null && data.getExtras().containsKey("bundle_key_show_rate_us")) {
            if (data.getExtras().getBoolean("bundle_key_show_rate_us")) {
                PropertyRatingReview.showRateUsDialog(this, false);
            }

            data.removeExtra("bundle_key_show_rate_us");
        }
    }

    @Override
    protected void onStart() {
        // Receiver registration is paired with removal in onStop, so broadcasts on that action
        // reach this activity only while it is visible.
        super.onStart();

        // register broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // unregister broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    //region Menu (override)

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button goes through onBackPressed, so a fragment's back handling
            // applies to it as well.
            case android.R.id.home:
                onBackPressed();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.hasVisibleItems();

        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // action_hidden is hidden and disabled on every preparation of the menu.
        MenuItem hidden = menu.findItem(R.id.action_hidden);
        if (hidden != null) {
            hidden.setVisible(false);
            hidden.setEnabled(false);
        }

        MenuItem item = menu.findItem(R.id.action_close);
        if (item != null) {
            // When Common.IS_QA is set, the content description uses the accessibility id string
            // instead of the visible close label.
            MenuItemCompat.setContentDescription(item, getString(Common.IS_QA ? R.string.acc_id_close : R.string.action_close));
            // The icon is wrapped so the tint can be applied through DrawableCompat across API
            // levels.
            Drawable drawable = DrawableCompat.wrap(item.getIcon());
            DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(this, R.color.c_text_color_base));
            item.setIcon(drawable);
        }

        return true;
    }

    //endregion

    @Override
    public void onBackPressed() {
        try {
            // Default back handling runs unless the hosted fragment reports that it consumed the
            // press.
            boolean persist = true;

            Fragment base = getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
            // The fragment is asked only if it is added and has a view. onBackClicked returning
            // true stops the default back behaviour.
            if (base instanceof Common.OnBackClickListener && base.isAdded() && base.getView() != null) {
                // fragment found
                Common.OnBackClickListener listener = (Common.OnBackClickListener)base;
                persist = !listener.onBackClicked();
            }

            if (persist) {
                super.onBackPressed();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Dialog showProgressDialog() {
        return showProgressDialog(false);
    }
    /**
     * Only one dialog is shown at a time. If cancelable is true, a user cancel also tells the
     * fragments to cancel their requests.
     */
    public Dialog showProgressDialog(boolean cancelable) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // If this returns null, null is stored and returned, and no cancel settings are applied.
        mProgressDialog = Common.showLoadingDialog(this);
        if(mProgressDialog != null) {
            mProgressDialog.setCancelable(cancelable);
            if(cancelable) {
                mProgressDialog.setOnCancelListener(dialog -> {
                    cancelWebserviceListeners();
                });
            }
        }

        return mProgressDialog;
    }

    public void hideProgressDialog() {
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Cleared unconditionally, so a later show or hide does not touch a dismissed dialog.
        mProgressDialog = null;
    }

    public void popToBaseFragment() {
        try {
            if (!isFinishing()) {
                // popBackStack only queues a pop, so the count does not shrink during the loop.
                // With 3 entries, 3 pops are queued, which empties the back stack down to the base
                // fragment.
                for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                    getSupportFragmentManager().popBackStack();
                }

                // Every added fragment that implements WebServiceListener is asked to reload.
                refreshWebserviceListeners();
            }
        } catch (IllegalStateException ex) {
            // IllegalStateException, for example from popping after state has been saved, is only
            // printed. Other exceptions are logged through Common.logException.
            ex.printStackTrace();
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    public void showWoRating(ArrayList<Request> woList) {
        Intent resultIntent = new Intent();
        // The caller reads the announcement type's enum name from this extra after the activity
        // finishes.
        resultIntent.putExtra("bundle_key_announcement_type", PropertyAnnouncement.AnnouncementEventType.WoRating.name());
        setResult(Activity.RESULT_OK, resultIntent);

        finish();
    }

    public void showPropertyReview() {
        Intent resultIntent = new Intent();
        // Same result path as the work-order rating, but with the property-review type.
        resultIntent.putExtra("bundle_key_announcement_type", PropertyAnnouncement.AnnouncementEventType.PropertyReview.name());
        setResult(Activity.RESULT_OK, resultIntent);

        finish();
    }

    public void refreshWebserviceListeners() {
        // Only fragments added directly to this manager are checked. Child fragments of those
        // fragments are not reached.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments != null) {
            for(Fragment fragment : fragments) {
                if(fragment instanceof WebServiceListener) {
                    ((WebServiceListener)fragment).refreshRequest();
                }
            }
        }
    }

    /**
     * Called when a cancelable progress dialog is dismissed by the user.
     */
    public void cancelWebserviceListeners() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments != null) {
            for(Fragment fragment : fragments) {
                if(fragment instanceof WebServiceListener) {
                    ((WebServiceListener)fragment).onCancelRequest();
                }
            }
        }
    }

    @Override
    public void onCreditCardEditCompleted() {
        try {
            if (!isFinishing()) {
                // The immediate pop removes the edit fragment synchronously, so the refresh below
                // reaches the fragments that remain.
                getSupportFragmentManager().popBackStackImmediate();
                refreshWebserviceListeners();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreditCardEditCancelled() {
        // A queued pop with no refresh, because nothing changed.
        getSupportFragmentManager().popBackStack();
    }
}
