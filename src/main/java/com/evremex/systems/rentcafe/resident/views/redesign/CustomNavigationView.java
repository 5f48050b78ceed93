/*
 * Builds the app's side navigation drawer: a header with switch-profile, logout and day/night
 * controls sits above an ExpandableListView of GridLink groups and leaves. The link tree comes
 * from one of two builders. When server menu items were supplied through setMenuItems, each item
 * is mapped through GetLinkForKey or GetCustomPageLinkForId; otherwise getDefaultMenuLinks()
 * derives a fixed layout from ResidentProfile flags and the pages from setCustomPages. initView
 * then appends resident services and an add-ons page, binds rows through an anonymous
 * BaseExpandableListAdapter and hands every leaf tap, and the header's switch-profile tap, to the
 * MenuLinkListener instead of launching anything here. Callers set the activity, menu items,
 * custom pages and listener before initView, which reads them to rebuild the list.
 */
package com.evremex.systems.rentcafe.resident.views.redesign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.classes.MenuItemData;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.classes.ResidentService;
import com.evremex.systems.rentcafe.resident.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Translator;
import com.evremex.systems.rentcafe.resident.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.views.CheckScanDepositSummaryFragment;
import com.evremex.systems.rentcafe.resident.views.CheckScanInstructionsFragment;
import com.evremex.systems.rentcafe.resident.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.views.ConciergeAuthorizedGuestsFragment;
import com.evremex.systems.rentcafe.resident.views.ConciergeAwayNoticesFragment;
import com.evremex.systems.rentcafe.resident.views.ConciergeKeysFragment;
import com.evremex.systems.rentcafe.resident.views.ConciergePackagesFragment;
import com.evremex.systems.rentcafe.resident.views.ConciergePreferenceFragment;
import com.evremex.systems.rentcafe.resident.views.ConciergeReservationStepOneFragment;
import com.evremex.systems.rentcafe.resident.views.ConciergeReservationsFragment;
import com.evremex.systems.rentcafe.resident.views.CustomPageFragment;
import com.evremex.systems.rentcafe.resident.views.FingerprintActivity;
import com.evremex.systems.rentcafe.resident.views.InformationActivity;
import com.evremex.systems.rentcafe.resident.views.InspectionHomeFragment;
import com.evremex.systems.rentcafe.resident.views.PaymentAccountsFragment;
import com.evremex.systems.rentcafe.resident.views.PaymentAutopayStartFragment;
import com.evremex.systems.rentcafe.resident.views.PaymentBalanceFragment;
import com.evremex.systems.rentcafe.resident.views.PaymentMakeOneTimeActivity;
import com.evremex.systems.rentcafe.resident.views.PaymentRecentActivityFragment;
import com.evremex.systems.rentcafe.resident.views.ProfileFragment;
import com.evremex.systems.rentcafe.resident.views.ProfileSelectionActivity;
import com.evremex.systems.rentcafe.resident.views.PropertyAnnouncementFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyEventsFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyFAQFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyMeetTheTeamFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyNotificationsFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyRSVPsFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyResAdvocacyStepOneFragment;
import com.evremex.systems.rentcafe.resident.views.PushNotificationSettingsFragment;
import com.evremex.systems.rentcafe.resident.views.RequestNewFragment;
import com.evremex.systems.rentcafe.resident.views.RequestNewStep1Fragment;
import com.evremex.systems.rentcafe.resident.views.WebViewFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * The drawer's state is shared between the builders, the adapter and the click listeners: mLinks
 * is the current top-level list, and the adapter holds the same list object, so a row position and
 * a click position refer to the same entry until initView rebuilds both.
 */
public class CustomNavigationView extends RelativeLayout {

    /**
     * Receives every leaf selection and the header's switch-profile link; this view never starts
     * activities itself, so the implementer decides whether to use the link's activity class and
     * extras, its Intent, or its external URL and smart home flag.
     */
    public interface MenuLinkListener {
        void onMenuItemClicked(GridLink link);
    }

    /**
     * Extras key under which a link carries an integer request code; the builders here store the
     * values 4, 7, 10, 11 and 12 under it for the listener to read, and only some links carry it
     * at all.
     */
    public static final String START_ACTIVITY_FOR_RESULT_CODE = "KEY_START_ACTIVITY_FOR_RESULT_CODE";

    /**
     * One drawer entry, which is either a group whose mSubOptions holds children, a leaf naming an
     * activity class plus extras, or a leaf carrying a ready Intent. Builders may mark a link as
     * external with its URL, or as the smart home entry, by setting the plain fields after
     * construction.
     */
    public static class GridLink {
        String mTitle;
        Class<?> mActivityClass;
        Bundle mExtras;
        ArrayList<GridLink> mSubOptions;
        String mContentDescription;
        /**
         * Nullable drawable id; only the group constructor can leave it null, while the other two
         * constructors replace a missing icon with ic_circle_outline.
         */
        Integer mIcon;
        /**
         * Set only by the Intent constructor, so it stays null for every class-based link.
         */
        Intent mIntent;
        /**
         * mIsExternalLink and mExternalLinkUrl are written directly by the builders after an
         * Intent link is made; they default to false and null for every other link.
         */
        boolean mIsExternalLink;
        boolean mIsSmartHomeLink;
        String mExternalLinkUrl;
        /**
         * Group constructor: it keeps the caller's list itself as mSubOptions, so builders fill
         * children later by adding to getSubOptions(). The list must be non-null because
         * hasOptions and getChildCount iterate it. The icon is stored as given, null included.
         */
        GridLink (String title, ArrayList<GridLink> subOptions, Integer iconResId, String contentDescription) {
            mTitle = title;
            mSubOptions = subOptions;
            mActivityClass = null;
            mExtras = null;
            mIcon = iconResId;
            mContentDescription = contentDescription;
        }
        /**
         * Class-based constructor for leaves and for groups built without a list: it starts with
         * an empty, mutable child list, so a link made here with a null class can still receive
         * children later, as the grouped services tab and server section headers do.
         */
        public GridLink (String title, Class<?> activityClass, Bundle extras, Integer iconResId, String contentDescription) {
            mTitle = title;
            mActivityClass = activityClass;
            mExtras = extras;
            mSubOptions = new ArrayList<>();
            mIcon = iconResId;
            mContentDescription = contentDescription;
            if (iconResId == null)
                mIcon = R.drawable.ic_circle_outline;
        }

        /**
         * Intent-based leaf for links opened through a prepared Intent; a resource id of 0 means
         * no icon was found and falls back to ic_circle_outline.
         */
        public GridLink (String title, Intent intent, int resId, String contentDescription) {
            mTitle = title;
            mActivityClass = null;
            mExtras = null;
            mSubOptions = new ArrayList<>();
            if (resId != 0)
                mIcon = resId;
            else
                mIcon = R.drawable.ic_circle_outline;
            mContentDescription = contentDescription;
            mIntent = intent;

        }
        /**
         * True once at least one child was added; the adapter and both click listeners use it to
         * tell a group from a leaf.
         */
        boolean hasOptions () {
            return !mSubOptions.isEmpty();
        }
        public String getTitle() {
            return mTitle;
        }
        public Class<?> getActivityClass () {
            return mActivityClass;
        }
        public Bundle getExtras () {
            return mExtras;
        }
        public ArrayList<GridLink> getSubOptions () {
            return mSubOptions;
        }
        public String getContentDescription () {
            return mContentDescription;
        }
        /**
         * Counts every descendant rather than only direct children: each child adds one plus its
         * own descendant count. Example: two children where the second has three children of its
         * own gives 1 + (1 + 3) = 5. The adapter uses it for chevron visibility and the
         * server-menu builder uses it to drop an empty More group.
         */
        public int getChildCount () {
            int count = 0;
            for (GridLink link : getSubOptions()) {
                count++;
                if (link.hasOptions()) {
                    count += link.getChildCount();
                }
            }
            return count;
        }
        public Integer getIcon () {
            return mIcon;
        }
        public Intent getIntent() { return mIntent; }

        public boolean isExternalLink() {
            return mIsExternalLink;
        }

        public String getExternalLinkUrl() {
            return mExternalLinkUrl;
        }

        public boolean isSmartHomeLink () {
            return mIsSmartHomeLink;
        }

        /**
         * Marks the link that the listener should treat as the smart home entry; in the shown code
         * only the flag-based builder calls this.
         */
        public void setIsSmartHomeLink (boolean isSmartHomeLink) {
            mIsSmartHomeLink = isSmartHomeLink;
        }
    }

    protected Context mContext;
    /**
     * Created anew by each initView call and null until the first one, which collapseMenu checks
     * before touching it.
     */
    protected ExpandableListView mView;
    /**
     * Inflated drawer header; it also contains mListContainer, which hosts the list view that
     * initView creates.
     */
    protected RelativeLayout mTitle;
    protected LinearLayout mListContainer;
    /**
     * Current top-level links; rebuilt by the constructor and by each initView, and read by
     * position in both click listeners.
     */
    protected ArrayList<GridLink> mLinks;
    /**
     * Null means header and row taps are ignored; every use checks it at click time, so it can be
     * set after initView.
     */
    protected MenuLinkListener mMenuLinkListener = null;

    /**
     * Pages listed under More; setCustomPages turns null into an empty list, and
     * getDefaultMenuLinks() does the same when it was never set.
     */
    protected ArrayList<CustomPage> mCustomPages;
    /**
     * Server-defined menu; while null or empty, the flag-based layout is built instead.
     */
    protected ArrayList<MenuItemData> mMenuItems;

    /**
     * Set from the constructor's context when that is an Activity, or later through setActivity.
     * The logout and theme buttons do nothing while it is null, and the builders pass it to
     * Common.getResidentProfile, Translator and getString.
     */
    protected Activity mActivity = null;

    public CustomNavigationView(Context context) {
        this(context, null);
    }
    public CustomNavigationView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the header, wires its three buttons and builds a first link list; nothing is shown
     * in the list area until initView adds the ExpandableListView to mListContainer.
     */
    public CustomNavigationView (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        mContext = context;

        // Only an Activity context can serve logout, theme recreation and the profile lookups, so
        // any other context leaves mActivity null until setActivity supplies one.
        if(mContext instanceof Activity)
            {
            mActivity = (Activity) mContext;
            }

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // mMenuItems has no initializer and has not been set yet, so this call always takes the
        // flag-based path of getDefaultMenuLinks; initView builds the list again once menu items
        // may have been set.
        mLinks = getDefaultMenuLinks(mMenuItems);

        // Inflated with attachToRoot false and then added explicitly below, which makes the header
        // the only child that this constructor adds to the layout.
        mTitle = (RelativeLayout) inflater.inflate(R.layout.drawer_nav_header, this, false);
        mListContainer = mTitle.findViewById(R.id.container_drawer_nav_header_list);

        addView(mTitle);

        // The title is hidden whenever a white-label company or property id above zero is
        // configured, and shown otherwise.
        boolean hideTitle = Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0;
        mTitle.findViewById(R.id.lbl_drawer_nav_header_title).setVisibility(hideTitle ? View.GONE : View.VISIBLE);
        mTitle.findViewById(R.id.lbl_drawer_nav_header_title).setContentDescription("App logo image");
        // The title is made focusable for accessibility services but not in touch mode, so a
        // screen reader can land on it and announce its fixed description while a tap does not
        // move focus to it.
        mTitle.findViewById(R.id.lbl_drawer_nav_header_title).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mTitle.findViewById(R.id.lbl_drawer_nav_header_title).setFocusable(true);
        mTitle.findViewById(R.id.lbl_drawer_nav_header_title).setFocusableInTouchMode(false);


        // Switching profiles is expressed as an ordinary GridLink so the listener handles it like
        // any menu selection: it targets ProfileSelectionActivity with include_res_profiles set to
        // true and request code 4. With no listener set, the tap has no effect.
        mTitle.findViewById(R.id.img_drawer_nav_header_switch_profile).setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("include_res_profiles", true);
            bundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, 4);

            GridLink switchProfileLink = new GridLink("Switch Profile", ProfileSelectionActivity.class,
                    bundle,
                    null,
                    getContext().getString(R.string.acc_id_menu_button_profiles));

            if (mMenuLinkListener != null) {
                mMenuLinkListener.onMenuItemClicked(switchProfileLink);
            }
        });

        View logoutButton = mTitle.findViewById(R.id.img_drawer_nav_header_logout);
        logoutButton.setContentDescription(context.getString(R.string.acc_id_navigation_logout));
        // Logout is delegated to the activity's back handling; without an activity the button does
        // nothing.
        logoutButton.setOnClickListener(view -> {
            if(mActivity != null) {
                mActivity.onBackPressed();
            }
        });

        // Requests match-parent width and height using LinearLayoutCompat params.
        setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));

        // In QA builds (Common.IS_QA) both header buttons get the acc_id_menu_button descriptions;
        // otherwise only the switch button is relabelled and the logout button keeps the
        // description set above. The adapter makes the same QA split for rows.
        if(Common.IS_QA){
            mTitle.findViewById(R.id.img_drawer_nav_header_switch_profile).setContentDescription(getContext().getString(R.string.acc_id_menu_button_profiles));
            mTitle.findViewById(R.id.img_drawer_nav_header_logout).setContentDescription(getContext().getString(R.string.acc_id_menu_button_logout));
        } else {
            mTitle.findViewById(R.id.img_drawer_nav_header_switch_profile).setContentDescription(getContext().getString(R.string.acc_id_navigation_profile_switch));
        }

        //day-night switch widget
        ImageView dayNightSwitch = mTitle.findViewById(R.id.img_drawer_nav_header_night);
        dayNightSwitch.setVisibility(View.VISIBLE);
        // The icon shows the mode a tap switches to: the day icon while night mode is on, the
        // night icon otherwise.
        dayNightSwitch.setImageResource(Common.isNightMode(mActivity) ? R.drawable.ic_day : R.drawable.ic_night);
        dayNightSwitch.setContentDescription(mContext.getString(R.string.acc_id_navigation_theme_switch));
        // After the mode is toggled the activity is recreated, which destroys and rebuilds this
        // view and the whole drawer under the new mode.
        dayNightSwitch.setOnClickListener(viewClick -> {
            if(mActivity != null){
                Common.toggleDayNightMode(mActivity);
                mActivity.recreate();
            }
        });
    }

    /**
     * Only stored; the menu is rebuilt from these items on the next initView call.
     */
    public void setMenuItems(ArrayList<MenuItemData> menuItems) {
        mMenuItems = menuItems;
    }

    /**
     * Takes effect immediately for both header and row taps, since every listener reads the field
     * when the tap happens.
     */
    public void setMenuLinkListener(MenuLinkListener listener) {
        mMenuLinkListener = listener;
    }

    /**
     * A null list becomes empty so later code can iterate without checks; the More section only
     * reflects the new pages on the next rebuild.
     */
    public void setCustomPages(ArrayList<CustomPage> customPages) {
        mCustomPages = (customPages == null ? new ArrayList<>() : customPages);
    }

    /**
     * Adapter created by each initView call; it reads the list object mLinks held when it was
     * built.
     */
    public ExpandableListAdapter mAdapter;
    /**
     * Rebuilds the whole list: clears the container, recomputes mLinks, appends resident services
     * and the add-ons page, then creates a new ExpandableListView with its adapter and click
     * listeners. It can be called repeatedly because the previous list view is removed first. It
     * needs mActivity and an Activity context, both used for the profile lookup, strings and
     * casts.
     */
    public void initView () {
        // Drops the previous ExpandableListView so repeated calls do not stack one list under
        // another.
        mListContainer.removeAllViews();

        // Recomputed here so menu items and custom pages set after construction are used; with no
        // menu items this is the flag-based layout again.
        mLinks = getDefaultMenuLinks(mMenuItems);

        mView = new ExpandableListView(mContext);
        // Built-in group and child indicators are removed because getGroupView draws its own
        // tagged chevron, and dividers are zeroed so rows sit flush.
        mView.setGroupIndicator(null);
        mView.setChildIndicator(null);
        mView.setChildDivider(new ColorDrawable(0));
        mView.setDividerHeight(0);
        mView.setVerticalScrollBarEnabled(false);
        mView.setHorizontalScrollBarEnabled(false);

        ResidentProfile residentProfile = Common.getResidentProfile(mActivity);
        // Resident services add entries only when the profile lists at least one; in that case the
        // grouped tab is always appended at the end, even when every service went to the top
        // level.
        if (residentProfile.getServices() != null && !residentProfile.getServices().isEmpty()) {
            String residentServicesTitle = residentProfile.getServiceMenuCaption();
            // A missing or empty service caption falls back to the translated default tab title.
            if(residentServicesTitle == null || residentServicesTitle.isEmpty()) {
                residentServicesTitle = Translator.translateContent(mActivity, "Renter Essentials");
            }

            // serviceIndex feeds each service's accessibility description, offset by the current
            // mLinks size. Top-level services are appended to mLinks inside the loop, so the size
            // grows as well: with 6 base links and two top-level services, the descriptions
            // receive 6 and then 7 + 1 = 8.
            int serviceIndex = 0;
            // The grouped tab has no target class; it becomes a group only once a service with
            // menu option 1 is added to it.
            GridLink rsMainTab = new GridLink(residentServicesTitle, null, null, R.drawable.ic_lights_on, residentServicesTitle);
            GridLink newLink = null;
            for (ResidentService rs : residentProfile.getServices()) {
                // A service opens through an ACTION_VIEW intent when its display method is 2 or
                // when Common.doesLinkContainRcDomain returns false for its URL; every other
                // service is shown in-app.
                if (rs.getDisplayMethod() == 2 || !Common.doesLinkContainRcDomain(rs.getUrl())) {

                    Uri uri = Uri.parse(rs.getUrl());
                    Intent launch = new Intent(Intent.ACTION_VIEW, uri);

                    newLink = new GridLink(Translator.translateContent((Activity) CustomNavigationView.this.getContext(), rs.getCaption()),
                            launch,
                            R.drawable.ic_circle_outline,
                            String.format(mActivity.getString(R.string.acc_id_menu_more_item), mLinks.size() + serviceIndex));

                    // The Intent constructor sets neither field, so the external flag and the raw
                    // URL are written here for the listener.
                    newLink.mIsExternalLink = true;
                    newLink.mExternalLinkUrl = rs.getUrl();
                }
                else {
                    // The in-app branch wraps the service URL in a CustomPage; the bundle names
                    // CustomPageFragment as the fragment to start in BlankActivity and nests the
                    // page under custom_page_detail inside the start-fragment args.
                    CustomPage rsPage = new CustomPage();

                    rsPage.setCaption(rs.getCaption());
                    rsPage.setUrl(rs.getUrl());
                    rsPage.setIsDeepLink(false);
                    // Marks the page with setCaffeineUrl(true), as GetCustomPageLinkForRSService
                    // also does; server custom pages built by GetCustomPageLinkForId are passed on
                    // as they are.
                    rsPage.setCaffeineUrl(true);

                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_key_fragment_title", rs.getCaption());
                    bundle.putString("bundle_key_start_with_fragment_name", CustomPageFragment.class.getCanonicalName());
                    final Bundle qrArgs = new Bundle();
                    qrArgs.putSerializable("custom_page_detail", rsPage);
                    bundle.putBundle("bundle_key_start_fragment_with_args", qrArgs);

                    newLink = new GridLink(Translator.translateContent((Activity) CustomNavigationView.this.getContext(), rs.getCaption()),
                            BlankActivity.class,
                            bundle,
                            R.drawable.ic_circle_outline,
                            String.format(mActivity.getString(R.string.acc_id_menu_more_item), mLinks.size() + serviceIndex));
                }

                // Menu option 1 places the service inside the grouped tab; any other value adds it
                // as its own top-level row after the base menu.
                if (rs.getMenuOption() == 1) {
                    rsMainTab.mSubOptions.add(newLink);
                } else {
                    mLinks.add(newLink);
                }
                serviceIndex++;
            }
            mLinks.add(rsMainTab);
        }

        // The add-ons page is appended only when the profile has a non-empty URL for it; it is
        // always an in-app CustomPageFragment, never an external intent.
        if (residentProfile.getRentableItemAddOnsUrl() != null && !residentProfile.getRentableItemAddOnsUrl().isEmpty()) {

            CustomPage serviceRequestsPage = new CustomPage();
            serviceRequestsPage.setCaption(getContext().getString(R.string.menu_add_on));
            serviceRequestsPage.setUrl(residentProfile.getRentableItemAddOnsUrl());
            serviceRequestsPage.setIsDeepLink(false);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_add_on));
            bundle.putString("bundle_key_start_with_fragment_name", CustomPageFragment.class.getCanonicalName());
            final Bundle qrArgs = new Bundle();
            qrArgs.putSerializable("custom_page_detail", serviceRequestsPage);
            bundle.putBundle("bundle_key_start_fragment_with_args", qrArgs);

            GridLink externalServiceRequests = new GridLink(Translator.translateContent((Activity)this.getContext(), getContext().getString(R.string.menu_add_on)),
                    BlankActivity.class,
                    bundle,
                    R.drawable.ic_circle_outline,
                    String.format(mActivity.getString(R.string.acc_id_menu_more_item), mLinks.size()));

            mLinks.add(externalServiceRequests);

        }

        // Row height is the default button height in pixels plus 10; getDimension returns a float
        // that is truncated to int. One LayoutParams object is shared by every group and child
        // row.
        final int dimensionPixelSizeSpecial = (int)getResources().getDimension(R.dimen.button_height_default);
        final int heightExpandedHeaderView = dimensionPixelSizeSpecial + 10;
        final ViewGroup.LayoutParams itemLayoutParms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightExpandedHeaderView);

        mAdapter = new BaseExpandableListAdapter() {

            // Holds the list object, not a copy, so additions made to mLinks later still appear in
            // the adapter, while a new list assigned to mLinks would not.
            final ArrayList<GridLink> mOptions = mLinks;

            @Override
            public int getGroupCount() {
                // One group per top-level link, leaves included; a leaf is simply a group with
                // zero children.
                return mOptions.size();
            }

            @Override
            public int getChildrenCount(int i) {
                return mOptions.get(i).getSubOptions().size();
            }

            @Override
            public Object getGroup(int i) {
                // Returns the child list rather than the link itself; no code in this file reads
                // it.
                return mOptions.get(i).getSubOptions();
            }

            @Override
            public Object getChild(int i, int i1) {
                return mOptions.get(i).getSubOptions().get(i1);
            }

            @Override
            public long getGroupId(int i) {
                return i;
            }

            @Override
            public long getChildId(int i, int i1) {
                return i1;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getGroupView(int i, boolean isExpanded, View convertView, ViewGroup parent) {
                if(convertView == null) {
                    convertView = new IconTextView(mContext);
                }

                GridLink link = mOptions.get(i);

                IconTextView itv = (IconTextView)convertView;
                itv.setHeaderText(link.getTitle());
                // Horizontal padding is twice the tile padding and vertical padding is once; the
                // icon is a square of three tile paddings. Example: with a 10 px tile padding that
                // is 20, 10, 20, 10 padding and a 30 px icon.
                itv.setPadding(getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 2, getResources().getDimensionPixelSize(R.dimen.tile_home_padding), getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 2, getResources().getDimensionPixelSize(R.dimen.tile_home_padding));
                itv.getImageView().getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 3;
                itv.getImageView().getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 3;
                itv.setLayoutParams(itemLayoutParms);
                itv.getImageView().setVisibility(View.VISIBLE);
                itv.setSubTextVisible(View.GONE);
                itv.setLinkTextVisible(View.GONE);
                // Selection is tied to expansion so an expanded group is drawn in its selected
                // state.
                itv.setSelected(isExpanded);
                // QA builds use the fixed acc_id description; otherwise the title is read, with "
                // expanded" or " collapsed" appended for groups so screen readers hear the current
                // state.
                if(Common.IS_QA) {
                    itv.setContentDescription(link.mContentDescription);
                }
                else {
                    String contentDescription = link.getTitle();
                    if (link.hasOptions()) {
                        contentDescription += (mView.isGroupExpanded(i) ? " expanded" : " collapsed");
                    }
                    itv.setContentDescription(contentDescription);
                }
                
                itv.getHeader().setTextColor(ColorManager.getInstance().getColor(CustomNavigationView.this.getContext(), R.color.c_text_color_base));

                // Links from the group constructor may have a null icon, in which case no icon is
                // set on this bind.
                if (link.getIcon() != null) {
                    itv.setIcon(link.getIcon(), ColorManager.getInstance().getColor(mContext, R.color.tertiary));
                }

                // Color 0 is fully transparent, so any background the row had before is cleared.
                itv.setBackgroundColor(0);

                // The chevron ImageView is created once per row view and found by its tag
                // afterwards. Its up or down drawable is set again on every bind.
                if(itv.findViewWithTag("groupIcon") == null){
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.height = CustomNavigationView.this.getResources().getDimensionPixelSize(R.dimen.icon_menu_group);
                    params.width = CustomNavigationView.this.getResources().getDimensionPixelSize(R.dimen.icon_menu_group);
                    params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

                    ImageView img = new ImageView(CustomNavigationView.this.getContext());
                    img.setTag("groupIcon");
                    Drawable drawable = ContextCompat.getDrawable(CustomNavigationView.this.getContext(),
                            isExpanded ? R.drawable.ic_action_up : R.drawable.ic_action_down);
                    drawable.setTint(ColorManager.getInstance().getColor(CustomNavigationView.this.getContext(), R.color.c_light));
                    img.setImageDrawable(drawable);

                    itv.addView(img, params);
                }

                // The lookup finds a view on every bind because the block above adds the tagged
                // chevron whenever it is missing.
                ImageView groupIcon = (itv.findViewWithTag("groupIcon"));
                Drawable chevron = ContextCompat.getDrawable(CustomNavigationView.this.getContext(),
                        isExpanded ? R.drawable.ic_action_up : R.drawable.ic_action_down);
                chevron.setTint(ColorManager.getInstance().getColor(CustomNavigationView.this.getContext(), R.color.c_light));
                groupIcon.setImageDrawable(chevron);
                // INVISIBLE rather than GONE keeps the chevron's space, so leaf and group titles
                // line up; any direct child already makes getChildCount positive.
                groupIcon.setVisibility(link.getChildCount() > 0 ? View.VISIBLE: View.INVISIBLE);
                return convertView;
            }

            @Override
            public View getChildView(int i, int i1, boolean b, View convertView, ViewGroup viewGroup) {
                if(convertView == null) {
                    convertView = new IconTextView(mContext);
                }

                GridLink link = mOptions.get(i).getSubOptions().get(i1);
                IconTextView itv = (IconTextView)convertView;
                itv.setHeaderText(link.getTitle());

                itv.getImageView().getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 3;
                itv.getImageView().getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 3;

                itv.getImageView().setVisibility(View.VISIBLE);
                itv.setLayoutParams(itemLayoutParms);
                itv.setSubTextVisible(View.GONE);
                itv.setLinkTextVisible(View.GONE);
                if(Common.IS_QA) {
                    itv.setContentDescription(link.mContentDescription);
                }

                itv.getHeader().setTextColor(ColorManager.getInstance().getColor(CustomNavigationView.this.getContext(), R.color.c_text_color_base));

                // Children using the fallback outline icon get a smaller icon of two tile paddings
                // and a deeper left indent of six. With a 10 px tile padding that is a 20 px icon
                // and 60, 10, 20, 10 padding. The comparison unboxes getIcon(), which is never
                // null for links made by the class or Intent constructors.
                if(link.getIcon() == R.drawable.ic_circle_outline){
                    int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                    itv.getImageView().getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 2;
                    itv.getImageView().getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.tile_home_padding) * 2;
                    itv.setPadding(padding * 6, padding, padding * 2, padding);
                }
                itv.setIcon(link.getIcon(),
                        ColorManager.getInstance().getColor(mContext, R.color.tertiary));
                itv.setBackgroundColor(0);

                return convertView;
            }

            @Override
            public boolean isChildSelectable(int i, int i1) {
                return true;
            }
        };

        mView.setAdapter(mAdapter);
        // LISTENERS
        mView.setOnChildClickListener((expandableListView, view, parent, childPosition, id) -> {

            // The parent index reads mLinks, the list the adapter shows; when the group has
            // children the child position picks the sub option, otherwise the group link itself is
            // reported.
            GridLink link = mLinks.get(parent);
            if(childPosition >= 0 && link.hasOptions()) {
                link = link.getSubOptions().get(childPosition);
            }

            if(mMenuLinkListener != null) {
                mMenuLinkListener.onMenuItemClicked(link);
            }

            // Returning true marks the tap as handled by this listener.
            return true;
        });
        mView.setOnGroupClickListener((expandableListView, view, parent, id) -> {

            // A tap on a group with children is left to the list view's default expand or collapse
            // by returning false; a tap on a childless row goes to the listener and returns true
            // so nothing expands.
            GridLink link = mLinks.get(parent);
            if (link.hasOptions()) {
                // The state is read before the default toggle runs, so the description names the
                // state the group is about to enter: a currently expanded group is announced as
                // collapsed.
                boolean expanded = expandableListView.isGroupExpanded(parent);
                String expandCollapse = expanded ? " collapsed" : " expanded";
                if (!Common.IS_QA) {
                    // The group index is converted to its flat list position and reduced by the
                    // first visible position to get its index among the visible child views;
                    // getChildAt returns null when the row is off screen, which the check below
                    // covers.
                    View contentDescriptionView = expandableListView.getChildAt(expandableListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(parent)) - expandableListView.getFirstVisiblePosition());
                    if (contentDescriptionView != null) {
                        contentDescriptionView.setContentDescription(link.getTitle() + expandCollapse);
                    }
                }
                return false;
            }

            if(mMenuLinkListener != null) {
                mMenuLinkListener.onMenuItemClicked(link);
            }

            return true;
        });

        // Only now does the rebuilt list become part of the header's list container and therefore
        // visible.
        mListContainer.addView(mView, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
        // The switch-profile button is shown only when the hosting HomeActivity holds more than
        // one resident profile; other hosts leave it as the layout defines it.
        if(mTitle != null && mActivity instanceof HomeActivity) {
            mTitle.findViewById(R.id.img_drawer_nav_header_switch_profile).setVisibility(((HomeActivity) mActivity).mResidentProfiles.size() > 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Supplies the activity when the view was created with a non-Activity context; nothing is
     * rebuilt until the next initView call.
     */
    public void setActivity(Activity activity){
        mActivity = activity;
    }

    /**
     * Maps an icon key to a drawable resource id in this app's package, returning 0 for a null
     * context, a null or empty key, or a name with no drawable. A key containing .png is cut there
     * first, so home_tile.png looks up home_tile.
     */
    public static int GetResourceForIconKey(Context context, String key){
        if(context == null || key == null ||  key.isEmpty()){
            return 0;
        }
        if(key.contains(".png"))
        {
            key = key.split(".png")[0];
        }
        // getIdentifier returns 0 when no drawable of that name exists, and every caller here
        // turns 0 into ic_circle_outline or a null icon.
        return context.getResources().getIdentifier(key, "drawable", context.getPackageName());
    }

    /**
     * Instance form bound to this view's context and mCustomPages; the Long id is unboxed for the
     * call, so it has to be non-null.
     */
    public GridLink GetCustomPageLinkForId(Long id, String iconUrl, String menuText) {
        return GetCustomPageLinkForId (getContext(), mCustomPages, id, iconUrl, menuText);
    }
    /**
     * Finds the custom page whose getHmy() equals id and builds its link, or returns null when the
     * list is null, empty or has no match. The icon comes from iconUrl with ic_circle_outline as
     * fallback, and the title is translated through the context, which must be an Activity because
     * it is cast.
     */
    public static GridLink GetCustomPageLinkForId(Context context, ArrayList<CustomPage> customPages, long id, String iconUrl, String menuText) {
        int menuicon = GetResourceForIconKey(context, iconUrl);
        if(menuicon == 0) {
            menuicon = R.drawable.ic_circle_outline;
        }
        String menuTitle = Translator.translateContent((Activity) context, menuText);
        final GridLink newLink;

        if (customPages != null && !customPages.isEmpty()) {
            CustomPage page = null;
            // A linear scan that stops at the first match; later pages with the same id are never
            // reached.
            for (int j = 0; j < customPages.size(); j++) {
                if (customPages.get(j).getHmy() == id) {
                    page = customPages.get(j);
                    break;
                }
            }

            if (page != null) {
                // The page opens in-app when any of these holds: it is a deep link, its type is
                // CustomPage, its URL is null or empty, or the URL lacks the preview substring and
                // Common.doesLinkContainRcDomain accepts it. Since && binds tighter than ||, the
                // last two tests form one clause. Every other page becomes an external ACTION_VIEW
                // link.
                if (page.isDeepLink() || page.getType() == CustomPage.CustomPageType.CustomPage ||
                        page.getUrl() == null || page.getUrl().isEmpty() ||
                        !page.getUrl().contains("preview.rentcafe") && Common.doesLinkContainRcDomain(page.getUrl())) {
                    
                    Bundle bundle = new Bundle();

                    // The deepLink extra is written only when true, so a reader using a false
                    // default sees false for normal pages.
                    if (page.isDeepLink()) {
                        bundle.putBoolean("deepLink", true);
                    }

                    bundle.putString("bundle_key_fragment_title", menuTitle);
                    bundle.putString("bundle_key_start_with_fragment_name", CustomPageFragment.class.getCanonicalName());
                    final Bundle customPageBundle = new Bundle();
                    customPageBundle.putSerializable("custom_page_detail", page);
                    bundle.putBundle("bundle_key_start_fragment_with_args", customPageBundle);

                    // The accessibility description formats the page id into the
                    // acc_id_menu_more_item string.
                    newLink = new GridLink(menuTitle,
                            BlankActivity.class,
                            bundle,
                            menuicon,
                            String.format(context.getString(R.string.acc_id_menu_more_item), id));
                } else {
                    // External pages carry a VIEW intent plus the raw URL and the external flag,
                    // the same shape initView gives external resident services.
                    Uri uri = Uri.parse(page.getUrl());
                    Intent launch = new Intent(Intent.ACTION_VIEW, uri);

                    newLink = new GridLink(menuTitle,
                            launch,
                            menuicon,
                            String.format(context.getString(R.string.acc_id_menu_more_item), id));

                    newLink.mIsExternalLink = true;
                    newLink.mExternalLinkUrl = page.getUrl();
                }
            } else {
                newLink = null;
            }
        } else {
            newLink = null;
        }
        return newLink;
    }

    /**
     * Builds an in-app CustomPageFragment link for one resident service, with the same bundle
     * shape as the in-app branch in initView, or returns null when the service is null.
     */
    public static GridLink GetCustomPageLinkForRSService (Context context, ResidentService service, String iconUrl) {

        int menuIcon = GetResourceForIconKey(context, iconUrl);
        if(menuIcon == 0) {

            menuIcon = R.drawable.ic_circle_outline;
            
        }

        final GridLink newLink;
        if (service != null) {

            CustomPage rsPage = new CustomPage();

            rsPage.setCaption(service.getCaption());
            rsPage.setUrl(service.getUrl());
            rsPage.setIsDeepLink(false);
            rsPage.setCaffeineUrl(true);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_fragment_title", service.getCaption());
            bundle.putString("bundle_key_start_with_fragment_name", CustomPageFragment.class.getCanonicalName());
            final Bundle qrArgs = new Bundle();
            qrArgs.putSerializable("custom_page_detail", rsPage);
            bundle.putBundle("bundle_key_start_fragment_with_args", qrArgs);

            newLink = new GridLink(Translator.translateContent((Activity) context, service.getCaption()),
                    BlankActivity.class,
                    bundle,
                    R.drawable.ic_circle_outline,
                    String.format(context.getString(R.string.acc_id_menu_more_item), new Random().nextInt(10)));
        }
        else {
            newLink = null;
        }

        return newLink;

    }

    /**
     * Maps one server menu item to a GridLink by its key, compared case-insensitively, or returns
     * null when the profile hides that feature or the key matches no branch. Group keys return a
     * link with an empty child list that the caller fills; other keys return leaves naming the
     * activity, fragment and extras to open. The context must be an Activity because it is cast
     * for translation.
     */
    public static GridLink GetLinkForKey (Context context, ResidentProfile profile, MenuItemData menuItem, boolean topLevelSection) {

        boolean disablePayLinks = false;
        // Payment leaves are disabled in maintenance-only portals and whenever the profile hides
        // the payment section.
        if (profile.isMaintenanceOnlyPortal() || profile.hidePaymentSection()) {
            disablePayLinks = true;
        }
        // One-time payments need the section visible and at least one of third-party payment,
        // one-time credit card, debit card, ACH or online banking enabled.
        final boolean showPayLink = !profile.isMaintenanceOnlyPortal() && !profile.hidePaymentSection() &&
                (profile.isThirdPartyPaymentEnabled() ||
                        profile.isOneTimeCreditCardEnabled() ||
                        profile.isOneTimeDebitCardEnabled() ||
                        profile.isOneTimeAchEnabled() ||
                        profile.isUsingOnlineBanking());

        // Recurring payments need the section visible and at least one of recurring ACH, credit
        // card or debit card enabled.
        final boolean showRecurringPayLink = !profile.isMaintenanceOnlyPortal() && !profile.hidePaymentSection() &&
                (profile.isRecurringAchEnabled() ||
                        profile.isRecurringCreditCardEnabled() ||
                        profile.isRecurringDebitCardEnabled());

        // The item's own icon key is used when it names a drawable, otherwise the outline
        // fallback.
        int mainMenuResId = GetResourceForIconKey(context, menuItem.getIcon());
        if (mainMenuResId == 0) {
            mainMenuResId = R.drawable.ic_circle_outline;
        }

        // Items below a parent use the outline icon unless the caller passes topLevelSection true;
        // getDefaultMenuLinks passes false for top-level and sub items alike, so any item with a
        // positive parent id gets the outline.
        if (!topLevelSection && menuItem.getParentId() > 0) {
            mainMenuResId = R.drawable.ic_circle_outline;
        }

        if (menuItem.getKey().equalsIgnoreCase("menu_payments")) {

            // Each branch takes the server caption through translateMenuItem when it is non-empty
            // and a string resource otherwise, then runs the result through translateContent.
            String menuTitle =menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_payments);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            // The payments group is returned only when pay links are enabled or the ledger is
            // forced visible; otherwise control leaves the chain and reaches the final return
            // null.
            if(!disablePayLinks || profile.forceShowLedgerAndRecentActivity()) {
                return new GridLink(menuTitle,
                        new ArrayList<>(),
                        mainMenuResId,
                        context.getString(R.string.acc_id_menu_payment_title));
            }
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_payments_oneTime")) {

            // Hidden unless at least one one-time payment method is available.
            if(!showPayLink) {
                return null;
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_payments_one_time);

            subMenuItemText = Translator.translateContent((Activity) context, subMenuItemText);

            Bundle args = new Bundle();
            // Unlike the other payment leaves this one names PaymentMakeOneTimeActivity directly,
            // with request code 10 and the title under bundle_key_custom_title.
            args.putInt(START_ACTIVITY_FOR_RESULT_CODE, 10);
            args.putString("bundle_key_custom_title", subMenuItemText);

            return new GridLink(subMenuItemText,
                    PaymentMakeOneTimeActivity.class,
                    args,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_payment_one_time_payment));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_payments_autopay")) {

            // Autopay is dropped when pay links are off, when autopay is disabled or hidden, or
            // when no recurring method is available; any one of the three checks is enough.
            if(disablePayLinks || profile.shouldDisableAutopay()) {
                return null;
            }

            if (profile.shouldHideAutopay()) {
                return null;
            }

            if(!showRecurringPayLink) {
                return null;
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_payments_auto_pay);

            // A non-empty profile autopay label replaces the caption-derived text before
            // translation.
            String title = profile.getAutopayLabel() != null && !profile.getAutopayLabel().isEmpty() ? profile.getAutopayLabel() : subMenuItemText;

            // The chosen title is translated, passed through translateCustomLabel, and translated
            // once more.
            subMenuItemText = Translator.translateContent((Activity) context, Translator.translateCustomLabel(context, Translator.translateContent((Activity) context, title)));

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", PaymentAutopayStartFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", subMenuItemText);

            return new GridLink(subMenuItemText,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_payment_autopay));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_payments_balance")) {
            // Both balance checks yield to forceShowLedgerAndRecentActivity: with it set, the
            // balance is shown even when payments or charge details are hidden.
            if(disablePayLinks && !profile.forceShowLedgerAndRecentActivity()) {
                return null;
            }

            if(profile.hideChargeDetails() && !profile.forceShowLedgerAndRecentActivity()) {
                return null;
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_payments_account_balance);

            subMenuItemText = Translator.translateContent((Activity) context, subMenuItemText);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", PaymentBalanceFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", subMenuItemText);

            return new GridLink(subMenuItemText,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_payment_balance));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_payments_recentActivity")) {
            // Recent activity needs pay links and shouldShowPaymentRecentActivity, unless the
            // ledger is forced visible, which overrides both conditions.
            if((disablePayLinks || !profile.shouldShowPaymentRecentActivity()) && !profile.forceShowLedgerAndRecentActivity()) {
                return null;
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_payments_recent_activity);

            subMenuItemText = Translator.translateContent((Activity) context, subMenuItemText);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", PaymentRecentActivityFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", subMenuItemText);

            return new GridLink(subMenuItemText,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_payment_recent));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_payments_paymentAccounts")) {
            // Payment accounts have no ledger override: any disabled pay state hides them.
            if(disablePayLinks) {
                return null;
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_payments_accounts);

            subMenuItemText = Translator.translateContent((Activity) context, subMenuItemText);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", PaymentAccountsFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", subMenuItemText);

            return new GridLink(subMenuItemText,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_payment_accounts));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_checkscan")) {

            // The check scan group and both of its leaves share the single isCheckScanEnabled
            // gate.
            if(!profile.isCheckScanEnabled()) {
                return null;
            }

            String menuTitle =menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_checkscan);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);


            return new GridLink(menuTitle,
                    new ArrayList<>(),
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_payment_checkscan));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_checkscan_scan_checks")) {

            if(!profile.isCheckScanEnabled()) {
                return null;
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_checkscan_scan_checks);

            subMenuItemText = Translator.translateContent((Activity) context, subMenuItemText);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", CheckScanInstructionsFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", subMenuItemText);

            return new GridLink(subMenuItemText,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_checkscan_scan_checks));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_checkscan_check_deposit_summary")) {

            if(!profile.isCheckScanEnabled()) {
                return null;
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_checkscan_check_deposit_summary);

            subMenuItemText = Translator.translateContent((Activity) context, subMenuItemText);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", CheckScanDepositSummaryFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", subMenuItemText);

            return new GridLink(subMenuItemText,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_checkscan_deposit_summary));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_maintenance")) {
            // The maintenance group, new request and history keys are all hidden for student
            // guarantors or when maintenance requests are hidden.
            if(profile.shouldHideMaintenanceRequest() || profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_wo);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            return new GridLink(menuTitle,
                    new ArrayList<>(),
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_maintenance_title));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_maintenance_request")) {

            if(profile.shouldHideMaintenanceRequest() || profile.isStudentGuarantor()) {
                return null;
            }

            // The history title is taken from the host HomeActivity's menu so the new-request
            // screen can label its list with the server's history caption; with another host or no
            // match it stays empty.
            String maintenanceHistoryTitle = "";
            MenuItemData historyItem = null;

            if(context instanceof HomeActivity) {
                ArrayList<MenuItemData> items = ((HomeActivity)context).getMenuItems();
                if(items != null && !items.isEmpty()) {
                    // Searches top-level items and their direct children only; if the history key
                    // appears more than once, the last match wins.
                    for(MenuItemData item : items) {
                        if("menu_maintenance_history".equalsIgnoreCase(item.getKey())){
                            historyItem = item;
                        }
                        else if(item.getSubItems() != null && !item.getSubItems().isEmpty()) {
                            for(MenuItemData subMenuItem : item.getSubItems()) {
                                if("menu_maintenance_history".equalsIgnoreCase(subMenuItem.getKey())) {
                                    historyItem = subMenuItem;
                                }
                            }
                        }
                    }
                }

                if(historyItem != null && historyItem.getCaption() != null && !historyItem.getCaption().isEmpty()) {
                    maintenanceHistoryTitle = Translator.translateMenuItem(context, historyItem.getCaption());
                }
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_wo_new);
            subMenuItemText = Translator.translateContent((Activity) context, subMenuItemText);

            Bundle bundle = new Bundle();
            final Bundle chargeDetailsBundle = new Bundle();
            chargeDetailsBundle.putString("argument_fragment_type", Common.RequestType.Maintenance.name());
            chargeDetailsBundle.putString("bundle_key_fragment_title", subMenuItemText);
            chargeDetailsBundle.putString("bundle_key_fragment_list_title", maintenanceHistoryTitle);
            // The request fragment depends on isUsingVirtuosoForWo: RequestNewStep1Fragment when
            // true, RequestNewFragment otherwise. Its arguments travel in a nested bundle that
            // repeats the title, list title and the Maintenance request type.
            bundle.putString("bundle_straight_to_fragment", profile.isUsingVirtuosoForWo() ? RequestNewStep1Fragment.class.getCanonicalName() : RequestNewFragment.class.getCanonicalName());
            bundle.putParcelable("bundle_straight_to_fragment_args", chargeDetailsBundle);
            bundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, 11);
            bundle.putString("bundle_key_fragment_title", subMenuItemText);
            bundle.putString("bundle_key_fragment_list_title", maintenanceHistoryTitle);

            return new GridLink(subMenuItemText,
                    CommonActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_maintenance_request));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_maintenance_history")) {

            if(profile.shouldHideMaintenanceRequest() || profile.isStudentGuarantor()) {
                return null;
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_wo_history);
            subMenuItemText = Translator.translateContent((Activity) context, subMenuItemText);

            Bundle bundle = new Bundle();
            // History opens CommonActivity with request code 11 and the titles, but without a
            // straight-to-fragment entry.
            bundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, 11);
            bundle.putString("bundle_key_fragment_title", subMenuItemText);
            bundle.putString("bundle_key_fragment_list_title", subMenuItemText);

            return new GridLink(subMenuItemText,
                    CommonActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_maintenance_history));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_community")) {
            // The community group, announcements, events and notifications are hidden only for
            // student guarantors; bulletin board and RSVP add their own profile flags.
            if(profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_property);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            return new GridLink(menuTitle,
                    new ArrayList<>(),
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_community_title));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_community_announcements")) {
            if(profile.isStudentGuarantor()) {
                return null;
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_property_announcements);

            subMenuItemText = Translator.translateContent((Activity) context, subMenuItemText);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", PropertyAnnouncementFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", subMenuItemText);

            return new GridLink(subMenuItemText,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_community_announcements));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_community_events")) {
            if(profile.isStudentGuarantor()) {
                return null;
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_property_events);

            subMenuItemText = Translator.translateContent((Activity) context, subMenuItemText);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", PropertyEventsFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", subMenuItemText);

            return new GridLink(subMenuItemText,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_community_events));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_community_bulletin_board")) {
            if(!profile.showBulletinBoard() || profile.isStudentGuarantor()) {
                return null;
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_property_bulletin_board);

            subMenuItemText = Translator.translateContent((Activity) context, subMenuItemText);

            Bundle bundle = new Bundle();
            // Bulletin board opens CommonActivity with activity type 2 instead of naming a
            // fragment.
            bundle.putInt("bundle_key_common_activity_type", 2);
            bundle.putString("bundle_key_fragment_title", subMenuItemText);
            bundle.putString("bundle_key_fragment_list_title", subMenuItemText);

            return new GridLink(subMenuItemText,
                    CommonActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_community_bulletin_board));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_community_rsvp")) {
            if(!profile.showRSVP() || profile.isStudentGuarantor()) {
                return null;
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_property_rsvp);

            subMenuItemText = Translator.translateContent((Activity) context, subMenuItemText);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", PropertyRSVPsFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", subMenuItemText);

            return new GridLink(subMenuItemText,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_community_rsvp));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_community_notifications")) {
            if(profile.isStudentGuarantor()) {
                return null;
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_property_notifications);

            subMenuItemText = Translator.translateContent((Activity) context, subMenuItemText);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", PropertyNotificationsFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", subMenuItemText);

            return new GridLink(subMenuItemText,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_community_notifications));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_referrals")) {
            // Referrals need the flag, a non-guarantor profile and a non-empty URL; the URL then
            // loads in WebViewFragment with back navigation allowed and no cancel button.
            if(!profile.showResidentReferrals() || profile.isStudentGuarantor() || profile.getResidentReferralsUrl() == null || profile.getResidentReferralsUrl().isEmpty()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_property_resident_referrals);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_url", profile.getResidentReferralsUrl());
            bundle.putString("bundle_key_title", context.getString(R.string.menu_property_resident_referrals));
            bundle.putBoolean("bundle_key_can_go_back", true);
            bundle.putBoolean("bundle_key_show_cancel", false);

            final Bundle subMenuItemBundle = new Bundle();
            subMenuItemBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            subMenuItemBundle.putParcelable("bundle_key_start_fragment_with_args", bundle);
            subMenuItemBundle.putString("bundle_key_fragment_title", context.getString(R.string.menu_property_resident_referrals));

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    subMenuItemBundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_community_referrals));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_property_review")) {
            // Review needs at least one review category; the link has no activity class or extras,
            // so the listener must tell it apart by its other fields.
            if(!profile.showPropertyReview() || profile.isStudentGuarantor() || profile.getPropertyReviewCategories() == null || profile.getPropertyReviewCategories().isEmpty()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_property_review);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            return new GridLink(menuTitle,
                    null,
                    null,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_community_review));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_community_meet_team")) {
            // Only showMeetTheTeam gates this key; student guarantors are not excluded here.
            if(!profile.showMeetTheTeam()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_property_meet_the_team);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", PropertyMeetTheTeamFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", context.getString(R.string.menu_property_meet_the_team));
            bundle.putString("bundle_key_fragment_title", menuTitle);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_community_meet_the_team));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_community_chat")) {
            // Chat needs the feature flag and a non-empty URL; it opens in WebViewFragment with
            // back navigation off and the WebChat web view type.
            if(!profile.isChatIQEnabled() || profile.getChatIQURL() == null || profile.getChatIQURL().isEmpty()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_property_chat);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            final Bundle bundle = new Bundle();
            bundle.putString("bundle_key_url", profile.getChatIQURL());
            bundle.putString("bundle_key_title", context.getString(R.string.menu_property_chat));
            bundle.putBoolean("bundle_key_can_go_back", false);
            bundle.putBoolean("bundle_key_show_cancel", false);
            bundle.putString("bundle_key_web_view_type", Common.WebViewType.WebChat.name());

            final Bundle subMenuItemBundle = new Bundle();
            subMenuItemBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            subMenuItemBundle.putParcelable("bundle_key_start_fragment_with_args", bundle);
            subMenuItemBundle.putString("bundle_key_fragment_title", context.getString(R.string.menu_property_chat));

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    subMenuItemBundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_community_chat));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_community_faq")) {
            // FAQ has no visibility condition, so it is returned for every profile.
            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_property_faq);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", PropertyFAQFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", menuTitle);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_community_faq));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_resident_advocacy")) {
            // Resident advocacy needs its flag and a non-guarantor profile and opens
            // PropertyResAdvocacyStepOneFragment.
            if(!profile.showResAdvocacy() || profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_res_advocacy);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", PropertyResAdvocacyStepOneFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", context.getString(R.string.menu_res_advocacy));

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_community_res_advocacy));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_concierge")) {
            // The concierge group and every concierge leaf are hidden by shouldHideConcierge or
            // for guarantors; each leaf also has its own hide flag.
            if(profile.shouldHideConcierge() || profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_concierge);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            return new GridLink(menuTitle,
                    new ArrayList<>(),
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_concierge_title));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_concierge_authorizedGuests")) {
            if(profile.shouldHideConciergeAuthorizedGuest() || profile.shouldHideConcierge() || profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_concierge_authorized_guests);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", ConciergeAuthorizedGuestsFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", menuTitle);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_concierge_authorized_guests));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_concierge_awayNotices")) {
            if(profile.shouldHideConciergeAwayNotice() || profile.shouldHideConcierge() || profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_concierge_away_notices);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", ConciergeAwayNoticesFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", menuTitle);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_concierge_away_notices));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_concierge_packageDeliveries")) {
            if(profile.shouldHideConciergePackageDelivery() || profile.shouldHideConcierge() || profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_concierge_package_deliveries);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", ConciergePackagesFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", menuTitle);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_concierge_packages));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_concierge_keyTrackings")) {
            if(profile.shouldHideConciergeKeyTracking() || profile.shouldHideConcierge() || profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_concierge_key_trackings);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", ConciergeKeysFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", menuTitle);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_concierge_key_trackings));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_concierge_preferences")) {
            if(profile.shouldHideConciergePreferences() || profile.shouldHideConcierge() || profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_concierge_preference);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", ConciergePreferenceFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", menuTitle);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_concierge_preference));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_concierge_reservationHistory")) {
            if(profile.shouldHideConciergeReservation() || profile.shouldHideConcierge() || profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_concierge_reservation_history);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", ConciergeReservationsFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", menuTitle);
            // Reservation history and reserve amenity share one hide flag and request code 12.
            bundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, 12);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_concierge_reservation_history));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_concierge_reserveAmenity")) {
            if(profile.shouldHideConciergeReservation() || profile.shouldHideConcierge() || profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_concierge_reservation_new);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", ConciergeReservationStepOneFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", menuTitle);
            bundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, 12);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_concierge_reserve_amenity));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_lease")) {

            // sub items without a key (custom pages) keep the section visible
            boolean hasItems = false;

            for (MenuItemData subItem : menuItem.getSubItems()) {
                if(subItem.getKey() == null || subItem.getKey().isEmpty()) {
                    hasItems = true;
                    break;
                }
            }

            //renewal and request: hide if payment only, student guarantor
            if (!((profile.canAddServiceRequest() || profile.shouldShowLeaseRenewal()) && !profile.isPaymentOnlyPortal() &&
                    !profile.isMaintenanceOnlyPortal() && !profile.isStudentGuarantor()) && !hasItems) {
                // Because of hasItems, the lease group survives when a keyless sub item exists
                // even if renewal and requests are unavailable or the profile is payment-only,
                // maintenance-only or a guarantor. Example: a payment-only portal with one custom
                // page under lease still returns the group.
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_lease);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            return new GridLink(menuTitle,
                    new ArrayList<>(),
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_lease_title));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_lease_newRequest")) {
            // Needs canAddServiceRequest; the history caption is looked up the same way as for
            // maintenance requests but under menu_lease_requestHistory.
            if(!profile.canAddServiceRequest() || profile.isStudentGuarantor()) {
                return null;
            }

            String historyTitle = "";
            MenuItemData historyItem = null;

            if(context instanceof HomeActivity) {
                ArrayList<MenuItemData> items = ((HomeActivity)context).getMenuItems();
                if(items != null && !items.isEmpty()) {
                    for(MenuItemData item : items) {
                        if("menu_lease_requestHistory".equalsIgnoreCase(item.getKey())){
                            historyItem = item;
                        }
                        else if(item.getSubItems() != null && !item.getSubItems().isEmpty()) {
                            for(MenuItemData subMenuItem : item.getSubItems()) {
                                if("menu_lease_requestHistory".equalsIgnoreCase(subMenuItem.getKey())) {
                                    historyItem = subMenuItem;
                                }
                            }
                        }
                    }
                }

                if(historyItem != null && historyItem.getCaption() != null && !historyItem.getCaption().isEmpty()) {
                    historyTitle = Translator.translateMenuItem(context, historyItem.getCaption());
                }
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_lease_office_request_new);
            subMenuItemText = Translator.translateContent((Activity) context, subMenuItemText);

            Bundle bundle = new Bundle();
            // Leasing office requests always use RequestNewFragment with activity type 3, request
            // code 11 and the LeasingOffice request type, whatever isUsingVirtuosoForWo returns.
            bundle.putString("bundle_straight_to_fragment", RequestNewFragment.class.getCanonicalName());
            bundle.putInt("bundle_key_common_activity_type", 3);
            bundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, 11);
            bundle.putString("bundle_key_fragment_title", subMenuItemText);
            bundle.putString("bundle_key_fragment_list_title", historyTitle);
            final Bundle chargeDetailsBundle = new Bundle();
            chargeDetailsBundle.putString("argument_fragment_type", Common.RequestType.LeasingOffice.name());
            chargeDetailsBundle.putString("bundle_key_fragment_title", subMenuItemText);
            chargeDetailsBundle.putString("bundle_key_fragment_list_title", historyTitle);
            bundle.putParcelable("bundle_straight_to_fragment_args", chargeDetailsBundle);

            return new GridLink(subMenuItemText,
                    CommonActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_lease_leasing_office_request));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_lease_requestHistory")) {
            // This key is tied to canAddServiceRequest, while the flag-based builder also shows
            // history when showServiceRequestHistory is true.
            if(profile.isStudentGuarantor() || !profile.canAddServiceRequest()) {
                return null;
            }

            String subMenuItemText = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_lease_office_request_history);

            subMenuItemText = Translator.translateContent((Activity) context, subMenuItemText);

            Bundle bundle = new Bundle();
            bundle.putInt("bundle_key_common_activity_type", 3);
            bundle.putString("bundle_key_fragment_title", subMenuItemText);
            bundle.putString("bundle_key_fragment_list_title", subMenuItemText);

            return new GridLink(subMenuItemText,
                    CommonActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_lease_leasing_office_request_history));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_lease_renewal")) {
            // Renewal needs a non-empty URL, shouldShowLeaseRenewal and a non-guarantor profile;
            // its web view forces iframe content, which the renters insurance view turns off.
            if(profile.getLeaseRenewalUrl() == null || profile.getLeaseRenewalUrl().isEmpty() || !profile.shouldShowLeaseRenewal() || profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_lease_renewal);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_url", profile.getLeaseRenewalUrl());
            bundle.putString("bundle_key_title", context.getString(R.string.menu_lease_renewal));
            bundle.putBoolean("bundle_key_force_iframe_content", true);
            bundle.putBoolean("bundle_key_can_go_back", true);
            bundle.putBoolean("bundle_key_show_cancel", false);

            final Bundle subMenuItemBundle = new Bundle();
            subMenuItemBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            subMenuItemBundle.putParcelable("bundle_key_start_fragment_with_args", bundle);
            subMenuItemBundle.putString("bundle_key_fragment_title", menuTitle);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    subMenuItemBundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_lease_lease_renewal));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_renters_insurance")) {
            // Renters insurance needs a non-empty URL, the feature flag and a non-guarantor
            // profile.
            if(profile.getRentersInsuranceURL() == null || profile.getRentersInsuranceURL().isEmpty() || !profile.isRentersInsuranceEnabled() || profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_lease_renters_insurance);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_url", profile.getRentersInsuranceURL());
            bundle.putString("bundle_key_title", context.getString(R.string.menu_lease_renters_insurance));
            bundle.putBoolean("bundle_key_force_iframe_content", false);
            bundle.putBoolean("bundle_key_can_go_back", true);
            bundle.putBoolean("bundle_key_show_cancel", false);

            final Bundle subMenuItemBundle = new Bundle();
            subMenuItemBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            subMenuItemBundle.putParcelable("bundle_key_start_fragment_with_args", bundle);
            subMenuItemBundle.putString("bundle_key_fragment_title", menuTitle);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    subMenuItemBundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_lease_renters_insurance));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_my_documents")) {
            // My documents and document signing share shouldShowDocumentSigning and differ only in
            // their URL and strings; guarantors are not excluded from either.
            if(!profile.shouldShowDocumentSigning() || profile.getMyDocumentsUrl() == null || profile.getMyDocumentsUrl().isEmpty()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_my_documents);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_url", profile.getMyDocumentsUrl());
            bundle.putString("bundle_key_title", context.getString(R.string.menu_my_documents));
            bundle.putBoolean("bundle_key_can_go_back", true);
            bundle.putBoolean("bundle_key_show_cancel", false);

            final Bundle subMenuItemBundle = new Bundle();
            subMenuItemBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            subMenuItemBundle.putParcelable("bundle_key_start_fragment_with_args", bundle);
            subMenuItemBundle.putString("bundle_key_fragment_title", menuTitle);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    subMenuItemBundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_my_documents));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_signDocuments")) {
            if(!profile.shouldShowDocumentSigning() || profile.getDocumentSigningUrl() == null || profile.getDocumentSigningUrl().isEmpty()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_doc_signing);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_url", profile.getDocumentSigningUrl());
            bundle.putString("bundle_key_title", context.getString(R.string.menu_doc_signing));
            bundle.putBoolean("bundle_key_can_go_back", true);
            bundle.putBoolean("bundle_key_show_cancel", false);

            final Bundle subMenuItemBundle = new Bundle();
            subMenuItemBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            subMenuItemBundle.putParcelable("bundle_key_start_fragment_with_args", bundle);
            subMenuItemBundle.putString("bundle_key_fragment_title", menuTitle);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    subMenuItemBundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_doc_signing));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_inspection")) {
            // The inspection form needs its flag and a non-guarantor profile and opens
            // InspectionHomeFragment.
            if(!profile.showInspectionForm() || profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_inspection_form);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", InspectionHomeFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", menuTitle);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_inspection_form));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_parking")) {
            // Parking opens CommonActivity with activity type 4 and repeats the title as the list
            // title.
            if(!profile.isParkingManagerEnabled() || profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_parking_manager);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putInt("bundle_key_common_activity_type", 4);
            bundle.putString("bundle_key_fragment_title", menuTitle);
            bundle.putString("bundle_key_fragment_list_title", menuTitle);

            return new GridLink(menuTitle,
                    CommonActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_parking_manager));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_power")) {
            // The power page needs its flag and a non-empty URL and loads in WebViewFragment.
            if(!profile.showRsPower() || profile.getRsPowerUrl() == null || profile.getRsPowerUrl().isEmpty()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_rs_power);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_url", profile.getRsPowerUrl());
            bundle.putString("bundle_key_title", context.getString(R.string.menu_rs_power));
            bundle.putBoolean("bundle_key_can_go_back", true);
            bundle.putBoolean("bundle_key_show_cancel", false);

            final Bundle subMenuItemBundle = new Bundle();
            subMenuItemBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            subMenuItemBundle.putParcelable("bundle_key_start_fragment_with_args", bundle);
            subMenuItemBundle.putString("bundle_key_fragment_title", menuTitle);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    subMenuItemBundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_rs_power));

        }
        else if(menuItem.getKey().equalsIgnoreCase("menu_smart_home")) {
            // Smart home is returned as a leaf with no activity class or extras.
            if(!profile.shouldShowSmartHome()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_smart_home);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            return new GridLink(menuTitle,
                    null,
                    null,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_smart_home));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_settings")) {

            // The settings group has no visibility condition; its children come from the item's
            // sub items.
            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_settings);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            return new GridLink(menuTitle,
                    new ArrayList<>(),
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_settings_title));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_settings_personalInfo")) {

            final GridLink personalInfoLink;

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_profile);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            // Guarantors get their profile as a web page from getGuarantorProfileUrl; every other
            // profile gets ProfileFragment with request code 7.
            if(profile.isStudentGuarantor()) {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_url", profile.getGuarantorProfileUrl());
                bundle.putString("bundle_key_title", context.getString(R.string.menu_profile));
                bundle.putBoolean("bundle_key_can_go_back", true);
                bundle.putBoolean("bundle_key_show_cancel", false);

                final Bundle subMenuItemBundle = new Bundle();
                subMenuItemBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                subMenuItemBundle.putParcelable("bundle_key_start_fragment_with_args", bundle);
                subMenuItemBundle.putString("bundle_key_fragment_title", menuTitle);

                personalInfoLink = new GridLink(menuTitle,
                        BlankActivity.class,
                        subMenuItemBundle,
                        mainMenuResId,
                        context.getString(R.string.acc_id_menu_settings_personal_info));
            }
            else {
                final Bundle subMenuItemBundle = new Bundle();
                subMenuItemBundle.putString("bundle_key_start_with_fragment_name", ProfileFragment.class.getCanonicalName());
                subMenuItemBundle.putString("bundle_key_fragment_title", context.getString(R.string.menu_profile));
                subMenuItemBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, 7);
                subMenuItemBundle.putString("bundle_key_fragment_title", menuTitle);

                personalInfoLink = new GridLink(menuTitle,
                        BlankActivity.class,
                        subMenuItemBundle,
                        mainMenuResId,
                        context.getString(R.string.acc_id_menu_settings_personal_info));
            }

            return personalInfoLink;
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_settings_conciergePreferences")) {
            // Concierge preferences under settings follow only shouldHideConcierge, not the
            // guarantor flag.
            if(profile.shouldHideConcierge()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_concierge_preferences);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", ConciergePreferenceFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", menuTitle);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_settings_concierge_preference));

        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_settings_termsAndConditions")) {

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.terms_and_conditions);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            // Terms and conditions opens InformationActivity and passes the title under
            // bundle_key_custom_title.
            bundle.putString("bundle_key_custom_title", menuTitle);

            return new GridLink(menuTitle,
                    InformationActivity.class,
                    bundle,
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_settings_terms_conditions));
        }
        else if(menuItem.getKey().equalsIgnoreCase("menu_settings_biometricsignin"))
        {
            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_biometric_setup);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            // Biometric sign-in is offered only when the saved MFA-session preference is false and
            // the device reports fingerprint hardware; the null check covers devices where
            // getSystemService returns no FingerprintManager.
            final boolean isUsingMfa = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE).getBoolean(context.getString(R.string.pref_key_mfa_session), false);
            FingerprintManager fpManager = context.getSystemService(FingerprintManager.class);

            if(!isUsingMfa && fpManager != null && fpManager.isHardwareDetected()) {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_fragment_title", menuTitle);

                // The null icon argument makes the class constructor use ic_circle_outline.
                return new GridLink(menuTitle,
                        FingerprintActivity.class,
                        bundle,
                        null,
                        context.getString(R.string.acc_id_menu_settings_biometric_sign_in));
            }
            else {
                return null;
            }
        }
        else if(menuItem.getKey().equalsIgnoreCase("menu_settings_pushnotifications")) {
            // Push notification settings are hidden for student guarantors; the null icon becomes
            // the outline.
            if(profile.isStudentGuarantor()) {
                return null;
            }

            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_push_notification);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", PushNotificationSettingsFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", menuTitle);

            return new GridLink(menuTitle,
                    BlankActivity.class,
                    bundle,
                    null,
                    context.getString(R.string.acc_id_menu_settings_push_notification));
        }
        else if (menuItem.getKey().equalsIgnoreCase("menu_more")) {

            // The More group is returned with no children; getDefaultMenuLinks removes it again
            // when nothing is added beneath it.
            String menuTitle = menuItem.getCaption() != null && !menuItem.getCaption().isEmpty() ?
                    Translator.translateMenuItem(context, menuItem.getCaption()) :
                    context.getString(R.string.menu_custom_pages);

            menuTitle = Translator.translateContent((Activity) context, menuTitle);

            return new GridLink(menuTitle,
                    new ArrayList<>(),
                    mainMenuResId,
                    context.getString(R.string.acc_id_menu_more_title));
        }

        // Keys matching no branch, and the payments key with pay links disabled, end here.
        return null;

    }

    /**
     * Builds the link tree from server menu items, falling back to the profile-flag layout when
     * the list is null or empty. Each top-level item becomes a link and its sub items become its
     * children; an item that yields null is skipped together with all its sub items.
     */
    public ArrayList<GridLink> getDefaultMenuLinks (ArrayList<MenuItemData> items) {
        if(items == null || items.isEmpty()){
            return getDefaultMenuLinks();
        }

        ResidentProfile profile = Common.getResidentProfile(mActivity);
        ArrayList<GridLink> links = new ArrayList<>();

        GridLink link;
        for(MenuItemData item : items) {

            // The test reads as (key non-empty) or (type is Standard), since && binds tighter than
            // ||. Such items go through GetLinkForKey; keyless items are built by type below.
            if(item.getKey() != null && !item.getKey().isEmpty() || item.getType() == MenuItemData.MenuItemType.Standard) {
                link = GetLinkForKey(getContext(), profile, item, false);
            }
            else {
                if(item.getType() == MenuItemData.MenuItemType.CustomPage || item.getType() == MenuItemData.MenuItemType.ItemOfInterest) {
                    // Custom pages and items of interest look up mCustomPages by object pointer
                    // and use the item's icon key.
                    link = GetCustomPageLinkForId(item.getObjectPointer(), item.getIcon(), item.getCaption());
                }
                else if(item.getType() == MenuItemData.MenuItemType.NewSection) {
                    int headerResId = GetResourceForIconKey(getContext(), item.getIcon());
                    // A section header gets its own icon; an id of 0 becomes null, which the class
                    // constructor replaces with ic_circle_outline.
                    link = new GridLink(Translator.translateContent(mActivity, item.getCaption()),
                            null,
                            null,
                            headerResId == 0 ? null : headerResId,
                            item.getCaption());
                }
                else {

                    // Any other keyless type becomes a plain header that shows the outline icon.
                    link = new GridLink(Translator.translateContent(mActivity, item.getCaption()),
                            null,
                            null,
                            null,
                            item.getCaption());
                }
            }

            if(link != null) {
                links.add(link);
            }

            // Children are attached only to a non-null parent, so a hidden group also hides
            // everything beneath it.
            for (MenuItemData subItem : item.getSubItems()) {
                if(link == null) {
                    break;
                }

                GridLink subOptionLink;
                if (subItem.getKey() != null && !subItem.getKey().isEmpty() || subItem.getType() == MenuItemData.MenuItemType.Standard) {
                    subOptionLink = GetLinkForKey(getContext(), profile, subItem, false);
                }
                else if (subItem.getType() == MenuItemData.MenuItemType.ItemOfInterest || subItem.getType() == MenuItemData.MenuItemType.CustomPage) {
                    // Custom page sub items pass an empty icon key and therefore always get the
                    // outline icon.
                    subOptionLink = GetCustomPageLinkForId(subItem.getObjectPointer(), "", subItem.getCaption());
                } else {
                    // Keyless sub items of any other type are dropped.
                    subOptionLink = null;
                }
                if (subOptionLink != null) {
                    link.getSubOptions().add(subOptionLink);
                }
            }
        }

        //do not show empty More menu.
        int indexToRemove = -1;
        // The More group is recognised by its accessibility description; only the first match with
        // no descendants is removed, so a More group that received pages stays.
        for(int i = 0; i < links.size(); i++){
            GridLink moreLink = links.get(i);
            if(moreLink.getContentDescription().equalsIgnoreCase(mActivity.getString(R.string.acc_id_menu_more_title)) && moreLink.getChildCount() == 0) {
                indexToRemove = i;
                break;
            }
        }

        if(indexToRemove >= 0) {
            links.remove(indexToRemove);
        }

        return links;
    }

    /**
     * Builds the fixed menu from ResidentProfile flags in this order: payments, check scan,
     * maintenance, community, concierge, smart home, lease, my documents, document signing,
     * inspection, parking, settings, then More when custom pages exist. Profiles with limited
     * access get an empty list. Titles come from string resources run through
     * Translator.translateContent.
     */
    public ArrayList<GridLink> getDefaultMenuLinks () {

        ResidentProfile profile = Common.getResidentProfile(mActivity);

        ArrayList<GridLink> links = new ArrayList<>();

        final boolean isStudentGuarantor = profile.isStudentGuarantor();

        if(profile.hasLimitedAccess()){
            return links;
        }

        if(!profile.isMaintenanceOnlyPortal()) {
            // The payments group is added whenever the section is visible or the ledger is forced,
            // even if none of its children qualifies.
            if(!profile.hidePaymentSection() || profile.forceShowLedgerAndRecentActivity()){
                GridLink paymentsTopLevel = new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_payments)),
                        new ArrayList<GridLink>(),
                        R.drawable.ic_menu_payment,
                        getContext().getString(R.string.acc_id_menu_payment_title));

                // hasOneTime and hasRecurring repeat the payment method tests that GetLinkForKey
                // uses for its one-time and autopay keys.
                boolean hasOneTime = !profile.isMaintenanceOnlyPortal() && !profile.hidePaymentSection() &&
                        (profile.isThirdPartyPaymentEnabled() ||
                                profile.isOneTimeCreditCardEnabled() ||
                                profile.isOneTimeDebitCardEnabled() ||
                                profile.isOneTimeAchEnabled() ||
                                profile.isUsingOnlineBanking());

                boolean hasRecurring = !profile.isMaintenanceOnlyPortal() && !profile.hidePaymentSection() &&
                        (profile.isRecurringAchEnabled() ||
                                profile.isRecurringCreditCardEnabled() ||
                                profile.isRecurringDebitCardEnabled());

                if(hasOneTime) {

                    Bundle bundle = new Bundle();
                    bundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, 10);

                    paymentsTopLevel.getSubOptions().add(new GridLink(
                            Translator.translateContent(mActivity, getContext().getString(R.string.menu_payments_one_time)),
                            PaymentMakeOneTimeActivity.class,
                            bundle,
                            null,
                            getContext().getString(R.string.acc_id_menu_payment_one_time_payment)));
                }
                // Autopay uses the profile's label when non-empty, then passes it through
                // translateContent, translateCustomLabel and translateContent again.
                if(!profile.shouldDisableAutopay() && hasRecurring) {
                    String autopayTitle = getContext().getString(R.string.menu_payments_auto_pay);
                    if(profile.getAutopayLabel() != null && !profile.getAutopayLabel().isEmpty()) {
                        autopayTitle = profile.getAutopayLabel();
                    }

                    autopayTitle = Translator.translateContent(mActivity, autopayTitle);
                    autopayTitle = Translator.translateCustomLabel(mActivity, autopayTitle);

                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_key_start_with_fragment_name", PaymentAutopayStartFragment.class.getCanonicalName());
                    paymentsTopLevel.getSubOptions().add(new GridLink(
                            Translator.translateContent(mActivity, autopayTitle),
                            BlankActivity.class,
                            bundle,
                            null,
                            getContext().getString(R.string.acc_id_menu_payment_autopay)));
                }
                // The balance appears unless charge details are hidden, and the forced ledger
                // overrides that.
                if(!profile.hideChargeDetails() || profile.forceShowLedgerAndRecentActivity()) {
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("bundle_key_start_with_fragment_name", PaymentBalanceFragment.class.getCanonicalName());
                        paymentsTopLevel.getSubOptions().add(new GridLink(
                                Translator.translateContent(mActivity, getContext().getString(R.string.menu_payments_account_balance)),
                                BlankActivity.class,
                                bundle,
                                null,
                                getContext().getString(R.string.acc_id_menu_payment_balance)));
                    }
                }
                if(profile.shouldShowPaymentRecentActivity() || profile.forceShowLedgerAndRecentActivity()){

                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_key_start_with_fragment_name", PaymentRecentActivityFragment.class.getCanonicalName());
                    paymentsTopLevel.getSubOptions().add(new GridLink(
                            Translator.translateContent(mActivity, getContext().getString(R.string.menu_payments_recent_activity)),
                            BlankActivity.class,
                            bundle,
                            null,
                            getContext().getString(R.string.acc_id_menu_payment_recent)));
                }

                // Payment accounts are left out whenever the ledger is forced visible.
                if(!profile.forceShowLedgerAndRecentActivity()) {

                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_key_start_with_fragment_name", PaymentAccountsFragment.class.getCanonicalName());
                    paymentsTopLevel.getSubOptions().add(new GridLink(
                            Translator.translateContent(mActivity, getContext().getString(R.string.menu_payments_accounts)),
                            BlankActivity.class,
                            bundle,
                            null,
                            getContext().getString(R.string.acc_id_menu_payment_accounts)));
                }

                links.add(paymentsTopLevel);
            }
        }

        // Check scan always has both leaves when it is enabled.
        if(profile.isCheckScanEnabled()) {
            GridLink checkScanTopLevel = new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_checkscan)),
                    new ArrayList<GridLink>(),
                    R.drawable.ic_menu_payment,
                    getContext().getString(R.string.acc_id_menu_checkscan_title));

            {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_start_with_fragment_name", CheckScanInstructionsFragment.class.getCanonicalName());
                checkScanTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_checkscan_scan_checks)),
                        BlankActivity.class,
                        bundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_checkscan_scan_checks)));
            }
            {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_start_with_fragment_name", CheckScanDepositSummaryFragment.class.getCanonicalName());
                checkScanTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_checkscan_check_deposit_summary)),
                        BlankActivity.class,
                        bundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_checkscan_deposit_summary)));
            }

            links.add(checkScanTopLevel);
        }

        if(!profile.shouldHideMaintenanceRequest() && !isStudentGuarantor) {

            // The new-request child carries the straight-to-fragment bundle with the Maintenance
            // request type, and both children carry request code 11.
            Bundle mainMenuBundle = new Bundle();
            final Bundle fragArgs = new Bundle();
            fragArgs.putString("argument_fragment_type", Common.RequestType.Maintenance.name());
            mainMenuBundle.putString("bundle_straight_to_fragment", profile.isUsingVirtuosoForWo() ? RequestNewStep1Fragment.class.getCanonicalName() : RequestNewFragment.class.getCanonicalName());
            mainMenuBundle.putParcelable("bundle_straight_to_fragment_args", fragArgs);
            mainMenuBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, 11);

            Bundle subMenuBundle = new Bundle();
            subMenuBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, 11);

            GridLink maintenanceTopLevel = new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_wo)),
                    new ArrayList<>(Arrays.asList(
                            new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_wo_new)),
                                    CommonActivity.class,
                                    mainMenuBundle,
                                    null,
                                    getContext().getString(R.string.acc_id_menu_maintenance_request)),
                            new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_wo_history)),
                                    CommonActivity.class,
                                    subMenuBundle,
                                    null,
                                    getContext().getString(R.string.acc_id_menu_maintenance_history))
                    )),
                    R.drawable.ic_maintenance,
                    getContext().getString(R.string.acc_id_menu_maintenance_title));

            links.add(maintenanceTopLevel);
        }

        // Announcements, events, notifications and FAQ are added without conditions, so for
        // non-guarantors the community group always ends up with children.
        if(!isStudentGuarantor) {
            GridLink communityTopLevel = new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_property)),
                    new ArrayList<GridLink>(),
                    R.drawable.ic_menu_community,
                    getContext().getString(R.string.acc_id_menu_community_title));

            {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_start_with_fragment_name", PropertyAnnouncementFragment.class.getCanonicalName());
                // The announcements title is upper-cased before it is stored; away notices and
                // package deliveries do the same below.
                bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_property_announcements).toUpperCase());
                communityTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_announcements)),
                        BlankActivity.class,
                        bundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_announcements)));
            }
            {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_start_with_fragment_name", PropertyEventsFragment.class.getCanonicalName());
                communityTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_events)),
                        BlankActivity.class,
                        bundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_events)));
            }
            if(profile.showBulletinBoard()){

                Bundle bundle = new Bundle();
                bundle.putInt("bundle_key_common_activity_type", 2);
                communityTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_bulletin_board)),
                        CommonActivity.class,
                        bundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_bulletin_board)));
            }
            if(profile.showRSVP()){

                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_start_with_fragment_name", PropertyRSVPsFragment.class.getCanonicalName());
                communityTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_rsvp)),
                        BlankActivity.class,
                        bundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_rsvp)));
            }
            {

                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_start_with_fragment_name", PropertyNotificationsFragment.class.getCanonicalName());
                communityTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_notifications)),
                        BlankActivity.class,
                        bundle,
                        null,
                        getContext().getString(R.string.menu_property_notifications)));
            }
            if(profile.showResidentReferrals() && profile.getResidentReferralsUrl() != null && !profile.getResidentReferralsUrl().isEmpty())
            {

                Bundle linkBundle = new Bundle();
                final Bundle fragArgs = new Bundle();
                fragArgs.putString("bundle_key_url", profile.getResidentReferralsUrl());
                fragArgs.putString("bundle_key_title", mActivity.getString(R.string.menu_property_resident_referrals));
                fragArgs.putBoolean("bundle_key_can_go_back", true);
                fragArgs.putBoolean("bundle_key_show_cancel", false);
                linkBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                linkBundle.putParcelable("bundle_key_start_fragment_with_args", fragArgs);
                linkBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_property_resident_referrals));

                communityTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_resident_referrals)),
                        BlankActivity.class,
                        linkBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_referrals)));
            }
            if(profile.showPropertyReview() && profile.getPropertyReviewCategories() != null && !profile.getPropertyReviewCategories().isEmpty()) {
                // Review is a leaf with no activity or extras; the null icon becomes the outline.
                communityTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_review)),
                        null,
                        null,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_review)));
            }
            if(profile.showMeetTheTeam()){
                Bundle meetTeamLinkBundle = new Bundle();
                meetTeamLinkBundle.putString("bundle_key_start_with_fragment_name", PropertyMeetTheTeamFragment.class.getCanonicalName());
                meetTeamLinkBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_property_meet_the_team));

                communityTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_meet_the_team)),
                        BlankActivity.class,
                        meetTeamLinkBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_meet_the_team)));
            }
            if(profile.isChatIQEnabled() && profile.getChatIQURL() != null && !profile.getChatIQURL().isEmpty()) {

                final Bundle chatLinkBundle = new Bundle();
                final Bundle chatFragArgs = new Bundle();
                chatFragArgs.putString("bundle_key_url", profile.getChatIQURL());
                chatFragArgs.putString("bundle_key_title", getContext().getString(R.string.menu_property_chat));
                chatFragArgs.putBoolean("bundle_key_can_go_back", false);
                chatFragArgs.putBoolean("bundle_key_show_cancel", false);
                chatFragArgs.putString("bundle_key_web_view_type", Common.WebViewType.WebChat.name());
                chatLinkBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                chatLinkBundle.putParcelable("bundle_key_start_fragment_with_args", chatFragArgs);
                chatLinkBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_property_chat));

                communityTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_chat)),
                        BlankActivity.class,
                        chatLinkBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_chat)));
            }
            {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_start_with_fragment_name", PropertyFAQFragment.class.getCanonicalName());
                bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_property_faq));
                communityTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_property_faq)),
                        BlankActivity.class,
                        bundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_faq)));
            }
            if(profile.showResAdvocacy() && !profile.isStudentGuarantor()) {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_start_with_fragment_name", PropertyResAdvocacyStepOneFragment.class.getCanonicalName());
                bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_res_advocacy));
                communityTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_res_advocacy)),
                        BlankActivity.class,
                        bundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_community_res_advocacy)));
            }

            if(!communityTopLevel.getSubOptions().isEmpty()){
                links.add(communityTopLevel);
            }
        }

        if(!profile.shouldHideConcierge() && !isStudentGuarantor) {
            GridLink conciergeTopLevel = new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge)),
                    new ArrayList<GridLink>(),
                    R.drawable.ic_concierge_tile,
                    getContext().getString(R.string.acc_id_menu_concierge_title));


            // Each concierge child has its own hide flag, and the group needs at least one
            // survivor to be added.
            if(!profile.shouldHideConciergeAuthorizedGuest()) {
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_key_start_with_fragment_name", ConciergeAuthorizedGuestsFragment.class.getCanonicalName());
                    conciergeTopLevel.getSubOptions().add(new GridLink(
                            Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_authorized_guests)),
                            BlankActivity.class,
                            bundle,
                            null,
                            getContext().getString(R.string.acc_id_menu_concierge_authorized_guests)));
                }
            }
            if(!profile.shouldHideConciergeAwayNotice()) {
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_key_start_with_fragment_name", ConciergeAwayNoticesFragment.class.getCanonicalName());
                    bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_away_notices).toUpperCase());
                    conciergeTopLevel.getSubOptions().add(new GridLink(
                            Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_away_notices)),
                            BlankActivity.class,
                            bundle,
                            null,
                            getContext().getString(R.string.acc_id_menu_concierge_away_notices)));
                }
            }
            if(!profile.shouldHideConciergePackageDelivery()) {
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_key_start_with_fragment_name", ConciergePackagesFragment.class.getCanonicalName());
                    bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_package_deliveries).toUpperCase());
                    conciergeTopLevel.getSubOptions().add(new GridLink(
                            Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_package_deliveries)),
                            BlankActivity.class,
                            bundle,
                            null,
                            getContext().getString(R.string.acc_id_menu_concierge_packages)));
                }
            }
            if(!profile.shouldHideConciergeKeyTracking()) {
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_key_start_with_fragment_name", ConciergeKeysFragment.class.getCanonicalName());
                    bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_key_trackings));
                    conciergeTopLevel.getSubOptions().add(new GridLink(
                            Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_key_trackings)),
                            BlankActivity.class,
                            bundle,
                            null,
                            getContext().getString(R.string.acc_id_menu_concierge_key_trackings)));
                }
            }
            if(!profile.shouldHideConciergePreferences()) {
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_key_start_with_fragment_name", ConciergePreferenceFragment.class.getCanonicalName());
                    bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_preferences));
                    conciergeTopLevel.getSubOptions().add(new GridLink(
                            Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_preference)),
                            BlankActivity.class,
                            bundle,
                            null,
                            getContext().getString(R.string.acc_id_menu_concierge_preference)));
                }
            }
            // Both reservation children share one condition and request code 12.
            if(!profile.shouldHideConciergeReservation() && !profile.shouldHideConcierge()) {
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_key_start_with_fragment_name", ConciergeReservationStepOneFragment.class.getCanonicalName());
                    bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.concierge_reservation));
                    bundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, 12);
                    conciergeTopLevel.getSubOptions().add(new GridLink(
                            Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_reservation_new)),
                            BlankActivity.class,
                            bundle,
                            null,
                            getContext().getString(R.string.acc_id_menu_concierge_reserve_amenity)));
                }
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_key_start_with_fragment_name", ConciergeReservationsFragment.class.getCanonicalName());
                    bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_reservation_history));
                    bundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, 12);
                    conciergeTopLevel.getSubOptions().add(new GridLink(
                            Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_reservation_history)),
                            BlankActivity.class,
                            bundle,
                            null,
                            getContext().getString(R.string.acc_id_menu_concierge_reservation_history)));
                }
            }

            // The concierge group is added only when at least one concierge child passed its flag.
            if(!conciergeTopLevel.getSubOptions().isEmpty()){
                links.add(conciergeTopLevel);
            }

        }

        // Smart home is the only link marked with setIsSmartHomeLink; it has no activity class.
        if(profile.shouldShowSmartHome() && !isStudentGuarantor) {
            final GridLink iotLink = new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.iot)),
                    null,
                    null,
                    R.drawable.ic_smart_home,
                    getContext().getString(R.string.acc_id_menu_smart_home));
            iotLink.setIsSmartHomeLink(true);
            links.add(iotLink);
        }

        // Lease Tile Conditions

        if((profile.canAddServiceRequest() || profile.shouldShowLeaseRenewal()) && !profile.isPaymentOnlyPortal() &&
                !profile.isMaintenanceOnlyPortal() && !isStudentGuarantor) {

            // The lease group needs service requests or renewal and is hidden for payment-only,
            // maintenance-only and guarantor profiles; once those pass, it is added even if no
            // child qualifies.
            GridLink leaseTopLevel = new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_lease)),
                    new ArrayList<GridLink>(),
                    R.drawable.ic_menu_lease,
                    getContext().getString(R.string.acc_id_menu_lease_title));

            // New leasing office requests use RequestNewFragment with activity type 3, request
            // code 11 and the LeasingOffice request type.
            if(profile.canAddServiceRequest()) {

                Bundle bundle = new Bundle();
                bundle.putString("bundle_straight_to_fragment", RequestNewFragment.class.getCanonicalName());
                bundle.putInt("bundle_key_common_activity_type", 3);
                bundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, 11);
                Bundle extra = new Bundle();
                extra.putString("argument_fragment_type", Common.RequestType.LeasingOffice.name());
                bundle.putParcelable("bundle_straight_to_fragment_args", extra);
                leaseTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_lease_office_request_new)),
                        CommonActivity.class,
                        bundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_lease_leasing_office_request)));
            }
            // History also appears when showServiceRequestHistory is true even without the ability
            // to add requests.
            if(profile.showServiceRequestHistory() || profile.canAddServiceRequest()) {
                Bundle bundle = new Bundle();
                bundle.putInt("bundle_key_common_activity_type", 3);
                leaseTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_lease_office_request_history)),
                        CommonActivity.class,
                        bundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_lease_leasing_office_request_history)));
            }
            // Renewal needs a non-empty renewal URL and the renewal flag; its web view forces
            // iframe content.
            if(!profile.getLeaseRenewalUrl().isEmpty() && profile.shouldShowLeaseRenewal()) {
                Bundle linkBundle = new Bundle();
                Bundle fragArgs = new Bundle();
                fragArgs.putString("bundle_key_url", profile.getLeaseRenewalUrl());
                fragArgs.putString("bundle_key_title", getContext().getString(R.string.menu_lease_renewal));
                fragArgs.putBoolean("bundle_key_force_iframe_content", true);
                fragArgs.putBoolean("bundle_key_can_go_back", true);
                fragArgs.putBoolean("bundle_key_show_cancel", false);
                linkBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                linkBundle.putParcelable("bundle_key_start_fragment_with_args", fragArgs);
                linkBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_lease_renewal));
                leaseTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_lease_renewal)),
                        BlankActivity.class,
                        linkBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_lease_lease_renewal)));
            }
            // Renters insurance needs its flag and a non-empty URL; its web view does not force
            // iframe content.
            if(profile.isRentersInsuranceEnabled() && profile.getRentersInsuranceURL() != null && !profile.getRentersInsuranceURL().isEmpty()) {
                Bundle linkBundle = new Bundle();
                final Bundle fragArgs = new Bundle();
                fragArgs.putString("bundle_key_url", profile.getRentersInsuranceURL());
                fragArgs.putString("bundle_key_title", getContext().getString(R.string.menu_lease_renters_insurance));
                fragArgs.putBoolean("bundle_key_force_iframe_content", false);
                fragArgs.putBoolean("bundle_key_can_go_back", true);
                fragArgs.putBoolean("bundle_key_show_cancel", false);
                linkBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                linkBundle.putParcelable("bundle_key_start_fragment_with_args", fragArgs);
                linkBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_lease_renters_insurance));
                leaseTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_lease_renters_insurance)),
                        BlankActivity.class,
                        linkBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_lease_renters_insurance)));
            }

            links.add(leaseTopLevel);
        }

        // My documents and document signing are top-level leaves with their own icons, each
        // needing the signing flag and its own URL.
        if(profile.shouldShowDocumentSigning() && profile.getMyDocumentsUrl() != null && !profile.getMyDocumentsUrl().isEmpty()) {
            Bundle linkBundle = new Bundle();
            final Bundle fragArgs = new Bundle();
            fragArgs.putString("bundle_key_url", profile.getMyDocumentsUrl());
            fragArgs.putString("bundle_key_title", mActivity.getString(R.string.menu_my_documents));
            fragArgs.putBoolean("bundle_key_can_go_back", true);
            fragArgs.putBoolean("bundle_key_show_cancel", false);
            linkBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            linkBundle.putParcelable("bundle_key_start_fragment_with_args", fragArgs);
            linkBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_my_documents));
            links.add(new GridLink(
                    Translator.translateContent(mActivity, getContext().getString(R.string.menu_my_documents)),
                    BlankActivity.class,
                    linkBundle,
                    R.drawable.ic_books,
                    getContext().getString(R.string.acc_id_menu_my_documents)));
        }

        if(profile.shouldShowDocumentSigning() && profile.getDocumentSigningUrl() != null && !profile.getDocumentSigningUrl().isEmpty()) {
            Bundle linkBundle = new Bundle();
            final Bundle fragArgs = new Bundle();
            fragArgs.putString("bundle_key_url", profile.getDocumentSigningUrl());
            fragArgs.putString("bundle_key_title", mActivity.getString(R.string.menu_doc_signing));
            fragArgs.putBoolean("bundle_key_can_go_back", true);
            fragArgs.putBoolean("bundle_key_show_cancel", false);
            linkBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            linkBundle.putParcelable("bundle_key_start_fragment_with_args", fragArgs);
            linkBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_doc_signing));
            links.add(new GridLink(
                    Translator.translateContent(mActivity, getContext().getString(R.string.menu_doc_signing)),
                    BlankActivity.class,
                    linkBundle,
                    R.drawable.ic_menu_sign_documents,
                    getContext().getString(R.string.acc_id_menu_doc_signing)));
        }

        // The inspection form is a top-level leaf for non-guarantors with the flag set.
        if(profile.showInspectionForm() && !isStudentGuarantor) {
            {
                Bundle linkBundle = new Bundle();
                linkBundle.putString("bundle_key_start_with_fragment_name", InspectionHomeFragment.class.getCanonicalName());
                linkBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_inspection_form));

                links.add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_inspection_form)),
                        BlankActivity.class,
                        linkBundle,
                        R.drawable.ic_inspection,
                        getContext().getString(R.string.acc_id_menu_inspection_form)));
            }
        }

        // Parking opens CommonActivity with activity type 4.
        if(profile.isParkingManagerEnabled() && !isStudentGuarantor) {
            Bundle linkBundle = new Bundle();
            linkBundle.putInt("bundle_key_common_activity_type", 4);
            links.add(new GridLink(
                    Translator.translateContent(mActivity, getContext().getString(R.string.menu_parking_manager)),
                    CommonActivity.class,
                    linkBundle,
                    R.drawable.ic_car,
                    getContext().getString(R.string.acc_id_menu_parking_manager)));
        }

        final GridLink profileLink;
        // The profile entry is chosen by guarantor status the same way as the personal info key in
        // GetLinkForKey.
        if(profile.isStudentGuarantor())
        {
            {

                Bundle linkBundle = new Bundle();
                final Bundle fragArgs = new Bundle();
                fragArgs.putString("bundle_key_url", profile.getGuarantorProfileUrl());
                fragArgs.putString("bundle_key_title", getContext().getString(R.string.menu_profile));
                fragArgs.putBoolean("bundle_key_can_go_back", true);
                fragArgs.putBoolean("bundle_key_show_cancel", false);
                linkBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                linkBundle.putParcelable("bundle_key_start_fragment_with_args", fragArgs);
                linkBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_profile));

                profileLink = new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_profile)),
                        BlankActivity.class,
                        linkBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_settings_personal_info));
            }
        }

        else
        {
            {
                Bundle linkBundle = new Bundle();
                linkBundle.putString("bundle_key_start_with_fragment_name", ProfileFragment.class.getCanonicalName());
                linkBundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_profile));
                linkBundle.putInt(START_ACTIVITY_FOR_RESULT_CODE, 7);

                profileLink = new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_profile)),
                        BlankActivity.class,
                        linkBundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_settings_personal_info));
            }
        }

        // Settings always exists and always starts with the profile entry.
        GridLink settingsTopLevel = new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_settings)),
                new ArrayList<>(Collections.singletonList(profileLink)),
                R.drawable.ic_menu_settings,
                getContext().getString(R.string.acc_id_menu_settings_title));

        if(!profile.isStudentGuarantor()) {

            Bundle bundle = new Bundle();
            bundle.putString("bundle_key_start_with_fragment_name", PushNotificationSettingsFragment.class.getCanonicalName());
            bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_push_notification));
            settingsTopLevel.getSubOptions().add(new GridLink(
                    Translator.translateContent(mActivity, getContext().getString(R.string.menu_push_notification)),
                    BlankActivity.class,
                    bundle,
                    null,
                    getContext().getString(R.string.acc_id_menu_settings_push_notification)));
        }

        // Biometric setup follows the same rule as the biometric sign-in key: no MFA session and
        // fingerprint hardware present; this link carries no extras.
        final boolean isUsingMFA = mActivity.getSharedPreferences(mActivity.getString(R.string.pref_key), Context.MODE_PRIVATE).getBoolean(mActivity.getString(R.string.pref_key_mfa_session), false);
        FingerprintManager fpManager = getContext().getSystemService(FingerprintManager.class);
        if(!isUsingMFA && fpManager != null && fpManager.isHardwareDetected()) {
            settingsTopLevel.getSubOptions().add(new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_biometric_setup)),
                    FingerprintActivity.class,
                    null,
                    null,
                    getContext().getString(R.string.acc_id_menu_settings_biometric_sign_in)));
        }

        // Concierge preferences appear under settings whenever concierge is not hidden, for
        // guarantors too.
        if(!profile.shouldHideConcierge()) {
            {
                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_start_with_fragment_name", ConciergePreferenceFragment.class.getCanonicalName());
                bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_preferences));
                settingsTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, getContext().getString(R.string.menu_concierge_preferences)),
                        BlankActivity.class,
                        bundle,
                        null,
                        getContext().getString(R.string.acc_id_menu_settings_concierge_preference)));
            }
        }

        // Terms and conditions is always the last settings child and carries no extras.
        settingsTopLevel.getSubOptions().add(new GridLink(
                Translator.translateContent(mActivity, getContext().getString(R.string.terms_and_conditions)),
                InformationActivity.class,
                null,
                null,
                getContext().getString(R.string.acc_id_menu_settings_terms_conditions)));

        links.add(settingsTopLevel);

        // More collects one in-app link per custom page and is added only when there is at least
        // one page.
        GridLink moreTopLevel = new GridLink(Translator.translateContent(mActivity, getContext().getString(R.string.menu_custom_pages)),
                new ArrayList<GridLink>(),
                R.drawable.ic_menu_more,
                getContext().getString(R.string.acc_id_menu_more_title));

        // This method can run from the constructor before setCustomPages, so a missing list is
        // replaced with an empty one.
        if(mCustomPages == null) {
            mCustomPages = new ArrayList<>();
        }

        if (!mCustomPages.isEmpty()) {

            // count numbers the accessibility descriptions from 0 in list order; the
            // post-increment uses the current value first, so three pages get 0, 1 and 2.
            int count = 0;
            for (CustomPage customPage : mCustomPages) {

                Bundle linkBundle = new Bundle();
                // Deep link pages carry the deepLink extra, as in GetCustomPageLinkForId; the page
                // travels under custom_page_detail inside the start-fragment args.
                if (customPage.isDeepLink()) {
                    linkBundle.putBoolean("deepLink", true);
                }

                linkBundle.putString("bundle_key_fragment_title", customPage.getCaption());
                linkBundle.putString("bundle_key_start_with_fragment_name", CustomPageFragment.class.getCanonicalName());
                final Bundle fragArgs = new Bundle();
                fragArgs.putSerializable("custom_page_detail", customPage);
                linkBundle.putBundle("bundle_key_start_fragment_with_args", fragArgs);

                moreTopLevel.getSubOptions().add(new GridLink(
                        Translator.translateContent(mActivity, customPage.getCaption()),
                        BlankActivity.class,
                        linkBundle,
                        null,
                        String.format(getContext().getString(R.string.acc_id_menu_more_item), count++)));
            }

            links.add(moreTopLevel);
        }

        return links;
    }

    /**
     * Collapses each group by index; does nothing before initView has created the list view or
     * while mLinks is null.
     */
    public void collapseMenu() {
        if(mView != null && mLinks != null) {
            for (int i = 0; i < mLinks.size(); i++) {
                mView.collapseGroup(i);
            }
        }
    }

}
