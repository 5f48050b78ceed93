/*
 * Hosts one tabbed screen per section type, chosen by an integer extra in the launch intent, with
 * a separate content container where detail fragments are pushed above the tabs. onCreate reads
 * the extras and builds one settings object per section, holding parallel lists of tab titles,
 * fragment class names and argument bundles. It hands the selected settings to a pager adapter
 * that creates tab fragments by reflection and records them by position. That position map lets
 * the bottom action button and the work-order update listener reach the visible tab fragment. Back
 * navigation can be gated by a confirmation dialog and notifies registered back listeners before
 * the default handling. Web listeners and actors receive fanned-out data, refresh and cancel
 * calls; cancelling the progress dialog also triggers the cancel call.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.classes.Request;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.util.ArrayList;

/**
 * common activity handles the tabbed list views for several sections of the app
 */
public class CommonActivity extends AppCompatActivity implements Common.BackButtonListener {
    /**
     * Extra keys read in onCreate: the section type and an item id that is forwarded only to the
     * second bulletin board tab.
     */
    public static final String BUNDLE_KEY_COMMON_ACTIVITY_TYPE = "bundle_key_common_activity_type";
    public static final String BUNDLE_KEY_ITEM_ID = "bundle_key_common_item_id";

    /**
     * Optional extras naming a fragment class, by fully qualified name, and its arguments; that
     * fragment is pushed over the tabs when the activity first starts.
     */
    public static final String BUNDLE_STRAIGHT_TO_FRAGMENT = "bundle_straight_to_fragment";
    public static final String BUNDLE_STRAIGHT_TO_FRAGMENT_ARGS = "bundle_straight_to_fragment_args";


    /**
     * Each value is an index into the settings list built in onCreate, so the order of the adds
     * there must match these numbers; a value outside 0 to 4 makes settings.get throw.
     */
    public static final int TYPE_MAINTENANCE = 0;
    public static final int TYPE_CONCIERGE = 1;
    public static final int TYPE_BULLETIN_BOARD = 2;
    public static final int TYPE_LEASING = 3;
    public static final int TYPE_PARKING_MANAGER = 4;

    /**
     * Both are filled from serializable extras in onCreate and stay null when the extra is absent;
     * fragments read them through the getters below.
     */
    protected ResidentProfile mProfile;
    protected GuarantorResident mResident;
    private BottomMenuBar mBottomMenuBar;

    /**
     * Created in onCreate, so addOnBackPressedListener works only after that point; onBackPressed
     * replaces the whole list on each back press.
     */
    public ArrayList<Common.OnBackClickListener> mBackListeners;

    public ResidentProfile getResidentProfile() {
        return mProfile;
    }

    public GuarantorResident getGuarantorResident() {
        return mResident;
    }

    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    public TabLayout getTabLayout() {
        return mTabLayout;
    }

    private FragmentManager.OnBackStackChangedListener mWorkOrderBackStackListener;

    /**
     * The listener is not removed after it fires, so every later return to an empty back stack
     * delivers this same list again until the next call replaces the listener.
     */
    public void updateAllWorkOrderList(final ArrayList<Request> wo) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            // Each call replaces the listener registered by the previous call. It acts only when the back stack becomes
            // empty, which is when the tabs are visible again. At that point it passes this call's
            // list to the current tab, if that tab is a RequestListFragment.
            if (mWorkOrderBackStackListener != null) {
                fm.removeOnBackStackChangedListener(mWorkOrderBackStackListener);
            }
            mWorkOrderBackStackListener = () -> {
                try {
                    if (fm.getBackStackEntryCount() == 0) {
                        // The map can hold no entry for the current position, and instanceof is
                        // then false, so nothing is delivered.
                        Fragment fragment = mRegisteredFragments.get(mViewPager.getCurrentItem());
                        if (fragment instanceof RequestListFragment) {
                            ((RequestListFragment) fragment).updateWorkOrderList(wo);
                            ((RequestListFragment) fragment).onWorkOrderCancelled();
                        }
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            };
            fm.addOnBackStackChangedListener(mWorkOrderBackStackListener);
        }

    }

    /**
     * Configuration of one section: the three lists are read in parallel by tab position;
     * mPageTitles alone sets the tab count, mPageFragmentTitles holds names for Class.forName, and
     * mFragArgs may be shorter or hold null, in which case no arguments are set.
     */
    public static class CommonActivitySettings {
        /**
         * the activity title
         */
        String mPageTitle;

        /**
         * the page titles
         */
        ArrayList<String> mPageTitles;



        /**
         * the arguments we want to apply to each fragment if available, works hand in hand with the
         * mPageFragmentTitles
         */
        ArrayList<Bundle> mFragArgs;

        /**
         * name of the fragment for each of the position
         */
        ArrayList<String> mPageFragmentTitles;

        /**
         * constructor
         *
         * @param pTitle the activity title
         */
        CommonActivitySettings(String pTitle) {
            mPageTitle = pTitle;
            mPageTitles = new ArrayList<>();
            mPageFragmentTitles = new ArrayList<>();
            mFragArgs = new ArrayList<>();
        }
    }

    /**
     * Built with this activity and registered only between onStart and onStop.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setNavigationBarContrastEnforced exists only from API 29, hence the version check; false
        // stops the system from drawing a contrast scrim behind the navigation bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
        }

        Common.checkUserInactivity(this);
        Intent intent = getIntent();
        String titleTodo = "";
        String titleToDoList = "";
        // Each value is copied only when its key is present, so missing extras leave the field
        // defaults: type 0, item id null, no fragment to push, and empty titles.
        if (intent != null && getIntent().getExtras() != null) {
            Bundle arg = getIntent().getExtras();
            if (arg.getSerializable("bundle_key_selected_profile") != null)
                mProfile = (ResidentProfile) arg.getSerializable("bundle_key_selected_profile");

            if (arg.containsKey("bundle_key_selected_resident") && arg.getSerializable("bundle_key_selected_resident") != null)
                mResident = (GuarantorResident) arg.getSerializable("bundle_key_selected_resident");
            if (arg.containsKey(BUNDLE_KEY_COMMON_ACTIVITY_TYPE))
                mPageType = arg.getInt(BUNDLE_KEY_COMMON_ACTIVITY_TYPE);
            if (arg.containsKey(BUNDLE_KEY_ITEM_ID))
                mPassedItemId = arg.getInt(BUNDLE_KEY_ITEM_ID);
            if (arg.containsKey(BUNDLE_STRAIGHT_TO_FRAGMENT))
                mGoToFragment = arg.getString(BUNDLE_STRAIGHT_TO_FRAGMENT);
            if (arg.containsKey(BUNDLE_STRAIGHT_TO_FRAGMENT_ARGS))
                mGoToFragmentArgs = (Bundle) arg.getParcelable(BUNDLE_STRAIGHT_TO_FRAGMENT_ARGS);
            if (arg.containsKey("bundle_key_fragment_title"))
                titleTodo = arg.getString("bundle_key_fragment_title");
            if (arg.containsKey("bundle_key_fragment_list_title"))
                titleToDoList = arg.getString("bundle_key_fragment_list_title");
        }
        // Both work-order tabs get the same optional title strings; only the second also gets the
        // show-all flag, which is what makes its list differ from the first.
        Bundle bundleTodo = new Bundle();
        Bundle bundleToDoList = new Bundle();
        if (titleTodo != null && !titleTodo.isEmpty()) {
            bundleTodo.putString("bundle_key_fragment_title", titleTodo);
            bundleToDoList.putString("bundle_key_fragment_title", titleTodo);
        }
        if (titleToDoList != null && !titleToDoList.isEmpty()) {
            bundleTodo.putString("bundle_key_fragment_list_title", titleToDoList);
            bundleToDoList.putString("bundle_key_fragment_list_title", titleToDoList);
        }
        CommonActivitySettings mWoSettings = new CommonActivitySettings(getString(R.string.wo).toUpperCase());
        mWoSettings.mPageTitles.add(getString(R.string.wo_open_requests));
        mWoSettings.mPageTitles.add(getString(R.string.wo_all_requests));
        mWoSettings.mPageFragmentTitles.add(RequestListFragment.class.getCanonicalName());
        mWoSettings.mPageFragmentTitles.add(RequestListFragment.class.getCanonicalName());
        mWoSettings.mFragArgs.add(bundleTodo);
        bundleToDoList.putBoolean("bundle_key_show_all", true);
        mWoSettings.mFragArgs.add(bundleToDoList);

        // Separate bundles are built for the bulletin board because each fragment receives its own
        // Bundle instance, and the second one gets extra keys below.
        Bundle bundleTodoBB = new Bundle();
        Bundle bundleToDoListBB = new Bundle();
        if (titleTodo != null && !titleTodo.isEmpty()) {
            bundleTodoBB.putString("bundle_key_fragment_title", titleTodo);
            bundleToDoListBB.putString("bundle_key_fragment_title", titleTodo);
        }
        if (titleToDoList != null && !titleToDoList.isEmpty()) {
            bundleTodoBB.putString("bundle_key_fragment_list_title", titleToDoList);
            bundleToDoListBB.putString("bundle_key_fragment_list_title", titleToDoList);
        }
        CommonActivitySettings mPBulletinBoardSettings = new CommonActivitySettings(getString(R.string.menu_property_bulletin_board).toUpperCase());
        mPBulletinBoardSettings.mPageTitles.add(getString(R.string.property_bb_all));
        mPBulletinBoardSettings.mPageTitles.add(getString(R.string.property_bb_my));
        mPBulletinBoardSettings.mPageFragmentTitles.add(PropertyBulletinBoardFragment.class.getCanonicalName());
        mPBulletinBoardSettings.mPageFragmentTitles.add(PropertyBulletinBoardFragment.class.getCanonicalName());
        mPBulletinBoardSettings.mFragArgs.add(bundleTodoBB);
        bundleToDoListBB.putBoolean("argument_filter_by_resident", true);
        // mPassedItemId is null unless the extra was passed; for example an id of 42 is forwarded
        // to the resident-filtered tab, while -1 or a missing extra adds nothing.
        if (mPassedItemId != null && mPassedItemId > -1)
            bundleToDoListBB.putInt(BUNDLE_KEY_ITEM_ID, mPassedItemId);
        mPBulletinBoardSettings.mFragArgs.add(bundleToDoListBB);

        Bundle bundleEvent = new Bundle();
        if (titleTodo != null && !titleTodo.isEmpty()) {
            bundleEvent.putString("bundle_key_fragment_title", titleTodo);
        }
        if (titleToDoList != null && !titleToDoList.isEmpty()) {
            bundleEvent.putString("bundle_key_fragment_list_title", titleToDoList);
        }
        CommonActivitySettings mPEventsSettings = new CommonActivitySettings(getString(R.string.menu_property_events).toUpperCase());
        mPEventsSettings.mPageTitles.add(getString(R.string.property_events_all));
        mPEventsSettings.mPageTitles.add(getString(R.string.property_events_week));
        mPEventsSettings.mPageTitles.add(getString(R.string.property_events_month));

        mPEventsSettings.mPageFragmentTitles.add(null);
        mPEventsSettings.mFragArgs.add(bundleEvent);

        // A single tab, so the tab strip is hidden at the end of onCreate; the request type is
        // passed as the enum constant's name string.
        CommonActivitySettings mWoLeasingOfficeSettings = new CommonActivitySettings(getString(R.string.wo_office_requests));
        mWoLeasingOfficeSettings.mPageTitles.add(getString(R.string.wo_office_requests));
        mWoLeasingOfficeSettings.mPageFragmentTitles.add(RequestListFragment.class.getCanonicalName());
        Bundle bundleLeasing = new Bundle();
        bundleLeasing.putString("bundle_key_request_type", Common.RequestType.LeasingOffice.name());
        if (titleTodo != null && !titleTodo.isEmpty()) {
            bundleLeasing.putString("bundle_key_fragment_title", titleTodo);
        }
        if (titleToDoList != null && !titleToDoList.isEmpty()) {
            bundleLeasing.putString("bundle_key_fragment_list_title", titleToDoList);
        }


        mWoLeasingOfficeSettings.mFragArgs.add(bundleLeasing);

        CommonActivitySettings mPMSettings = new CommonActivitySettings(getString(R.string.menu_parking_manager).toUpperCase());
        mPMSettings.mPageTitles.add(getString(R.string.parking_manager_list_active));
        mPMSettings.mPageTitles.add(getString(R.string.parking_manager_list_all));
        mPMSettings.mPageFragmentTitles.add(ParkingPermitListFragment.class.getCanonicalName());
        mPMSettings.mPageFragmentTitles.add(ParkingPermitListFragment.class.getCanonicalName());
        // The active-permits tab gets null, so getItem calls no setArguments for it and that
        // fragment receives no title strings.
        mPMSettings.mFragArgs.add(null);
        Bundle bundleAll = new Bundle();
        bundleAll.putBoolean(ParkingPermitListFragment.BUNDLE_KEY_SHOW_ALL, true);
        if (titleTodo != null && !titleTodo.isEmpty()) {
            bundleAll.putString("bundle_key_fragment_title", titleTodo);
        }
        if (titleToDoList != null && !titleToDoList.isEmpty()) {
            bundleAll.putString("bundle_key_fragment_list_title", titleToDoList);
        }
        mPMSettings.mFragArgs.add(bundleAll);

        // Positions here are the TYPE_ values: maintenance 0, concierge 1, bulletin board 2,
        // leasing 3, parking 4.
        ArrayList<CommonActivitySettings> settings = new ArrayList<>();
        settings.add(mWoSettings);
        // Concierge has empty lists, so the adapter reports zero pages and the tab strip is
        // hidden.
        settings.add(new CommonActivitySettings(getString(R.string.menu_concierge)));
        settings.add(mPBulletinBoardSettings);
        settings.add(mWoLeasingOfficeSettings);
        settings.add(mPMSettings);

        mCurrentSetting = settings.get(mPageType);

        mBackListeners = new ArrayList<>();
        Common.setCustomTitle(this, mCurrentSetting.mPageTitle);
        if (Common.IS_QA) {
            getSupportActionBar().setHomeActionContentDescription(getString(R.string.acc_id_back));
        }

        setContentView(R.layout.activity_common);
        // The pager shows the tabs, while detail fragments go into
        // container_activity_common_content, which is what the action button and the Up handling
        // inspect.
        mViewPager = findViewById(R.id.container_activity_common);
        mTabLayout = findViewById(R.id.tabs_activity_common_header);

        // getItem is called only when the adapter has no fragment for a position; it builds the
        // fragment from its class name, which needs a public no-argument constructor, and returns
        // null if the name is null or creation fails.
        FragmentStatePagerAdapter mPagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return mCurrentSetting.mPageTitles.size();
            }

            @Override
            public Fragment getItem(int position) {
                try {
                    Fragment fragment = (Fragment) Class.forName(mCurrentSetting.mPageFragmentTitles.get(position)).newInstance();
                    mRegisteredFragments.put(position, fragment);
                    // The size check lets a settings object list fewer bundles than tabs without
                    // an index error.
                    if (mCurrentSetting.mFragArgs.size() > position && mCurrentSetting.mFragArgs.get(position) != null) {
                        fragment.setArguments(mCurrentSetting.mFragArgs.get(position));
                    }
                    return fragment;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The adapter can return a fragment it already holds without calling getItem, so
                // recording it here keeps the position map current in that case too.
                Object item = super.instantiateItem(container, position);
                mRegisteredFragments.put(position, (Fragment) item);
                return item;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mCurrentSetting.mPageTitles.get(position);
            }
        };

        mViewPager.setAdapter(mPagerAdapter);
        // Creates one tab per page, titled by getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);

        mTabLayout.setSelectedTabIndicatorColor(ColorManager.getInstance().getColor(this, R.color.tertiary));

        // In QA builds each tab view, a child of the strip at index 0, gets a content description
        // formatted with its index, for example 0 and 1 for two tabs.
        if (mTabLayout != null) {
            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                if (Common.IS_QA) {
                    ViewGroup vg = (ViewGroup) mTabLayout.getChildAt(0);
                    View textView = vg.getChildAt(i);
                    textView.setContentDescription(String.format(getString(R.string.acc_id_pager_label), i));
                }
            }
        }

        mBottomMenuBar = findViewById(R.id.bottom_menu_bar_activity_common);

        // Skipped when the activity is recreated, because the fragment manager then restores the
        // pushed fragment and its back-stack entry itself; adding it again would stack a
        // duplicate.
        if (mGoToFragment != null && savedInstanceState == null) {
            try {
                Fragment ft = (Fragment) Class.forName(mGoToFragment).newInstance();
                ft.setArguments(mGoToFragmentArgs);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container_activity_common_content, ft);
                // The back-stack entry lets a back press pop this fragment and reveal the tabs.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } catch (Exception exc) {
                Common.logException(exc);
            }
        }

        // A pushed detail fragment takes priority; the current tab's fragment is asked only when
        // the content container is empty, and a non-listener detail fragment makes the press do
        // nothing.
        mBottomMenuBar.getActionButton().setOnClickListener(view -> {
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container_activity_common_content);
            if (frag instanceof ActionButtonListener) {
                ((ActionButtonListener) frag).onActionButtonPressed();
            } else if (frag == null) {
                frag = mRegisteredFragments.get(mViewPager.getCurrentItem());
                if (frag instanceof ActionButtonListener) {
                    ((ActionButtonListener) frag).onActionButtonPressed();
                }
            }
        });
        //hide tab if its only one
        if (mCurrentSetting.mPageTitles.size() <= 1) {
            mTabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps the calls paired, so broadcasts
        // reach the receiver only while the activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * With the confirm flag set, nothing happens until the user confirms; then the flag clears,
     * the listeners run and the default back handling follows.
     */
    @Override
    public void onBackPressed() {
        // Despite its name, this list collects the listeners that return false and becomes the new
        // listener list, so those stay registered; for example A returning true with B and C
        // returning false leaves [B, C].
        ArrayList<Common.OnBackClickListener> toRemove = new ArrayList<>();
        if (mNeedsBackConfirm) {

            Common.showConfirmCancelDialog(this, v -> {
                mNeedsBackConfirm = false;
                for (Common.OnBackClickListener mBackListener : mBackListeners) {
                    if (!mBackListener.onBackClicked()) {
                        toRemove.add(mBackListener);
                    }
                }
                mBackListeners = toRemove;
                // The qualified super call is needed because plain super inside the lambda would
                // not reach this activity's superclass method.
                CommonActivity.super.onBackPressed();
            });


        } else {
            for (Common.OnBackClickListener mBackListener : mBackListeners) {
                if (!mBackListener.onBackClicked()) {
                    toRemove.add(mBackListener);
                }
            }
            mBackListeners = toRemove;
            super.onBackPressed();
        }
    }

    @Override
    public void addOnBackPressedListener(Common.OnBackClickListener mBackListener) {
        mBackListeners.add(mBackListener);
    }

    /**
     * Changes only the tab strip, not the ViewPager, and does nothing before onCreate has found
     * the strip.
     */
    public void setViewPagerVisibility(int visibility) {
        if (mTabLayout == null)
            return;
        mTabLayout.setVisibility(visibility);
    }

    public BottomMenuBar getBottomMenuBar() {
        return mBottomMenuBar;
    }

    public interface WebServiceListener {
        void onDataLoaded(Bundle result);
    }

    public interface WebserviceActor {
        void refreshWebData();

        void onCancelWebData();
    }

    /**
     * Listeners receive data through WebDataChanged; actors receive refresh and cancel requests.
     */
    private final ArrayList<WebServiceListener> mWebListeners = new ArrayList<>();
    private final ArrayList<WebserviceActor> mWebActors = new ArrayList<>();

    private CommonActivitySettings mCurrentSetting = null;
    private int mPageType = 0;
    private String mGoToFragment;
    private Bundle mGoToFragmentArgs = new Bundle();
    /**
     * bool to prevent posting data twice
     */
    public boolean isSendingWebData = false;
    /**
     * Maps a tab position to the fragment that the adapter last instantiated for it.
     */
    private final SparseArray<Fragment> mRegisteredFragments = new SparseArray<>();
    /**
     * Null unless the item id extra was passed.
     */
    private Integer mPassedItemId;


    /**
     * Delivers the same bundle to every listener in registration order.
     */
    public void WebDataChanged(Bundle result) {
        if (isSendingWebData) {
            return;
        }
        isSendingWebData = true;
        for (WebServiceListener mActor : mWebListeners) {
            mActor.onDataLoaded(result);
        }
        isSendingWebData = false;
    }

    /**
     * subscribe for updates
     *
     * @param actor the actor
     */
    public void addWebServiceListener(WebServiceListener actor) {
        mWebListeners.add(actor);
    }

    public void removeWebserviceListener(WebServiceListener actor) {
        mWebListeners.remove(actor);
    }

    /**
     * registers an actor that gets notified when the web data should be refreshed or cancelled
     *
     * @param actor the actor
     */
    public void addWebserviceActor(WebserviceActor actor) {
        mWebActors.add(actor);
    }

    public void refreshWebData() {
        for (WebserviceActor actor : mWebActors) {
            actor.refreshWebData();
        }
    }

    /**
     * Also called when the user cancels an indeterminate progress dialog.
     */
    public void cancelWebData() {
        for (WebserviceActor actor : mWebActors) {
            actor.onCancelWebData();
        }
    }

    public interface ActionButtonListener {
        void onActionButtonPressed();
    }

    /**
     * Up with a new-request step in the content container and the confirm flag set shows the
     * dialog here; confirming clears the flag first so the following onBackPressed skips its own
     * dialog. In every other case onBackPressed decides, including showing its own dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getSupportFragmentManager() != null  && getSupportFragmentManager().findFragmentById(R.id.container_activity_common_content) != null) {
                    Fragment currentFragment=getSupportFragmentManager().findFragmentById(R.id.container_activity_common_content);
                    if((currentFragment instanceof RequestNewFragment
                            || currentFragment instanceof RequestNewStep1Fragment
                            || currentFragment instanceof RequestNewStep2Fragment
                            || currentFragment instanceof RequestNewStep3Fragment) && mNeedsBackConfirm) {
                        Common.showConfirmCancelDialog(this, v -> {
                            mNeedsBackConfirm = false;
                            onBackPressed();
                        });
                        return true;
                    }
                }
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set through setNeedsBackConfirm and cleared whenever the user confirms the dialog.
     */
    private boolean mNeedsBackConfirm = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // the menu is always displayed so that the Up button can be shown
        menu.hasVisibleItems();
        return true;
    }

    /**
     * The placeholder item is hidden and disabled only when the menu holds another item, so it
     * keeps the menu non-empty otherwise; the close icon is wrapped and tinted with the base text
     * color.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mFakeMenuItem = menu.findItem(R.id.action_hidden);

        if (mFakeMenuItem != null) {
            if (menu.size() > 1) {
                mFakeMenuItem.setVisible(false);
                mFakeMenuItem.setEnabled(false);
            }
        }

        MenuItem mCancel = menu.findItem(R.id.action_close);
        if (mCancel != null) {
            MenuItemCompat.setContentDescription(mCancel, getString(Common.IS_QA ? R.string.acc_id_close : R.string.action_close));
            Drawable icon = DrawableCompat.wrap(mCancel.getIcon());
            DrawableCompat.setTint(icon, ColorManager.getInstance().getColor(this, R.color.c_text_color_base));
            mCancel.setIcon(icon);
        }

        return true;
    }

    private Dialog mLoadingDialog;

    /**
     * Reuses a single dialog while it is shown; only an indeterminate dialog is cancelable and,
     * when cancelled, asks every web actor to cancel.
     */
    public Dialog showProgressDialog(boolean indeterminate) {
        if (mLoadingDialog == null)
            mLoadingDialog = Common.showLoadingDialog(this);

        if (mLoadingDialog != null) {
            mLoadingDialog.setCancelable(indeterminate);

            if (indeterminate)
                mLoadingDialog.setOnCancelListener(dialog -> cancelWebData());
        }

        return mLoadingDialog;
    }

    /**
     * Clearing the field makes the next showProgressDialog create a new dialog.
     */
    public void hideProgressDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    public void setNeedsBackConfirm(boolean needsBackConfirm) {
        mNeedsBackConfirm = needsBackConfirm;
    }
}
