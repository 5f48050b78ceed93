/*
 * Shows a property's bulletin board posts in a RecyclerView, loaded in the background by an
 * AsyncTask that calls a web service. The task keeps the full result in one list and a
 * category-filtered copy in another, and the adapter binds only the filtered copy. Creating the
 * view, pull-to-refresh, refreshWebData and onResume (when a reload is pending) each cancel the
 * tracked task and start a new one, while a certificate-error dialog can start a fresh one after a
 * failure. The category filter comes from the options menu, which also broadcasts it, or from
 * onCategoryUpdated, and every successful load reapplies it. Hosted in HomeActivity the fragment
 * uses a compact list and opens other screens through grid links; in CommonActivity it uses
 * fragment transactions, a progress dialog and the bottom bar action button.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.BulletinBoardMessage;
import com.evremex.systems.rentcafe.resident.classes.BulletinBoardPost;
import com.evremex.systems.rentcafe.resident.classes.Photo;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.controls.ImageSwiperAdapter;
import com.evremex.systems.rentcafe.resident.utils.BulletinBoardBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.webservices.BulletinBoardGetWs;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The WebserviceActor role is registered with a CommonActivity host in onCreateView, so that
 * host's refresh and cancel calls reach refreshWebData and onCancelWebData. onActionButtonPressed
 * opens the new post screen in the common content container.
 */
public class PropertyBulletinBoardFragment extends Fragment
        implements CommonActivity.WebserviceActor,
        CommonActivity.ActionButtonListener {
    public static final String FRAGMENT_NAME = "fragment_bulletin_board";
    /**
     * Argument read with getInt, so a missing key gives 0, which means no cap on the number of
     * posts shown.
     */
    public static final String BUNDLE_KEY_MESSAGE_LIMIT = "argument_message_limit";
    /**
     * Argument that shows the in-layout title; when true, onResume sets the activity title only
     * from an explicit title argument, and the progress dialog and photo fragment hookup are
     * skipped.
     */
    public static final String BUNDLE_KEY_SHOW_TITLE = "bundle_key_show_title";
    /**
     * Argument that keeps only the posts whose poster id matches the signed-in resident's profile
     * id.
     */
    static final String BUNDLE_KEY_FILTER_BY_RESIDENT = "argument_filter_by_resident";

    /**
     * Posts kept from the last successful load, already cut down by the resident filter or the
     * message limit. Each category change rebuilds mFilteredList from this list, and
     * WebDataChanged forwards this list to the host.
     */
    private final ArrayList<BulletinBoardPost> mUnfilteredList = new ArrayList<>();
    /**
     * Subset of mUnfilteredList whose category matches mFilterListBy; it is the only data the
     * adapter reads, so it must be rebuilt before each notifyDataSetChanged.
     */
    private final ArrayList<BulletinBoardPost> mFilteredList = new ArrayList<>();
    /**
     * Category map from the web service; its values become the filter options, and it is passed to
     * the new post and post detail screens. onPostExecute clears it on every load, so it is empty
     * after a failed load and the sort item then stays hidden.
     */
    private final HashMap<String, String> mCategories = new HashMap<>();
    /**
     * The load currently tracked; onCancelled compares itself with this field to tell a
     * stop-cancelled current load from one that a newer load replaced.
     */
    private PropertyBulletinBoardGetTask mBulletinBoardGetTask;
    /**
     * 0 lists all posts; a positive value keeps only that many of the first posts and turns the
     * view into a preview with swipe refresh disabled and a see-all link.
     */
    private int mMessageLimit = 0;
    private boolean showTitle = false;
    private boolean showOnlyResidentPosts = false;
    /**
     * List position to scroll to after the next data update; -1 means none, and it is reset to -1
     * after one scroll so later refreshes keep the user's position.
     */
    private int mPassedItemId = -1;
    /**
     * Sent to the host in WebDataChanged; it stays true until the first successful load has been
     * reported.
     */
    private boolean mIsFirstLoad = true;
    /**
     * True from refreshWebData, or a stop that cancelled the current load, until a load
     * succeeds. onResume reloads only while it is set.
     */
    private boolean mNeedsRefresh = false;
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private BoardAdapter mPropertyBulletinBoardListAdapter;
    /**
     * Empty means no filter, and a value equal to the localized "all" string is also treated as no
     * filter. Otherwise it is compared case-insensitively with each post's category name.
     */
    private String mFilterListBy = "";
    private TextView mMessageTextView;
    private ImageView mNewPostIcon;
    private ImageView mLoadingIcon;

    /**
     * Registered for the "bulletin_board_broadcast" action in onStart and unregistered in onStop,
     * so it only receives while the fragment is started.
     */
    private final BulletinBoardBroadcastReceiver mBroadcastReceiver = new BulletinBoardBroadcastReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for the sort menu.
        setHasOptionsMenu(true);
        // The adapter is created once per fragment instance and reused by every view built in
        // onCreateView, so it keeps reading the same mFilteredList.
        mPropertyBulletinBoardListAdapter = new BoardAdapter();

        Bundle arguments = getArguments();

        if (arguments != null) {
            mMessageLimit = arguments.getInt(BUNDLE_KEY_MESSAGE_LIMIT);
            showTitle = arguments.containsKey(BUNDLE_KEY_SHOW_TITLE) && arguments.getBoolean(BUNDLE_KEY_SHOW_TITLE);
            showOnlyResidentPosts = arguments.containsKey(BUNDLE_KEY_FILTER_BY_RESIDENT) && arguments.getBoolean(BUNDLE_KEY_FILTER_BY_RESIDENT);
            // Without the key the value stays -1, so no scroll happens after loading.
            mPassedItemId = arguments.containsKey("bundle_key_common_item_id") ? arguments.getInt("bundle_key_common_item_id") : -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the layout, picks which list to fill, wires the click handlers and starts the
        // first load; onResume does not load again unless mNeedsRefresh is set.
        View view = inflater.inflate(R.layout.fragment_property_bulletin_board_view, container, false);

        if (getActivity() instanceof CommonActivity) {
            //get notified of the refresh call
            ((CommonActivity) getActivity()).addWebserviceActor(this);
        }

        ((ImageView) view.findViewById(R.id.img_fragment_bulletin_board_see_all_icon))
                .setColorFilter(ColorManager.getInstance().getColor(getActivity(),
                        R.color.tertiary
                ), PorterDuff.Mode.SRC_IN);

        // The compact list shown on the home screen; it is only used when the host is
        // HomeActivity.
        RecyclerView smallList = view.findViewById(R.id.container_fragment_bulletin_board_content_small);

        View viewContainer = view.findViewById(R.id.container_fragment_bulletin_board_content_home);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_fragment_bulletin_board_view_container);
        mLoadingIcon = view.findViewById(R.id.loading_fragment_bulletin_board_view_spinner);
        mNewPostIcon = view.findViewById(R.id.img_fragment_bulletin_board_view_new_post);

        if (Common.IS_QA) {
            mNewPostIcon.setContentDescription(getString(R.string.acc_id_bulletin_board_new_post));
        }
        mRecyclerView = view.findViewById(R.id.container_fragment_bulletin_board_content);
        mMessageTextView = view.findViewById(R.id.lbl_fragment_bulletin_board_view_messages);

        // on the home screen the compact list is used instead of the refreshable one
        if (getActivity() instanceof HomeActivity) {
            viewContainer.setVisibility(View.VISIBLE);
            smallList.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mRefreshLayout.setVisibility(View.GONE);
            // From here on mRecyclerView points at the compact list, so the adapter, visibility
            // changes and scrolling all target it, and the hidden refresh layout cannot be swiped.
            mRecyclerView = smallList;
        }

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(mPropertyBulletinBoardListAdapter);

        // The view can be rebuilt for the same fragment instance, for example when it comes back
        // from the back stack, so any earlier load is cancelled before a new one replaces it in
        // the field.
        if (this.mBulletinBoardGetTask != null) {
            this.mBulletinBoardGetTask.cancel(true);
        }

        this.mBulletinBoardGetTask = new PropertyBulletinBoardGetTask();
        // THREAD_POOL_EXECUTOR runs the load in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        this.mBulletinBoardGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        view.findViewById(R.id.lbl_fragment_bulletin_board_view_title).setVisibility(showTitle ? View.VISIBLE : View.GONE);
        // Swipe refresh follows the same cancel-then-start pattern; onPreExecute sees
        // isRefreshing() true and so skips the progress dialog, relying on the swipe spinner that
        // onPostExecute or onAsyncTaskFailed turns off.
        mRefreshLayout.setOnRefreshListener(() -> {
            if (this.mBulletinBoardGetTask != null) {
                this.mBulletinBoardGetTask.cancel(true);
            }

            this.mBulletinBoardGetTask = new PropertyBulletinBoardGetTask();
            this.mBulletinBoardGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // A positive limit marks a preview: nested scrolling is disabled so the list scrolls with
        // its parent, and the see-all container is shown.
        if (mMessageLimit > 0) {
            mRefreshLayout.setEnabled(false);
            mRecyclerView.setNestedScrollingEnabled(false);
            View seeAll = view.findViewById(R.id.container_fragment_bulletin_board_see_all);
            seeAll.setVisibility(View.VISIBLE);
            // Only HomeActivity handles the see-all link, opening the full board in CommonActivity
            // through a grid link; other hosts ignore the tap.
            seeAll.setOnClickListener(view1 -> {
                if (getActivity() instanceof HomeActivity) {
                    Bundle args = new Bundle();
                    args.putInt("bundle_key_common_activity_type", 2);
                    CustomNavigationView.GridLink link =
                            new CustomNavigationView.GridLink(getString(R.string.property_bb_see_all),
                                    CommonActivity.class, args, null, "");

                    ((HomeActivity) getActivity()).onMenuItemClicked(link);
                }
            });
        }

        // Opens the new post screen from the home screen; the current category map is passed so
        // the new post can pick a category, and the reply flag is false because this is a fresh
        // post.
        mNewPostIcon.setOnClickListener(view1 -> {
            if (getActivity() instanceof HomeActivity) {
                Bundle args = new Bundle();
                args.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                args.putBoolean("bundle_key_bb_initiate_reply", false);
                Bundle arg = new Bundle();
                arg.putInt("bundle_key_common_activity_type", 2);
                arg.putString("bundle_straight_to_fragment", PropertyBulletinBoardPostNewFragment.class.getCanonicalName());
                arg.putParcelable("bundle_straight_to_fragment_args", args);
                CustomNavigationView.GridLink link =
                        new CustomNavigationView.GridLink(getString(R.string.property_bb_new),
                                CommonActivity.class, arg, null, "");

                ((HomeActivity) getActivity()).onMenuItemClicked(link);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Records an analytics content view for this screen with the Property content type.
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the title and refresh logic so the inactivity check applies on every return
        // to the screen.
        Common.checkUserInactivity(getActivity());

        // Without the title flag the activity title is the non-empty title argument if given,
        // otherwise the upper-cased board name. With the flag, only a non-empty title argument
        // changes the activity title.
        if (!showTitle) {
            if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
                Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
            } else {
                Common.setCustomTitle(getActivity(), getString(R.string.menu_property_bulletin_board).toUpperCase());
            }
        } else {
            if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
                Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
            }
        }

        // The view exists only after onCreateView, so the action button description and any
        // pending reload are handled only once the list is built.
        if (getView() != null) {
            //set proper content description for bottom bar action button
            if (getActivity() instanceof CommonActivity) {
                ((CommonActivity) getActivity()).getBottomMenuBar().getActionButton().setContentDescription(getString(Common.IS_QA ? R.string.acc_id_bulletin_board_new : R.string.property_bb_new_acc));
            }

            //only refresh on resume if it needs to, otherwise we'd do a double web service call
            if (mNeedsRefresh) {
                if (this.mBulletinBoardGetTask != null) {
                    this.mBulletinBoardGetTask.cancel(true);
                }

                this.mBulletinBoardGetTask = new PropertyBulletinBoardGetTask();
                this.mBulletinBoardGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onStart() {
        // Registering in onStart pairs with unregistering in onStop; a failed registration is
        // printed and the screen works without broadcasts.
        super.onStart();

        try {
            if (getActivity() != null) {
                getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter("bulletin_board_broadcast"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        // Stops a running load so its results do not arrive on a stopped fragment. onResume
        // starts it again.
        try {
            if (this.mBulletinBoardGetTask != null) {
                this.mBulletinBoardGetTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }

        try {
            if (getActivity() != null) {
                // Unregistering a receiver that was never registered throws, and the catch keeps
                // onStop from failing in that case.
                getActivity().unregisterReceiver(mBroadcastReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // super.onStop runs last so the task and receiver are released while the fragment is still
        // in its started state.
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu
        inflater.inflate(R.menu.sort, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Becomes true only when the sort item is shown, which needs a CommonActivity host and at
        // least one category.
        boolean hasVisible = false;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            if (item == null) {
                continue;
            }

            if (item.getItemId() == R.id.action_sort) {
                Drawable icon = item.getIcon();
                // The sort icon is tinted with the tertiary color while a filter is active and
                // with the base text color otherwise, so the user can see a filter is on.
                DrawableCompat.setTint(icon, ContextCompat.getColor(getActivity(),
                        (mFilterListBy != null && !mFilterListBy.isEmpty() ? R.color.tertiary : R.color.c_text_color_base)));
                hasVisible = getActivity() instanceof CommonActivity && !mCategories.isEmpty();
                item.setVisible(hasVisible);
            } else if (item.getItemId() == R.id.action_hidden) { //do nothing
            } else {
                // Every item other than sort and the hidden item is hidden on this screen.
                item.setVisible(false);
            }
        }

        //if no other items visible, display the "hidden" item so the TTS combo can select something accessible for the 3 dots
        if (!hasVisible && menu.findItem(R.id.action_hidden) != null) {
            menu.findItem(R.id.action_hidden).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }

            return true;
        } else if (item.getItemId() == R.id.action_sort && !mCategories.isEmpty()) {
            // The options are the localized "all" string at index 0 followed by the category names
            // in the map's iteration order.
            ArrayList<String> filterByOptions = new ArrayList<>();

            //will contain ALL plus original values
            filterByOptions.addAll(mCategories.values());
            filterByOptions.add(0, getString(R.string.all));

            //the default value is no filter applied, which translates into displaying "Filter By all"
            String selectedOption = (mFilterListBy == null || mFilterListBy.isEmpty() ?
                    getString(R.string.all) : mFilterListBy);

            // The drop-down is used only for its options dialog, which showOptionsDialog opens
            // below.
            IconActionDropDown dropDown = new IconActionDropDown(getActivity());
            dropDown.setVisibility(View.GONE); //sort button has the icon already
            dropDown.setTitle(getString(R.string.filter_by));
            dropDown.setOptions(filterByOptions);
            dropDown.selectOption(selectedOption);

            dropDown.setOnOptionSelectedListener((iconActionDropDown, option, position) -> {
                // The chosen option is the category display name; posts are matched against it
                // case-insensitively.
                mFilterListBy = option;

                //"all" means no filter
                if (option.compareToIgnoreCase(getString(R.string.all)) == 0) {
                    mFilterListBy = "";
                }

                //fire off a broadcast message for any other page open
                Intent broadcast = new Intent();
                broadcast.setAction("bulletin_board_broadcast");
                broadcast.putExtra("bundle_key_bulletin_board_category", mFilterListBy);
                getActivity().sendBroadcast(broadcast);

                //trigger the update on this activity
                mFilteredList.clear();

                // Rebuilds the visible list from the unfiltered one: with no filter every post is
                // kept, otherwise only posts whose category name equals the filter ignoring case.
                for (BulletinBoardPost post : mUnfilteredList) {
                    if (this.mFilterListBy == null || this.mFilterListBy.length() == 0 || this.mFilterListBy.compareToIgnoreCase(getString(R.string.all)) == 0 ||
                            (post.getCategoryName() != null && post.getCategoryName().compareToIgnoreCase(this.mFilterListBy) == 0)) {
                        mFilteredList.add(post);
                    }
                }

                if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }

                // Picks the empty-list text; a category filter that matches nothing shows the
                // filtered-empty message instead of the plain empty message.
                boolean isFilteredByCategory = mFilterListBy != null && mFilterListBy.trim().length() > 0 && mFilterListBy.compareToIgnoreCase("all") != 0;

                mMessageTextView.setVisibility(mFilteredList.size() == 0 ? View.VISIBLE : View.GONE);
                mMessageTextView.setText(getString(isFilteredByCategory ? R.string.property_bb_empty_filtered : R.string.property_bb_empty));
                // Invalidating the menu makes onPrepareOptionsMenu run again so the sort icon tint
                // reflects the new filter.
                getActivity().invalidateOptionsMenu();
            });

            dropDown.showOptionsDialog();
        }

        // Both branches above still return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void refreshWebData() {
        // Set before starting the load so that if this load is stopped before it succeeds,
        // onResume starts it again; onPostExecute clears the flag after a successful load.
        mNeedsRefresh = true;

        if (this.mBulletinBoardGetTask != null) {
            this.mBulletinBoardGetTask.cancel(true);
        }

        this.mBulletinBoardGetTask = new PropertyBulletinBoardGetTask();
        this.mBulletinBoardGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCancelWebData() {
        //make sure the cancel refresh is called while on the correct screen
        if (getActivity() instanceof CommonActivity) {
            Common.hideProgressDialog(getActivity());
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onActionButtonPressed() {
        // Without an activity there is no fragment manager for the transaction.
        if (getActivity() == null) {
            return;
        }

        //Launch the new fragment here.
        Fragment frag = PropertyBulletinBoardPostNewFragment.newInstance(null, mCategories);
        frag.setTargetFragment(this, 0);

        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        // The four animations cover enter, exit, pop enter and pop exit, so going back slides the
        // other way.
        trans.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
        trans.replace(R.id.container_activity_common_content, frag);
        // Adding to the back stack lets back return to this list instead of closing the activity.
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * Filters the displayed posts by the given category.
     *
     * @param cat desired category
     */
    public void onCategoryUpdated(String cat) {
        try {
            // A null category is stored as empty, which means no filter.
            this.mFilterListBy = cat != null ? cat : "";

            // trigger the update on this activity
            this.mFilteredList.clear();

            // Uses the same match rule as the menu filter and onPostExecute, so the three paths
            // show the same posts for the same category.
            for (BulletinBoardPost post : this.mUnfilteredList) {
                if (this.mFilterListBy == null || this.mFilterListBy.isEmpty() || this.mFilterListBy.compareToIgnoreCase(getString(R.string.all)) == 0 ||
                        (post.getCategoryName() != null && post.getCategoryName().compareToIgnoreCase(this.mFilterListBy) == 0)) {
                    this.mFilteredList.add(post);
                }
            }

            boolean isFiltered = this.mFilterListBy != null && !this.mFilterListBy.trim().isEmpty() && this.mFilterListBy.compareToIgnoreCase("all") != 0;

            // If this runs before onCreateView, mMessageTextView is null; the exception is caught
            // and printed, with the filter and filtered list already updated.
            mMessageTextView.setVisibility(this.mFilteredList.isEmpty() ? View.VISIBLE : View.GONE);
            mMessageTextView.setText(getString(isFiltered ? R.string.property_bb_empty_filtered : R.string.property_bb_empty));

            if (this.mPropertyBulletinBoardListAdapter != null) {
                this.mPropertyBulletinBoardListAdapter.notifyDataSetChanged();
                this.mRecyclerView.requestLayout();

                // Scrolls once to the passed position with a zero offset so that item sits at the
                // top, then clears it.
                if (mPassedItemId != -1) {
                    LinearLayoutManager mgr = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    mgr.scrollToPositionWithOffset(mPassedItemId, 0);
                    mPassedItemId = -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * signal to the parent the data has been refreshed and forward the bulletin posts
     */
    private void WebDataChanged() {
        // Tells the CommonActivity host that data changed, with a type tag, the full unfiltered
        // post list and whether this was the first successful load.
        Bundle bundle = new Bundle();
        bundle.putString("type", "BulletinBoard");
        bundle.putSerializable("posts", mUnfilteredList);
        bundle.putBoolean("isFirstLoad", mIsFirstLoad);
        if (getActivity() instanceof CommonActivity) {
            ((CommonActivity) getActivity()).WebDataChanged(bundle);
        }
    }

    /**
     * One load of the board: onPreExecute shows loading UI, doInBackground calls the web service,
     * and either onPostExecute fills the lists or onCancelled handles a failure or an outside
     * cancel.
     */
    private class PropertyBulletinBoardGetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task owns its own web service object, which holds the posts, categories and any
         * error code or message from this run.
         */
        private final BulletinBoardGetWs mWebService = new BulletinBoardGetWs();
        /**
         * Set only when doInBackground cancels itself after an error, so onCancelled can tell a
         * failure from a cancel by another caller.
         */
        private boolean mHasFailed = false;


        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute() {
            // Screen readers announce that loading started, matching the finished announcement in
            // onPostExecute.
            if (getView() != null) {
                getView().announceForAccessibility(getString(R.string.loading_content));
            }

            //don't show the progress dialog if you're on the home which is already updating the main item view
            if (!showTitle && getActivity() instanceof CommonActivity && !mRefreshLayout.isRefreshing()) {
                ((CommonActivity) getActivity()).showProgressDialog(true);
            }

            // On the home screen a rotating spinner takes the place of the new post icon until the
            // load ends.
            if (getActivity() instanceof HomeActivity) {
                mLoadingIcon.setVisibility(View.VISIBLE);
                mLoadingIcon.setAnimation(Common.createRotationAnimation(0, 360, 1000L));

                if (Common.IS_QA) {
                    mLoadingIcon.setContentDescription(getString(R.string.acc_id_loading));
                }

                mNewPostIcon.setVisibility(View.GONE);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Void doInBackground(Void... args) {
            try {
                mWebService.getBulletinBoard(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                mHasFailed = true;
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                mHasFailed = true;
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                mHasFailed = true;
                cancel(true);
            }

            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Void result) {
            // Hide the loading spinner
            if (!showTitle) {
                Common.hideProgressDialog(getActivity());
            }

            if (getActivity() instanceof HomeActivity) {
                mLoadingIcon.clearAnimation();
                mLoadingIcon.setVisibility(View.GONE);
                mNewPostIcon.setVisibility(View.VISIBLE);
            }

            try {
                // announce via accessibility the loading operation finished
                getView().announceForAccessibility(getActivity().getString(R.string.loading_finished));

                // All three collections are cleared before the result is checked, so a timeout
                // leaves the list empty, while an error message sends the failure to
                // onAsyncTaskFailed.
                mFilteredList.clear();
                mUnfilteredList.clear();
                mCategories.clear();

                // A timeout logs the user out instead of showing data or an error.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().isEmpty()) {
                    // A successful load clears the pending reload, so the next onResume does not
                    // repeat it.
                    mNeedsRefresh = false;
                    mCategories.putAll(mWebService.getCategories());
                    // if we're supposed to filter for the current user
                    if (showOnlyResidentPosts) {
                        // try to find if any of the post were made by him
                        for (BulletinBoardPost post : mWebService.getPosts()) {
                            // Only posts whose poster id equals the resident profile's id are
                            // kept; the message limit is not applied in this branch.
                            if (post.getPosterPmUserExId() ==
                                    Common.getResidentProfile(getActivity()).getPmUserExId()) {
                                mUnfilteredList.add(post);
                            }
                        }
                    } else {
                        // Example: with a limit of 3, 10 posts keep the first 3, and 2 posts keep
                        // both because the end index is min(3, 2) = 2. An empty result is skipped
                        // so no sublist is taken.
                        if (mMessageLimit == 0) {
                            mUnfilteredList.addAll(mWebService.getPosts());
                        } else if (!mWebService.getPosts().isEmpty()) {
                            mUnfilteredList.addAll(mWebService.getPosts().subList(0,
                                    Math.min(mMessageLimit, mWebService.getPosts().size())));
                        }
                    }

                    // Every reload keeps the category in mFilterListBy, as the filter menu and
                    // onCategoryUpdated apply it.
                    for (BulletinBoardPost post : mUnfilteredList) {
                        if (mFilterListBy == null || mFilterListBy.isEmpty() || mFilterListBy.compareToIgnoreCase(getString(R.string.all)) == 0 ||
                                (post.getCategoryName() != null && post.getCategoryName().compareToIgnoreCase(mFilterListBy) == 0)) {
                            mFilteredList.add(post);
                        }
                    }

                    // The view can be gone when the result arrives, so the view updates are
                    // skipped then, while the lists and the host notification below still happen.
                    if (getView() != null) {

                        mRefreshLayout.setRefreshing(false);

                        // With no posts at all the list itself is hidden, and the message text
                        // below explains why.
                        if (mUnfilteredList.isEmpty()) {
                            mRecyclerView.setVisibility(View.GONE);
                            mRecyclerView.requestLayout();
                        } else {
                            mRecyclerView.setVisibility(View.VISIBLE);
                        }

                        // The plain empty message shows when there is no category filter; a filter
                        // that matches nothing shows the filtered message.
                        boolean showDefaultMessage = mFilterListBy == null || mFilterListBy.trim().isEmpty() || mFilterListBy.compareToIgnoreCase("all") == 0;

                        mMessageTextView.setVisibility(mFilteredList.isEmpty() ? View.VISIBLE : View.GONE);
                        mMessageTextView.setText(getActivity().getString(showDefaultMessage ? R.string.property_bb_empty : R.string.property_bb_empty_filtered));
                    }

                    // The host is told before mIsFirstLoad is cleared, so the first report carries
                    // true and every later one false.
                    WebDataChanged();
                    mIsFirstLoad = false;
                    // Invalidating the menu lets the sort item appear now that categories may have
                    // loaded.
                    getActivity().invalidateOptionsMenu();
                } else {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }

                // Send out a notification for the list adapter to update the data
                if (mPropertyBulletinBoardListAdapter != null) {
                    mPropertyBulletinBoardListAdapter.notifyDataSetChanged();
                    mRecyclerView.requestLayout();

                    if (mPassedItemId != -1) {
                        LinearLayoutManager mgr = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                        mgr.scrollToPositionWithOffset(mPassedItemId, 0);
                        mPassedItemId = -1;
                    }
                }
            } catch (Exception ex) {
                // Any exception while applying the result is logged and shown as a general error,
                // but only while the activity is alive and the fragment attached.
                Common.logException(ex);

                // Make sure the Activity is not null or finishing to
                // prevent crash, when activity no longer exists
                if (getActivity() != null &&
                        !getActivity().isFinishing() && isAdded()) {
                    // Show an error message for this exception
                    onAsyncTaskFailed(getActivity().getString(R.string.err_msg_general));
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onCancelled() {
            // Runs both when doInBackground cancelled itself and when another caller cancelled the
            // task. A certificate error offers a retry that starts a fresh task; any other failure
            // shows its message or the general error message. A current load that a stop
            // cancelled is run again on resume.
            try {
                // A detached fragment has no activity for dialogs or messages, so nothing is done
                // then.
                if (isAdded()) {
                    // On a certificate error, offer to retry the request
                    if (mWebService.getErrorCode() ==
                            Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The retry starts a fresh task directly; no earlier task needs cancelling
                        // because this one has already been cancelled.
                        Common.getInvalidCertificateAlertDialog(getActivity(),
                                () -> {
                                    mBulletinBoardGetTask = new PropertyBulletinBoardGetTask();
                                    mBulletinBoardGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }).show();

                    } else if (mHasFailed) {
                        onAsyncTaskFailed(mWebService.getErrorMessage().isEmpty() ? getActivity().getString(R.string.err_msg_general) : mWebService.getErrorMessage());
                    } else if (mBulletinBoardGetTask == this) {
                        mNeedsRefresh = true;
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }


        /**
         * On the home screen a failure only restores the new post icon and stops the spinner,
         * without showing the message; in CommonActivity it hides the progress dialog, shows the
         * message and finishes the activity.
         */
        private void onAsyncTaskFailed(String message) {
            try {
                if (getView() != null) {
                    mRefreshLayout.setRefreshing(false);
                    if (getActivity() instanceof HomeActivity) {
                        mLoadingIcon.clearAnimation();
                        mLoadingIcon.setVisibility(View.GONE);
                        mNewPostIcon.setVisibility(View.VISIBLE);
                    } else if (getActivity() instanceof CommonActivity) {
                        Common.hideProgressDialog(getActivity());
                        Common.showErrorMessage(getContext(), message);
                        getActivity().finish();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Adapter showing the bulletin board posts.
     */
    protected class BoardAdapter extends RecyclerView.Adapter<BoardAdapter.BoardPost> {

        /**
         * Photo adapters looked up by list position in onBindViewHolder; when none is found there,
         * a new adapter is created.
         */
        SparseArray<ImageSwiperAdapter> mPhotoCache = new SparseArray<>();

        @Override
        public BoardPost onCreateViewHolder(ViewGroup parent, int type) {
            // BoardPost's constructor takes a LinearLayout, so the inflated post layout must have
            // a LinearLayout root.
            LinearLayout v = (LinearLayout) LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.view_bulletin_board_post, parent, false);

            return new BoardPost(v);
        }

        @Override
        public int getItemCount() {
            // Besides returning the size, each call updates the empty message with the same
            // filtered or plain text rule used elsewhere.
            int count = mFilteredList.size();

            // if the activity was created and there are no items,
            // the adapter may update the view before we get a chance to do it
            // directly from onCreateView
            if (getView() != null) {
                TextView messages = getView().findViewById(R.id.lbl_fragment_bulletin_board_view_messages);

                if (count == 0) {
                    messages.setVisibility(View.VISIBLE);

                    if (mFilterListBy != null && !mFilterListBy.trim().isEmpty() && mFilterListBy.compareToIgnoreCase("all") != 0) {
                        messages.setText(getString(R.string.property_bb_empty_filtered));
                    } else {
                        messages.setText(getString(R.string.property_bb_empty));
                    }
                } else {
                    messages.setVisibility(View.GONE);
                }
            }

            return count;
        }

        @Override
        public void onBindViewHolder(final BoardPost holder, int i) {
            final BulletinBoardPost post = mFilteredList.get(i);
            // A post without a created date shows the current date.
            Date temp = new Date();

            if (post.getCreatedDate() != null) {
                temp = post.getCreatedDate().getTime();
            }
            // Update the Date
            holder.mDateLabel.setText(DateFormat.getDateInstance(DateFormat.FULL).format(temp));
            // Update the Poster name

            String name = post.getPosterName();
            String initials = "";

            // Initials come from the first and last space-separated words. Example: "Jane Q Doe"
            // gives "JD", "Cher" gives "C", and an empty name splits into one empty word, giving
            // no initials.
            String[] list = name.trim().split(" ");

            if (list.length >= 2) {
                String first = list[0].trim();

                if (!first.isEmpty()) {
                    first = Character.toString(first.charAt(0));
                }

                String second = list[list.length - 1].trim();

                if (!second.isEmpty()) {
                    second = Character.toString(second.charAt(0));
                }

                initials = first + second;
            } else if (list.length >= 1) {
                String first = list[0].trim();

                if (!first.isEmpty()) {
                    first = Character.toString(first.charAt(0));
                }

                initials = first;
            }

            holder.mInitialsLabel.setText(initials.toUpperCase());
            holder.mNameLabel.setText(name);
            // Update the Post's message
            holder.mMessageLabel.setText(post.getMessage());
            // Update the Post comment count(replies)
            int replies = post.getComments().size();
            holder.mReplyCountLabel.setText(String.valueOf(replies));

            holder.mCommentButton.setContentDescription(getString(R.string.property_bb_comments_talkback, replies));
            // Update the Category label
            holder.mCategoryLabel.setVisibility(post.getCategoryName() != null && !post.getCategoryName().isEmpty() ? View.VISIBLE : View.GONE);
            holder.mCategoryLabel.setText(post.getCategoryName());

            // Set the photos
            if (!post.getPhotos().isEmpty()) {
                holder.photoSection.setVisibility(View.VISIBLE);

                ArrayList<String> photos = new ArrayList<>();

                for (Photo p : post.getPhotos()) {
                    photos.add(p.getPhotoUrl());
                }
                ImageSwiperAdapter adapter = null;
                try {
                    adapter = mPhotoCache.get(i);
                } catch (Exception ignore) {
                }
                if (adapter == null) {
                    adapter = new ImageSwiperAdapter(photos, getString(R.string.property_bb_photo));
                }

                // The photo adapter gets this fragment as its host only when the in-layout title
                // is off.
                if (!showTitle) {
                    adapter.setFragment(PropertyBulletinBoardFragment.this);
                }

                holder.photoSection.setAdapter(adapter);
            } else {
                holder.photoSection.setVisibility(View.GONE);
            }

            // Button onclick handlers
            holder.mReplyButton.setOnClickListener(view -> {
                if (showTitle) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_key_bulletin_board_post", post);
                    bundle.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                    bundle.putBoolean("bundle_key_bb_initiate_reply", true);
                    Bundle arg = new Bundle();
                    arg.putInt("bundle_key_common_activity_type", 2);
                    arg.putString("bundle_straight_to_fragment", PropertyBulletinBoardPostFragment.class.getCanonicalName());
                    arg.putParcelable("bundle_straight_to_fragment_args", bundle);
                    CustomNavigationView.GridLink link =
                            new CustomNavigationView.GridLink("View Post",
                                    CommonActivity.class, arg, null, "");

                    if (getActivity() != null && getActivity() instanceof HomeActivity) {
                        ((HomeActivity) getActivity()).onMenuItemClicked(link);
                    }
                } else {
                    //We need to go to the post.  Package and send this off to the post Fragment
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_key_bulletin_board_post", post);
                    bundle.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                    bundle.putBoolean("bundle_key_bb_initiate_reply", true);
                    // Launch the post page.
                    Fragment frag = new PropertyBulletinBoardPostFragment();
                    frag.setArguments(bundle);

                    FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                    trans.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                    trans.replace(R.id.container_activity_common_content, frag);
                    trans.addToBackStack(null);
                    trans.commit();
                }
            });

            // Editing is handled only for posts deleted by a moderator, reopening the new post
            // screen with the post to edit; taps on other posts do nothing.
            holder.mEditButton.setOnClickListener(view -> {
                if (post.getStatus() == Common.BulletinBoardStatus.DELETED_BY_MODERATOR) {
                    if (getActivity() instanceof HomeActivity) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                        bundle.putSerializable("bundle_key_edited_bulletin_board_post", post);
                        Bundle arg = new Bundle();
                        arg.putInt("bundle_key_common_activity_type", 2);
                        arg.putString("bundle_straight_to_fragment", PropertyBulletinBoardPostNewFragment.class.getCanonicalName());
                        arg.putParcelable("bundle_straight_to_fragment_args", bundle);
                        CustomNavigationView.GridLink link =
                                new CustomNavigationView.GridLink(getString(R.string.property_bb_new),
                                        CommonActivity.class, arg, null, "");

                        ((HomeActivity) getActivity()).onMenuItemClicked(link);
                    } else {
                        Fragment frag = PropertyBulletinBoardPostNewFragment.newInstance(post, mCategories);
                        frag.setTargetFragment(PropertyBulletinBoardFragment.this, 0);
                        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                        trans.replace(R.id.container_activity_common_content, frag);
                        trans.addToBackStack(null);
                        trans.commit();
                    }
                }
            });

            // Tapping the post body opens the post detail without the reply flag, by grid link
            // when the title flag is set or by a fragment transaction otherwise.
            holder.mContainer.setOnClickListener(view -> {
                if (showTitle) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_key_bulletin_board_post", post);
                    bundle.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                    Bundle arg = new Bundle();
                    arg.putInt("bundle_key_common_activity_type", 2);
                    arg.putString("bundle_straight_to_fragment", PropertyBulletinBoardPostFragment.class.getCanonicalName());
                    arg.putParcelable("bundle_straight_to_fragment_args", bundle);
                    CustomNavigationView.GridLink link =
                            new CustomNavigationView.GridLink("View Post",
                                    CommonActivity.class, arg, null, "");

                    ((HomeActivity) getActivity()).onMenuItemClicked(link);
                } else {

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_key_bulletin_board_post", post);
                    bundle.putSerializable("bundle_key_bulletin_board_categories", mCategories);

                    // Launch the post page.
                    Fragment frag = new PropertyBulletinBoardPostFragment();
                    frag.setArguments(bundle);

                    FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                    trans.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                    trans.replace(R.id.container_activity_common_content, frag);
                    trans.addToBackStack(null);
                    trans.commit();
                }
            });

            holder.mMessageButton.setContentDescription(getString(R.string.property_bb_message_title, post.getPosterName()));
            // The message button shows only for approved posts that allow direct messages, and the
            // click handler checks the same two conditions again.
            holder.mMessageButton.setVisibility(post.getStatus() == Common.BulletinBoardStatus.APPROVED && post.isAllowDirectMessage() ? View.VISIBLE : View.GONE);

            // Builds a message addressed to the poster by first name and encrypted user id, and
            // opens the message screen either in BlankActivity from the home screen or as a
            // fragment in the current activity.
            holder.mMessageButton.setOnClickListener(view -> {
                if (post.getStatus() == Common.BulletinBoardStatus.APPROVED && post.isAllowDirectMessage()) {
                    BulletinBoardMessage message = new BulletinBoardMessage();
                    message.setAuthorFirstName(post.getPosterName());
                    message.setAuthorPmUserExIdEncrypted(post.getPosterPmUserExIdEncrypted());

                    if (getActivity() instanceof HomeActivity) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("bundle_key_bulletin_board_message", message);

                        Bundle b = new Bundle();
                        b.putString("bundle_key_start_with_fragment_name", PropertyBulletinBoardMessageFragment.class.getCanonicalName());
                        b.putString("bundle_key_fragment_title", getString(R.string.property_bb_message_title, post.getPosterName()));
                        b.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                        b.putParcelable("bundle_key_start_fragment_with_args", bundle);

                        Intent intent = new Intent(getActivity(), BlankActivity.class);
                        intent.putExtras(b);
                        startActivity(intent);
                    } else {
                        // Launch the message page.
                        Fragment frag = PropertyBulletinBoardMessageFragment.newInstance(message);
                        // The message fragment gets this fragment's own target fragment as its
                        // target.
                        frag.setTargetFragment(getTargetFragment(), 0);
                        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                        trans.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                        trans.replace(R.id.container_activity_common_content, frag);
                        trans.addToBackStack(null);
                        trans.commit();
                    }
                }
            });

            // Sets the status section and buttons for pending and moderator-deleted posts after
            // the other bindings.
            holder.updateWithStatus(post.getStatus());

            // Final copies let the accessibility delegate below use the name and the date chosen
            // above, including the current-date fallback.
            final String posterName = name;
            final Date creationDate = temp;

            //support accessibility on the entire view container
            ViewCompat.setAccessibilityDelegate(holder.mContainer,
                    new AccessibilityDelegateCompat() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);

                            StringBuilder buff = new StringBuilder();

                            buff.append(getString(R.string.property_bb_acc,
                                    posterName,
                                    DateFormat.getDateInstance(DateFormat.FULL).format(creationDate),
                                    post.getMessage()
                            ));

                            switch (post.getStatus()) {
                                case PENDING_APPROVAL:
                                    buff.append(getString(R.string.property_bb_pending_approval));
                                    break;
                                case DELETED_BY_MODERATOR:
                                    buff.append(getString(R.string.property_bb_denied_by_moderator));
                                    break;
                                default:
                                    if (post.getComments() == null || post.getComments().isEmpty()) {
                                        buff.append(getString(R.string.property_bb_comments_add_acc));
                                    } else {
                                        buff.append(getString(R.string.property_bb_comments_acc, post.getComments().size()));
                                    }
                                    break;
                            }

                            info.setText(buff.toString());
                        }
                    });

            //set the QA accessibility ids on every element
            try {
                if (Common.IS_QA) {
                    holder.mNameLabel.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_name), i));
                    holder.mDateLabel.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_date), i));
                    holder.mMessageLabel.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_message), i));
                    holder.mReplyButton.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_reply), i));
                    holder.mReplyCountLabel.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_comments), i));
                    holder.mContainer.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_container), i));
                } else {
                    ViewCompat.setScreenReaderFocusable(holder.mNameLabel, false);
                    ViewCompat.setScreenReaderFocusable(holder.mDateLabel, false);
                    ViewCompat.setScreenReaderFocusable(holder.mMessageLabel, false);
                    ViewCompat.setScreenReaderFocusable(holder.mReplyCountLabel, false);
                    ViewCompat.setScreenReaderFocusable(holder.mCommentButton, true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * View holder for a single bulletin board post.
         */
        class BoardPost extends RecyclerView.ViewHolder {
            private final View mContainer;
            private final TextView mInitialsLabel;
            private final TextView mNameLabel;
            private final TextView mDateLabel;
            private final TextView mMessageLabel;
            private final TextView mReplyCountLabel;
            private final TextView mStatusLabel;
            private final TextView mCategoryLabel;
            private final ViewPager photoSection;
            private final View mButtonSection;
            private final View mReplyButton;
            private final View mEditButton;
            private final View mCommentButton;
            private final View mStatusSection;
            private final View mMessageButton;

            BoardPost(LinearLayout v) {
                super(v);
                mContainer = v;
                mInitialsLabel = v.findViewById(R.id.icon_view_bulletin_board_post_profile);
                mNameLabel = v.findViewById(R.id.lbl_view_bullet_board_post_name);
                mDateLabel = v.findViewById(R.id.lbl_view_bullet_board_post_date);
                mMessageLabel = v.findViewById(R.id.lbl_view_bulletin_board_post_content);
                mReplyCountLabel = v.findViewById(R.id.lbl_view_bullet_board_post_reply_count);
                mStatusLabel = v.findViewById(R.id.lbl_view_bulletin_board_post_status);
                mCategoryLabel = v.findViewById(R.id.lbl_view_bullet_board_post_category);
                // Selectable text lets the user copy a post's message.
                mMessageLabel.setTextIsSelectable(true);

                ImageView comments = v.findViewById(R.id.icon_view_bulletin_board_post_comments);
                // The comment, reply and edit icons are tinted with the secondary color from
                // ColorManager.
                comments.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

                ImageView reply = v.findViewById(R.id.img_view_bulletin_board_post_reply);
                reply.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

                ImageView edit = v.findViewById(R.id.img_view_bulletin_board_post_edit);
                edit.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

                photoSection = v.findViewById(R.id.pager_view_bullet_board_post_images);
                mButtonSection = v.findViewById(R.id.container_view_bulletin_board_post_bottom_bar);
                mReplyButton = v.findViewById(R.id.container_view_bulletin_board_post_reply);
                mEditButton = v.findViewById(R.id.container_view_bulletin_board_post_edit);
                mCommentButton = v.findViewById(R.id.container_view_bulletin_board_post_message_count);
                mStatusSection = v.findViewById(R.id.container_view_bulletin_board_post_status);
                mMessageButton = v.findViewById(R.id.btn_view_bulletin_board_post_message);

                // Adds a click action labelled "select" to the reply button's accessibility node
                // so screen readers announce how to activate it.
                mReplyButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);

                        info.getActionList().add(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfoCompat.ACTION_CLICK, "select"));
                    }
                });
            }

            /**
             * Pending posts hide the edit, message and bottom buttons and show the pending note;
             * moderator-deleted posts show the edit button and the denied note and hide the bottom
             * and message buttons; any other status hides the status section and shows the bottom
             * buttons, leaving the edit and message buttons as they were.
             */
            void updateWithStatus(Common.BulletinBoardStatus status) {
                switch (status) {
                    case PENDING_APPROVAL:
                        mStatusSection.setVisibility(View.VISIBLE);
                        mEditButton.setVisibility(View.GONE);
                        mStatusLabel.setText(getString(R.string.property_bb_pending_approval));
                        mButtonSection.setVisibility(View.GONE);

                        mMessageButton.setVisibility(View.GONE);

                        break;
                    case DELETED_BY_MODERATOR:
                        mStatusSection.setVisibility(View.VISIBLE);
                        mEditButton.setVisibility(View.VISIBLE);
                        mStatusLabel.setText(getString(R.string.property_bb_denied_by_moderator));
                        mButtonSection.setVisibility(View.GONE);
                        mMessageButton.setVisibility(View.GONE);
                        break;
                    default:
                        mStatusSection.setVisibility(View.GONE);
                        mButtonSection.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }
}
