/*
 * Shows a paged popup of property announcements, one WebView page each, with a next arrow, a
 * checkbox that lets read announcements be hidden, and an action button that opens the screen for
 * the current announcement's event type. The list comes either from fragment arguments or from
 * three background tasks run in parallel. One task fetches server announcements, one checks the
 * inspection form status and one loads unrated work orders. Whichever task finishes last prepends
 * locally built announcements. The tasks share mAnnouncements, which backs ViewAdapter, and
 * coordinate through completion flags. Tapping next on the last page sends every read, unkept,
 * opt-out-allowed announcement to a hide task and finishes the activity.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.Request;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.classes.UserPreference;
import com.evremex.systems.rentcafe.resident.data.UserPreferenceTable;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.InspectionInfoGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PropertyAnnouncementHideWs;
import com.evremex.systems.rentcafe.resident.webservices.PropertyAnnouncementsGetWs;
import com.evremex.systems.rentcafe.resident.webservices.RequestHistoryWs;
import com.evremex.systems.rentcafe.resident.webservices.RequestRatingGetWs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Navigation from the action button only happens when the host activity is a BlankActivity; other
 * hosts still page, check and hide.
 */
public class PropertyAnnouncementPopupFragment extends Fragment {
    /**
     * Argument key for a serializable ArrayList of PropertyAnnouncement. When the value is present
     * and non-empty, the list is shown as given and none of the three fetch tasks runs.
     */
    public static final String BUNDLE_KEY_ANNOUNCEMENTS = "bundle_key_announcements";
    
    /**
     * Its page count is read straight from mAnnouncements, so every change to that list must be
     * followed by notifyDataSetChanged.
     */
    private PagerAdapter mPagerAdapter;

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private CheckBox mDisableCheckbox;
    private View mBottomSection;
    private Button mLearnMoreButton;

    /**
     * Set by InspectionInfoTask and WorkOrderTask from their results, and read by whichever of the
     * three tasks finishes last to decide which announcements to prepend.
     */
    private boolean mShowInspectionAnnouncement;
    private boolean mShowWorkOrderAnnouncement;
    /**
     * Completion flags for the three fetch tasks. Each is set in onPostExecute or onCancelled, and
     * no shown code resets one to false.
     */
    private boolean mHasCompletedPropertyAnnouncementsGetTask;
    private boolean mHasCompletedInspectionInfoTask;
    private boolean mHasCompletedWorkOrderTask;

    /**
     * Only the latest instance of each task is kept, so a new run or onStop can cancel the one in
     * flight.
     */
    private PropertyAnnouncementsGetTask mAnnouncementGetTask;
    private PropertyAnnouncementsHideTask mAnnouncementHideTask;
    private InspectionInfoTask mInspectionInfoTask;
    private WorkOrderTask mWorkOrderTask;
    
    /**
     * Backs the pager. It is replaced by the argument list, or cleared and refilled by
     * PropertyAnnouncementsGetTask.
     */
    private ArrayList<PropertyAnnouncement> mAnnouncements;
    /**
     * Announcements whose checkbox the user unchecked; hideAnnouncements leaves these out.
     * Membership uses contains and remove, so it follows PropertyAnnouncement.equals.
     */
    private ArrayList<PropertyAnnouncement> mKeepAnnouncements;
    /**
     * Filled only by WorkOrderTask and handed to BlankActivity.showWoRating by the action button.
     * When announcements come from arguments, the list stays empty.
     */
    private final ArrayList<Request> mUnratedRequests = new ArrayList<>();

    /**
     * Script run in each announcement page after it loads. It stays null when the profile lists no
     * non-blank third-party domain.
     */
    private String mThirdPartyLinkJs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created before any view exists so ViewAdapter.getCount never reads null.
        mAnnouncements = new ArrayList<>();
        mKeepAnnouncements = new ArrayList<>();
    }

    /**
     * Inflates the popup, binds the pager to the dot tabs and wires the next arrow, checkbox,
     * action button and page listener. Data arrives later, in onActivityCreated or from the tasks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater lf = getActivity().getLayoutInflater();
        View v = lf.inflate(R.layout.fragment_property_announcement_popup, container, false);

        mViewPager = v.findViewById(R.id.viewpager_fragment_property_announcement_popup_pager);
        mPagerAdapter = new ViewAdapter();
        mViewPager.setAdapter(mPagerAdapter);

        mTabLayout = v.findViewById(R.id.tabs_fragment_property_announcement_popup_dots);
        // The tabs serve as page dots, one per pager page.
        mTabLayout.setupWithViewPager(mViewPager);

        View mNextButton = v.findViewById(R.id.icon_fragment_property_announcement_popup_next);

        if (Common.IS_QA) {
            mNextButton.setContentDescription(getString(R.string.acc_id_announcement_next));
        }

        // On any page but the last, advances by one. On the last page it marks that page read,
        // sends the hide request and finishes the activity. Example: with three items on index 2,
        // 2 < 2 fails and 2 < 3 passes, so the popup closes. With an empty list both checks fail
        // and the tap does nothing.
        mNextButton.setOnClickListener(v1 -> {
            if (mViewPager != null && mViewPager.getCurrentItem() >= 0) {
                if (mViewPager.getCurrentItem() < mAnnouncements.size() - 1) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                } else if (mViewPager.getCurrentItem() < mAnnouncements.size()) {
                    
                    // Marking the last page read makes hideAnnouncements, which only hides read
                    // items, include it.
                    PropertyAnnouncement item = mAnnouncements.get(mViewPager.getCurrentItem());
                    item.setBeenRead(true);

                    hideAnnouncements();

                    getActivity().finish();
                }
            }
        });

        mBottomSection = v.findViewById(R.id.container_fragment_property_announcement_popup_bottom);

        mDisableCheckbox = v.findViewById(R.id.chk_fragment_property_announcement_popup_dashboard_show);
        // A checked box means the current announcement may be hidden: checking removes it from
        // mKeepAnnouncements, and unchecking adds it once. onPageSelected calls setChecked, which
        // also runs this listener, so the box and the keep list stay in step.
        mDisableCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mViewPager != null && mViewPager.getCurrentItem() >= 0 && mViewPager.getCurrentItem() < mAnnouncements.size()) {
                PropertyAnnouncement announcement = mAnnouncements.get(mViewPager.getCurrentItem());

                if (isChecked) {
                    mKeepAnnouncements.remove(announcement);
                } else {
                    if (!mKeepAnnouncements.contains(announcement)) {
                        mKeepAnnouncements.add(announcement);
                    }
                }
            }
        });

        mLearnMoreButton = v.findViewById(R.id.btn_fragment_property_announcement_popup_learn_more);
        // mutate gives this button its own drawable state, so the colour filter does not reach
        // other views that share the background resource.
        mLearnMoreButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // Opens the screen tied to the current announcement's event type. WoRating and
        // PropertyReview call BlankActivity methods instead and leave fragment null, and unlisted
        // types choose nothing. In both cases no transaction runs.
        mLearnMoreButton.setOnClickListener(view -> {
            PropertyAnnouncement announcement = null;

            if (mAnnouncements != null && mViewPager != null && (mViewPager.getCurrentItem() >= 0 && mViewPager.getCurrentItem() < mAnnouncements.size())) {
                announcement = mAnnouncements.get(mViewPager.getCurrentItem());
            }

            if (announcement != null) {
                Fragment fragment = null;
                Bundle args = new Bundle();
                
                switch (announcement.getEventType()) {
                    case RegenerateRenewalLease:
                    case NYLeaseRenewal:
                    case PendingRenewalOffer:
                        fragment = new WebViewFragment();

                        // The three renewal types open the same lease renewal page, with iframe
                        // content forced on and a back control but no cancel.
                        args.putString("bundle_key_url", Common.getResidentProfile(getActivity()).getLeaseRenewalUrl());
                        args.putString("bundle_key_title", getString(R.string.menu_lease_renewal));
                        args.putBoolean("bundle_key_force_iframe_content", true);
                        args.putBoolean("bundle_key_can_go_back", true);
                        args.putBoolean("bundle_key_show_cancel", false);

                        break;
                    case PendingAddendum:
                        fragment = new WebViewFragment();

                        args.putString("bundle_key_url", Common.getResidentProfile(getActivity()).getDocumentSigningUrl());
                        args.putString("bundle_key_title", getActivity().getString(R.string.menu_doc_signing));
                        args.putBoolean("bundle_key_can_go_back", true);
                        args.putBoolean("bundle_key_show_cancel", false);

                        break;
                    case AutopaySetupAfterRenewal:
                        fragment = new PaymentAutopayStartFragment();
                        break;
                    case RSVP:
                        fragment = new PropertyRSVPsFragment();
                        
                        // The RSVP screen receives the lease renewal URL under the shared URL key,
                        // plus its own title key.
                        args.putString("bundle_key_url", Common.getResidentProfile(getActivity()).getLeaseRenewalUrl());
                        args.putString("bundle_key_fragment_title", getString(R.string.property_rsvp));
                        args.putBoolean("bundle_key_can_go_back", true);
                        args.putBoolean("bundle_key_show_cancel", false);
                        
                        break;
                    case Inspection:
                        fragment = new InspectionHomeFragment();
                        break;
                    case WoRating:
                        // Passes the unrated requests that WorkOrderTask loaded to the host
                        // activity.
                        if (getActivity() instanceof BlankActivity) {
                            ((BlankActivity) getActivity()).showWoRating(mUnratedRequests);
                        }
                        break;
                    case PropertyReview:
                        if (getActivity() instanceof BlankActivity) {
                            ((BlankActivity) getActivity()).showPropertyReview();
                        }
                        break;
                    case ResidentAdvocacy:
                        fragment = PropertyResAdvocacyStepOneFragment.newInstance();
                        break;
                    case RefundPaymentSetup:
                    case PaymentAccountSubmission:
                        // Both payment account events open the account list in View mode with an
                        // empty second argument.
                        fragment = PaymentAccountsFragment.newInstance(PaymentAccountsFragment.PaymentAccountsPageMode.View, "");
                        break;
                    case UtilityBillDeliveryOptionChanged:
                        fragment = ProfileFragment.newInstance();
                        break;
                    default:
                        break;
                }

                // Navigation runs only when a fragment was chosen and the host is a BlankActivity.
                if (fragment != null && getActivity() instanceof BlankActivity) {
                    if (fragment != null) {
                        // A screen made by newInstance keeps its own arguments.
                        if (fragment.getArguments() == null)
                            fragment.setArguments(args);

                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // replace swaps out whatever fills the blank activity's content container,
                        // and addToBackStack(null) lets Back undo it.
                        ft.replace(R.id.container_activity_blank_content, fragment);
                        ft.addToBackStack(null);

                        ft.commit();
                    }
                }
            }
        });

        // Keeps the checkbox, action button label and bottom section in step with the page the
        // user moves to, and marks that page read.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Ignores positions outside the list, which can occur after the list has been
                // cleared and refilled.
                if (position >= 0 && position < mAnnouncements.size()) {
                    PropertyAnnouncement item = mAnnouncements.get(position);
                    item.setBeenRead(true);

                    // A page shows checked unless the user kept it; setChecked also runs the
                    // checkbox listener.
                    mDisableCheckbox.setChecked(!mKeepAnnouncements.contains(item));
                    // INVISIBLE keeps the checkbox's space, so the layout does not shift between
                    // pages.
                    mDisableCheckbox.setVisibility(item.isOptOutDisabled() ? View.INVISIBLE : View.VISIBLE);

                    // True when the event type is none of the actionable types listed, that is,
                    // when no action screen is offered for it here.
                    boolean hideLearnMore = (item.getEventType() != PropertyAnnouncement.AnnouncementEventType.PendingAddendum &&
                            item.getEventType() != PropertyAnnouncement.AnnouncementEventType.PendingRenewalOffer &&
                            item.getEventType() != PropertyAnnouncement.AnnouncementEventType.RegenerateRenewalLease &&
                            item.getEventType() != PropertyAnnouncement.AnnouncementEventType.AutopaySetupAfterRenewal &&
                            item.getEventType() != PropertyAnnouncement.AnnouncementEventType.RSVP &&
                            item.getEventType() != PropertyAnnouncement.AnnouncementEventType.Inspection &&
                            item.getEventType() != PropertyAnnouncement.AnnouncementEventType.WoRating &&
                            item.getEventType() != PropertyAnnouncement.AnnouncementEventType.PropertyReview &&
                            item.getEventType() != PropertyAnnouncement.AnnouncementEventType.RefundPaymentSetup &&
                            item.getEventType() != PropertyAnnouncement.AnnouncementEventType.UtilityBillDeliveryOptionChanged &&
                            item.getEventType() != PropertyAnnouncement.AnnouncementEventType.PaymentAccountSubmission &&
                            item.getEventType() != PropertyAnnouncement.AnnouncementEventType.ResidentAdvocacy);

                    // Holds, per event type, whether the profile enables that type's action. It
                    // starts true for types with no check.
                    boolean hasLeaseRenewal = true;
                    PropertyAnnouncement currentItem = mAnnouncements.get(mViewPager.getCurrentItem());

                    ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

                    String learnMoreLabel = getString(R.string.property_announcements_learn_more);
                    switch (currentItem.getEventType()) {
                        case RegenerateRenewalLease:
                        case NYLeaseRenewal:
                        case PendingRenewalOffer:
                            // For RegenerateRenewalLease and PendingRenewalOffer, hideLearnMore is
                            // already false, so this value changes the button only for
                            // NYLeaseRenewal.
                            hasLeaseRenewal = residentProfile.shouldShowLeaseRenewal();
                            break;
                        case PendingAddendum:
                            hasLeaseRenewal = residentProfile.shouldShowDocumentSigning();
                            break;
                        case AutopaySetupAfterRenewal:
                            hasLeaseRenewal = !residentProfile.shouldDisableAutopay() && !residentProfile.shouldHideAutopay();
                            break;
                        case RSVP:
                            learnMoreLabel = getString(R.string.property_rsvp);
                            break;
                        case Inspection:
                            hasLeaseRenewal = residentProfile.showInspectionForm();
                            learnMoreLabel = getString(R.string.menu_inspection_form);
                            learnMoreLabel = learnMoreLabel.toUpperCase();
                            break;
                        case WoRating:
                            hasLeaseRenewal = residentProfile.isUsingWorkOrderRating();
                            learnMoreLabel = getString(R.string.wo_rating_rate_us);
                            learnMoreLabel = learnMoreLabel.toUpperCase();
                            break;
                        case PropertyReview:
                            hasLeaseRenewal = residentProfile.showPropertyReview() && !residentProfile.hasSubmittedPropertyReview();
                            learnMoreLabel = getString(R.string.property_review_title);
                            learnMoreLabel = learnMoreLabel.toUpperCase();
                            break;
                        case ResidentAdvocacy:
                            hasLeaseRenewal = residentProfile.showResAdvocacy() && residentProfile.showResAdvocacyAnnouncement();
                            learnMoreLabel = getString(R.string.property_announcements_learn_more);
                            learnMoreLabel = learnMoreLabel.toUpperCase();
                            break;
                        default:
                            break;
                    }

                    // The button hides only when the type has no action here and the profile check
                    // passed. Example: a PendingAddendum page is never in the no-action set, so
                    // its button shows whatever shouldShowDocumentSigning returns. An unlisted
                    // type with hasLeaseRenewal still true becomes INVISIBLE.
                    mLearnMoreButton.setVisibility(hideLearnMore && hasLeaseRenewal ? View.INVISIBLE : View.VISIBLE);
                    mLearnMoreButton.setText(learnMoreLabel);
                    // The bottom bar stays visible if either the button or the checkbox is
                    // visible. Example: a locally built PropertyReview page has opt-out disabled,
                    // but its type is actionable, so the bar shows.
                    mBottomSection.setVisibility(!(hideLearnMore && hasLeaseRenewal) || !item.isOptOutDisabled() ? View.VISIBLE : View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        return v;
    }

    /**
     * Picks the data source and builds the third-party iframe script. It runs after onCreateView,
     * so the views and adapter already exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_ANNOUNCEMENTS)) {
            // The unchecked cast expects an ArrayList of PropertyAnnouncement under this key. A
            // null value leads into the fetch branch below.
            mAnnouncements = (ArrayList<PropertyAnnouncement>) getArguments().getSerializable(BUNDLE_KEY_ANNOUNCEMENTS);
        }
        
        if (mAnnouncements != null && !mAnnouncements.isEmpty()) {
            mPagerAdapter.notifyDataSetChanged();
            updateUI();
        } else {
            // Each earlier task is cancelled before a fresh one starts. All three run on the
            // thread pool in parallel rather than on AsyncTask's serial default, which is why they
            // coordinate through the completion flags.
            if (mAnnouncementGetTask != null) {
                mAnnouncementGetTask.cancel(true);
            }
            mAnnouncementGetTask = new PropertyAnnouncementsGetTask();
            mAnnouncementGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (mInspectionInfoTask != null) {
                mInspectionInfoTask.cancel(true);
            }
            mInspectionInfoTask = new InspectionInfoTask();
            mInspectionInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (mWorkOrderTask != null) {
                mWorkOrderTask.cancel(true);
            }
            mWorkOrderTask = new WorkOrderTask();
            mWorkOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        StringBuilder sb = new StringBuilder();
        
        // Builds a comma-separated list of trimmed, single-quoted domains and skips null or blank
        // entries. Example: [" x ", "", "y"] gives 'x','y'.
        for (String domain: residentProfile.getThirdPartyLinkDomains()) {
            if (domain != null && !domain.trim().isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(",");
                }

                sb.append(String.format("'%s'", domain.trim()));
            }
        }
        
        // The script uses jQuery ($) from the announcement page. For every iframe whose src
        // contains a listed domain, it writes the profile's warning message into a div with id
        // dvthirdpartyiframewarning just before the iframe. It reuses that div when one already
        // precedes the iframe, so repeated runs do not stack warnings. The message is inserted as
        // is inside a double-quoted JavaScript string.
        if (sb.length() > 0) {
            StringBuilder sb2 = new StringBuilder();
            
            sb2.append(" const domains = [")
                    .append(sb)
                    .append("];")
                    .append(" $('iframe').each(function () {")
                    .append("      var src = $(this).attr('src');")
                    .append("      if (src != undefined) {")
                    .append("          var foundRecord = false;")
                    .append("          for (let i = 0; i < domains.length; i++) {")
                    .append("              if (src.includes(domains[i])) {")
                    .append("                  foundRecord = true;")
                    .append("                  break;")
                    .append("              }")
                    .append("          }")
                    .append("          if (foundRecord == true) {")
                    .append("              if ($(this).prev().attr('id') == 'dvthirdpartyiframewarning') {")
                    .append("                  $(this).prev().html(\"")
                    .append(residentProfile.getThirdPartyLinkIFrameMessage())
                    .append("\");")
                    .append("              } else {")
                    .append("                  $(this).before(\"<div id='dvthirdpartyiframewarning'>")
                    .append(residentProfile.getThirdPartyLinkIFrameMessage())
                    .append("</div>\");")
                    .append("             }")
                    .append("         }")
                    .append("      }")
                    .append("  });");
            
            mThirdPartyLinkJs = sb2.toString();
        }
    }

    /**
     * Sets the activity title each time the popup comes to the front.
     */
    @Override
    public void onResume() {
        super.onResume();

        Common.setCustomTitle(getActivity(), getString(R.string.menu_property_announcements));

        // Pages torn down in onStop are rebuilt, since every page is dropped on a data change.
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        try {
            // All tasks, except a hide request from a finishing activity, are cancelled on stop so
            // none delivers results to a stopped fragment. Each cancelled task still sets its
            // completion flag in onCancelled.
            if (mAnnouncementGetTask != null) {
                mAnnouncementGetTask.cancel(true);
            }
            
            if (mAnnouncementHideTask != null && !getActivity().isFinishing()) {
                mAnnouncementHideTask.cancel(true);
            }

            if (mInspectionInfoTask != null) {
                mInspectionInfoTask.cancel(true);
            }

            if (mWorkOrderTask != null) {
                mWorkOrderTask.cancel(true);
            }

            // Every live page's WebView is cleared, blanked with about:blank, paused and
            // destroyed, the same steps destroyItem takes.
            WebView webView;
            View page;
            for (int i = 0; i < mViewPager.getChildCount(); i++) {

                page = mViewPager.getChildAt(i);
                
                if (page != null) {
                    webView = page.findViewById(R.id.wv_dialog_announcements_content);
                    if (webView != null) {
                        webView.clearHistory();
                        webView.clearCache(true);
                        webView.loadUrl("about:blank");

                        webView.onPause();

                        webView.removeAllViews();
                        webView.destroyDrawingCache();
                        webView.destroy();
                    }
                }
            }
        } catch (Exception ex) {
            // A failure in cancelling or teardown is logged so super.onStop still runs.
            Common.logException(ex);
        }
        
        super.onStop();
    }

    /**
     * Collects the announcements to hide: not kept, read, and open to opt-out. ResidentAdvocacy
     * ones are recorded on the device per profile instead, and the rest go to the server through
     * PropertyAnnouncementsHideTask. The task starts even when the list is empty.
     */
    private void hideAnnouncements() {
        ArrayList<PropertyAnnouncement> hideAnnouncements = new ArrayList<>();

        for (PropertyAnnouncement announcement : mAnnouncements) {
            if (!mKeepAnnouncements.contains(announcement) && announcement.getBeenRead() && !announcement.isOptOutDisabled()) {
                if (announcement.getEventType() == PropertyAnnouncement.AnnouncementEventType.ResidentAdvocacy) {
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                    String hiddenProfiles = sharedPreferences.getString(getString(R.string.pref_key_hide_res_advocacy_for_profiles), "");
                    // The stored value is a caret-separated list of profile ids. split takes a
                    // regex, so the caret is escaped.
                    ArrayList<String> hiddenProfilesList = new ArrayList<>(Arrays.asList(hiddenProfiles.split("\\^")));

                    if (!hiddenProfilesList.contains(Common.getResidentProfile(getActivity()).getPmUserExResXRefId())) {
                        // A separator is added only between ids. Example: "11^22" plus 33 becomes
                        // "11^22^33", "11^" becomes "11^33", and an empty value becomes "33".
                        if (!hiddenProfiles.isEmpty()) {
                            if (!hiddenProfiles.endsWith("^")) {
                                hiddenProfiles += "^";
                            }
                        }

                        hiddenProfiles += Common.getResidentProfile(getActivity()).getPmUserExResXRefId();

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(getString(R.string.pref_key_hide_res_advocacy_for_profiles), hiddenProfiles);
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        editor.apply();
                    }
                } else {
                    hideAnnouncements.add(announcement);
                }
            }
        }

        // A hide request still in flight is cancelled and replaced by one carrying the current
        // list.
        if (mAnnouncementHideTask != null) {
            mAnnouncementHideTask.cancel(true);
        }
        
        mAnnouncementHideTask = new PropertyAnnouncementsHideTask();
        mAnnouncementHideTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hideAnnouncements);
    }
    
    /**
     * Refreshes the controls for the current page after the list changes, marks that page read and
     * rebuilds the pages. Compared with onPageSelected, the button goes GONE rather than INVISIBLE
     * and the autopay check skips shouldHideAutopay. Work order rating is not gated on the
     * profile, the default label is upper-cased, and rating and review pages are recorded through
     * updateLastSeenDate.
     */
    private void updateUI() {
        // With one page or none, the page dots are hidden.
        if (mAnnouncements.size() <= 1) {
            mTabLayout.setVisibility(View.GONE);
        }

        // The size check keeps an out-of-range index from being read; if it fails, the checkbox
        // stays visible.
        mDisableCheckbox.setVisibility((mViewPager.getCurrentItem() < mAnnouncements.size()
                && mAnnouncements.get(mViewPager.getCurrentItem()).isOptOutDisabled()) ? View.INVISIBLE : View.VISIBLE);

        // Same no-action test as in onPageSelected, and false outright when the current index lies
        // past the end of the list.
        boolean hideLearnMore = (mViewPager.getCurrentItem() < mAnnouncements.size() && mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.PendingAddendum &&
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.PendingRenewalOffer &&
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.RegenerateRenewalLease &&
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.AutopaySetupAfterRenewal &&
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.RSVP &&
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.Inspection &&
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.WoRating &&
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.PropertyReview &&
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.RefundPaymentSetup &&
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.UtilityBillDeliveryOptionChanged &&
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.PaymentAccountSubmission &&
                mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.ResidentAdvocacy);

        boolean hasLeaseRenewal = true;

        PropertyAnnouncement currentItem = null;
        if (mViewPager.getCurrentItem() >= 0 && mViewPager.getCurrentItem() < mAnnouncements.size()) {
            currentItem = mAnnouncements.get(mViewPager.getCurrentItem());
        }

        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        String learnMoreLabel = getString(R.string.property_announcements_learn_more).toUpperCase();
        
        if (currentItem != null) {
            switch (currentItem.getEventType()) {
                case RegenerateRenewalLease:
                case NYLeaseRenewal:
                case PendingRenewalOffer:
                    hasLeaseRenewal = residentProfile.shouldShowLeaseRenewal();
                    break;
                case PendingAddendum:
                    hasLeaseRenewal = residentProfile.shouldShowDocumentSigning();
                    break;
                case AutopaySetupAfterRenewal:
                    hasLeaseRenewal = !residentProfile.shouldDisableAutopay();
                    break;
                case RSVP:
                    learnMoreLabel = getString(R.string.property_rsvp);
                    break;
                case Inspection:
                    hasLeaseRenewal = residentProfile.showInspectionForm();
                    learnMoreLabel = getString(R.string.menu_inspection_form);
                    learnMoreLabel = learnMoreLabel.toUpperCase();
                    break;
                case WoRating:
                    learnMoreLabel = getString(R.string.wo_rating_rate_us);
                    learnMoreLabel = learnMoreLabel.toUpperCase();
                    // Showing the rating page stamps its last-shown date as soon as it is the
                    // current page.
                    updateLastSeenDate(currentItem.getEventType());
                    break;
                case PropertyReview:
                    hasLeaseRenewal = residentProfile.showPropertyReview() && !residentProfile.hasSubmittedPropertyReview();
                    learnMoreLabel = getString(R.string.property_review_title);
                    learnMoreLabel = learnMoreLabel.toUpperCase();
                    // Sets the seen flag that stops PropertyAnnouncementsGetTask from building the
                    // review announcement on later runs.
                    updateLastSeenDate(currentItem.getEventType());
                    break;
                case ResidentAdvocacy:
                    hasLeaseRenewal = residentProfile.showResAdvocacy() && residentProfile.showResAdvocacyAnnouncement();
                    break;
                default:
                    break;
            }
        }

        mLearnMoreButton.setVisibility(hideLearnMore && hasLeaseRenewal ? View.GONE : View.VISIBLE);
        mLearnMoreButton.setText(learnMoreLabel);
        mBottomSection.setVisibility(!(hideLearnMore && hasLeaseRenewal) || !mAnnouncements.get(mViewPager.getCurrentItem()).isOptOutDisabled() ? View.VISIBLE : View.INVISIBLE);

        // The page shown first never triggers onPageSelected, so it is marked read here.
        if (mViewPager.getCurrentItem() >= 0 && mAnnouncements.size() > 0 && mViewPager.getCurrentItem() < mAnnouncements.size()) {
            PropertyAnnouncement item = mAnnouncements.get(mViewPager.getCurrentItem());
            item.setBeenRead(true);
        }
        
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Records that a rating or review announcement was shown. It returns early without an attached
     * activity, and logs failures rather than throwing.
     */
    private void updateLastSeenDate(PropertyAnnouncement.AnnouncementEventType eventType) {
        if (getActivity() == null) {
            return;
        }
        
        try {
            String pmUserExResXRefId;

            if (eventType == PropertyAnnouncement.AnnouncementEventType.WoRating) {
                // The preference row, keyed by the profile id saved in shared preferences, is read
                // and then written in two separate open-close spans of the table.
                UserPreferenceTable userPreferenceTable = new UserPreferenceTable(getActivity());
                userPreferenceTable.open();

                SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                pmUserExResXRefId = sp.getString(getString(R.string.pref_key_pmuserexresxrefid), "");

                UserPreference userPreference = userPreferenceTable.getUserPreference(pmUserExResXRefId);

                userPreferenceTable.close();

                // With no stored row, a fresh UserPreference is used, so the date is still written
                // the first time.
                if (userPreference == null) {
                    userPreference = new UserPreference();
                }

                userPreference.setWoRatingLastShownDate(Calendar.getInstance());

                userPreferenceTable.open();
                userPreferenceTable.updateUserPreference(pmUserExResXRefId, userPreference);
                userPreferenceTable.close();
            } else if (eventType == PropertyAnnouncement.AnnouncementEventType.PropertyReview) {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putBoolean(getString(R.string.pref_key_has_seen_prop_review_announcement), true);
                // commit writes synchronously on the calling thread, so the flag is on disk before
                // this returns.
                editor.commit();
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }
    
    /**
     * Supplies one page per announcement: a title plus a WebView that renders the description as
     * HTML.
     */
    protected class ViewAdapter extends PagerAdapter {
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own root view, which instantiateItem returns.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Empty titles leave the dot tabs without text.
            return "";
        }

        @Override
        public int getCount() {
            return mAnnouncements.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager destroy and rebuild every page on each
            // notifyDataSetChanged. Pages therefore follow reordering and prepends, but every
            // WebView reloads.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // position comes from the pager and stays below getCount, so the index is in range
            // while the list is unchanged.
            PropertyAnnouncement item = mAnnouncements.get(position);

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.dialog_announcements_content, container, false);
            TextView title = layout.findViewById(R.id.lbl_dialog_announcements_content_title);
            title.setText(item.getTitle());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // setAccessibilityHeading exists from API 28, so older versions skip marking the
                // title as a heading.
                layout.findViewById(R.id.lbl_dialog_announcements_content_title).setAccessibilityHeading(true);
            }

            WebView webView = layout.findViewById(R.id.wv_dialog_announcements_content);
            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(true);
            // Base64 encoding keeps characters such as # and % in the HTML from being read as URL
            // syntax by loadData. getBytes uses the platform default charset.
            webView.loadData(Base64.encodeToString(item.getDescription().getBytes(), Base64.DEFAULT), "text/html", "base64");

            WebSettings webSettings = webView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            
            // The iframe warning script runs once the page has loaded, only when at least one
            // third-party domain was configured.
            
            final List<String> domains = Common.getResidentProfile(getActivity()).getThirdPartyLinkDomains();
            
            // Each page holds the domain list read when the page was built.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (mThirdPartyLinkJs != null && !mThirdPartyLinkJs.isEmpty()) {
                        view.evaluateJavascript(mThirdPartyLinkJs, null);
                    }
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // A link whose host lies on a configured third-party domain, per
                    // Common.isHostOnDomain, loads inside this WebView (false). Every other link
                    // goes to an ACTION_VIEW intent and is consumed (true). Example: with no
                    // domains configured, every tapped link opens outside the app.
                    boolean returnValue = false;
                    String url = request.getUrl().toString();

                    for (String domain: domains) {
                        if (Common.isHostOnDomain(request.getUrl().getHost(), domain)) {
                            returnValue = true;
                            break;
                        }
                    }
                        
                    if (!url.isEmpty() && returnValue) {
                        returnValue = false;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(request.getUrl());

                        try {
                            // When no app can handle the link, the failure is logged and the link
                            // is still consumed.
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Common.logException(e);
                        }

                        returnValue = true;
                    }

                    return returnValue;
                }
            });

            container.addView(layout);
            // Each time a page is added, the pager's height is set to wrap its content.
            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            container.setLayoutParams(params);
            container.refreshDrawableState();

            return layout;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Loading about:blank stops running content before the WebView is destroyed. Any
            // failure is printed, and the page is still removed from the container.
            View v = ((View) object);

            try {
                WebView webView = v.findViewById(R.id.wv_dialog_announcements_content);
                
                if (webView != null) {
                    webView.clearHistory();
                    webView.clearCache(true);
                    webView.loadUrl("about:blank");

                    webView.onPause();

                    webView.removeAllViews();
                    webView.destroyDrawingCache();
                    webView.destroy();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            container.removeView((View) object);
        }
    }

    /**
     * Fetches popup announcements from the server, rebuilds the list and takes part in the
     * three-task hand-off of the progress dialog.
     */
    private class PropertyAnnouncementsGetTask extends AsyncTask<Void, Void, Void> {
        private final PropertyAnnouncementsGetWs mWebService = new PropertyAnnouncementsGetWs();

        @Override
        protected void onPreExecute() {
            // This task and WorkOrderTask show the shared progress dialog; InspectionInfoTask
            // shows none.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The service is flagged for popups before the call.
                mWebService.setIsForPopUps(true);
                mWebService.getPropertyAnnouncements(getActivity(), false);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex2) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Results are dropped when the view or activity is gone, and the flag is then left
                // unset.
                if (getView() == null || getActivity() == null)
                    return;

                mHasCompletedPropertyAnnouncementsGetTask = true;
                
                // Three tasks run in parallel and each sets its own completion flag. Whichever
                // finishes last sees the other two flags set, hides the progress dialog and adds
                // the locally built announcements. A cancelled task runs onCancelled instead of
                // onPostExecute, which sets its flag and, for this task, hides the dialog when last.
                if (mHasCompletedInspectionInfoTask && mHasCompletedWorkOrderTask) {
                    Common.hideProgressDialog(getActivity());
                }

                // Clearing both lists makes this result replace whatever was shown, keep choices
                // included.
                mAnnouncements.clear();
                mKeepAnnouncements.clear();

                // A timeout logs the user out. Any other error message leaves both lists empty.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().isEmpty()) {
                    mAnnouncements.addAll(mWebService.getAnnouncements());

                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                    boolean showPropReviewAnnouncement = sharedPreferences.getBoolean(getString(R.string.pref_key_has_seen_prop_review_announcement), false);
                    ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

                    // The review announcement is built only outside white-label sessions, when the
                    // profile allows a review not yet submitted and the seen flag is false. It is
                    // appended, so it ends up last.
                    if (Common.getWhiteLabelCompany() <= 0 && Common.getWhiteLabelProperty() <= 0 &&
                            residentProfile.showPropertyReview() &&
                            !residentProfile.hasSubmittedPropertyReview() &&
                            !showPropReviewAnnouncement) {
                        PropertyAnnouncement announcement = new PropertyAnnouncement();

                        announcement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                        announcement.setEventType(PropertyAnnouncement.AnnouncementEventType.PropertyReview);
                        announcement.setTitle(getString(R.string.property_review_title));
                        announcement.setDescription(getString(R.string.property_review_message));
                        announcement.setIsOptOutDisabled(true);
                        announcement.setAnnouncementId((long) 1);
                        announcement.setMessageId((long) 1);

                        mAnnouncements.add(announcement);
                    }

                    // Each add uses index 0, so the final order reverses the build order. Example:
                    // with all three built, server items S1 and S2 and review R, the list becomes
                    // advocacy, rating, inspection, S1, S2, R. Ids used here are 2, 3 and 4.
                    if (mHasCompletedInspectionInfoTask && mHasCompletedWorkOrderTask) {
                        if (mShowInspectionAnnouncement) {
                            PropertyAnnouncement announcement = new PropertyAnnouncement();

                            announcement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                            announcement.setEventType(PropertyAnnouncement.AnnouncementEventType.Inspection);
                            announcement.setTitle(getString(R.string.menu_inspection_form));
                            announcement.setDescription(getString(R.string.inspection_announcement_message));
                            announcement.setIsOptOutDisabled(true);
                            announcement.setAnnouncementId((long) 2);
                            announcement.setMessageId((long) 2);

                            mAnnouncements.add(0, announcement);
                        }

                        if (mShowWorkOrderAnnouncement) {
                            ResidentProfile profile = Common.getResidentProfile(getActivity());
                            String description = getString(R.string.wo_rating_message);

                            // A non-empty narrative from the profile replaces the default rating
                            // message.
                            if (profile.getWorkOrderRatingNarrative() != null && !profile.getWorkOrderRatingNarrative().isEmpty()) {
                                description = profile.getWorkOrderRatingNarrative();
                            }

                            PropertyAnnouncement announcement = new PropertyAnnouncement();

                            announcement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                            announcement.setEventType(PropertyAnnouncement.AnnouncementEventType.WoRating);
                            announcement.setTitle(getString(R.string.wo_rating_title));
                            announcement.setDescription(description);
                            announcement.setIsOptOutDisabled(true);
                            announcement.setAnnouncementId((long) 3);
                            announcement.setMessageId((long) 3);

                            mAnnouncements.add(0, announcement);
                        }

                        if (residentProfile.showResAdvocacyAnnouncement()) {
                            PropertyAnnouncement announcement = new PropertyAnnouncement();

                            announcement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                            announcement.setEventType(PropertyAnnouncement.AnnouncementEventType.ResidentAdvocacy);
                            announcement.setTitle(getString(R.string.res_advocacy_announcement_title));
                            // A null profile message falls back to the string resource; an empty
                            // one is used as is.
                            announcement.setDescription(residentProfile.getResAdvocacyAnnouncementMessage() != null ? residentProfile.getResAdvocacyAnnouncementMessage() : getString(R.string.res_advocacy_announcement_message));
                            announcement.setIsOptOutDisabled(true);
                            announcement.setAnnouncementId((long) 4);
                            announcement.setMessageId((long) 4);

                            mAnnouncements.add(0, announcement);
                        }
                    }

                    mPagerAdapter.notifyDataSetChanged();
                    
                    updateUI();
                }
            } catch (Exception ex) {
                Common.logException(ex);

                // On an exception the flag is still set, so the other tasks treat this one as
                // done.
                mHasCompletedPropertyAnnouncementsGetTask = true;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            mHasCompletedPropertyAnnouncementsGetTask = true;

            // getActivity is checked because cancellation can arrive after the fragment has
            // detached.
            if (mHasCompletedInspectionInfoTask && mHasCompletedWorkOrderTask && getActivity() != null) {
                Common.hideProgressDialog(getActivity());
            }
        }
    }
    
    /**
     * Asks the server whether to offer the inspection form announcement, and prepends the local
     * announcements when it finishes last.
     */
    private class InspectionInfoTask extends AsyncTask<Void, Void, Void> {
        private final InspectionInfoGetWs mWebService = new InspectionInfoGetWs();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getInspectionFormInfo(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // When the view is gone, the task returns without setting its flag.
                if (getView() == null) return;

                mHasCompletedInspectionInfoTask = true;

                if (mHasCompletedPropertyAnnouncementsGetTask && mHasCompletedWorkOrderTask) {
                    Common.hideProgressDialog(getActivity());
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().isEmpty()) {
                    //Show if webservice returns true + has company / property setup + is not submitted
                    mShowInspectionAnnouncement = mWebService.showAnnouncement() && (mWebService.hasCompanySetup() || mWebService.hasPropertySetup()) && !mWebService.hasSubmittedCompany() && !mWebService.hasSubmittedProperty();
                    
                    // When this task is last, it prepends the local announcements itself, with ids
                    // 1 for inspection, 2 for rating and 4 for advocacy.
                    if (mHasCompletedPropertyAnnouncementsGetTask && mHasCompletedWorkOrderTask) {
                        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

                        if (mShowInspectionAnnouncement) {
                            PropertyAnnouncement announcement = new PropertyAnnouncement();

                            announcement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                            announcement.setEventType(PropertyAnnouncement.AnnouncementEventType.Inspection);
                            announcement.setTitle(getString(R.string.menu_inspection_form));
                            announcement.setDescription(getString(R.string.inspection_announcement_message));
                            announcement.setIsOptOutDisabled(true);
                            announcement.setAnnouncementId((long) 1);
                            announcement.setMessageId((long) 1);

                            mAnnouncements.add(0, announcement);
                        }

                        if (mShowWorkOrderAnnouncement) {
                            String description = getString(R.string.wo_rating_message);
                            if (residentProfile.getWorkOrderRatingNarrative() != null && !residentProfile.getWorkOrderRatingNarrative().isEmpty()) {
                                description = residentProfile.getWorkOrderRatingNarrative();
                            }

                            PropertyAnnouncement announcement = new PropertyAnnouncement();

                            announcement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                            announcement.setEventType(PropertyAnnouncement.AnnouncementEventType.WoRating);
                            announcement.setTitle(getString(R.string.wo_rating_title));
                            announcement.setDescription(description);
                            announcement.setIsOptOutDisabled(true);
                            announcement.setAnnouncementId((long) 2);
                            announcement.setMessageId((long) 2);

                            mAnnouncements.add(0, announcement);
                        }

                        if (residentProfile.showResAdvocacyAnnouncement()) {
                            PropertyAnnouncement announcement = new PropertyAnnouncement();

                            announcement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                            announcement.setEventType(PropertyAnnouncement.AnnouncementEventType.ResidentAdvocacy);
                            announcement.setTitle(getString(R.string.res_advocacy_announcement_title));
                            announcement.setDescription(residentProfile.getResAdvocacyAnnouncementMessage() != null ? residentProfile.getResAdvocacyAnnouncementMessage() : getString(R.string.res_advocacy_announcement_message));
                            announcement.setIsOptOutDisabled(true);
                            announcement.setAnnouncementId((long) 4);
                            announcement.setMessageId((long) 4);

                            mAnnouncements.add(0, announcement);
                        }
                    }

                    // The adapter and controls refresh on every successful result, even while
                    // other tasks are still running.
                    mPagerAdapter.notifyDataSetChanged();
                    
                    updateUI();
                }
            } catch (Exception ex) {
                // On an exception the flag is still set, so the other tasks treat this one as
                // done.
                mHasCompletedInspectionInfoTask = true;
                
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            mHasCompletedInspectionInfoTask = true;

            if (mHasCompletedPropertyAnnouncementsGetTask && mHasCompletedWorkOrderTask && getActivity() != null) {
                Common.hideProgressDialog(getActivity());
            }
        }
    }

    /**
     * Loads the resident's unrated maintenance requests to decide whether to offer the rating
     * announcement.
     */
    private class WorkOrderTask extends AsyncTask<Void, Void, Void> {
        private final RequestHistoryWs mWebService = new RequestHistoryWs();
        private final RequestRatingGetWs mNewWebService = new RequestRatingGetWs();

        @Override
        protected void onPreExecute() {
            // Shows the same shared dialog that the announcements task shows; it is hidden once,
            // by whichever task finishes last.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mNewWebService.getMaintenanceForRating(getActivity());
            } catch (RentCafeResidentException ex) {
                mNewWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mNewWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedWorkOrderTask = true;

                if (mHasCompletedInspectionInfoTask && mHasCompletedPropertyAnnouncementsGetTask) {
                    Common.hideProgressDialog(getActivity());
                }

                // A timeout logs the user out. Another error leaves the rating flag unchanged and
                // skips the prepend and refresh.
                if (mNewWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mNewWebService.getErrorMessage().isEmpty()) {
                    ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

                    // When work order rating is off, mShowWorkOrderAnnouncement stays false and
                    // only the last-to-finish step below runs.
                    if (residentProfile.isUsingWorkOrderRating()) {
                        //Show if unrated requests exist
                        mUnratedRequests.clear();
                        mUnratedRequests.addAll(mNewWebService.getRequests());
                        // The rating announcement is offered only when at least one request is
                        // unrated.
                        mShowWorkOrderAnnouncement = !mUnratedRequests.isEmpty();
                    }

                        // Same prepend step as in InspectionInfoTask, with the same ids.
                        if (mHasCompletedPropertyAnnouncementsGetTask && mHasCompletedInspectionInfoTask) {
                            if (mShowInspectionAnnouncement) {
                                PropertyAnnouncement announcement = new PropertyAnnouncement();

                                announcement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                                announcement.setEventType(PropertyAnnouncement.AnnouncementEventType.Inspection);
                                announcement.setTitle(getString(R.string.menu_inspection_form));
                                announcement.setDescription(getString(R.string.inspection_announcement_message));
                                announcement.setIsOptOutDisabled(true);
                                announcement.setAnnouncementId((long) 1);
                                announcement.setMessageId((long) 1);

                                mAnnouncements.add(0, announcement);
                            }

                            if (mShowWorkOrderAnnouncement) {
                                String description = getString(R.string.wo_rating_message);
                                if (residentProfile.getWorkOrderRatingNarrative() != null && !residentProfile.getWorkOrderRatingNarrative().isEmpty()) {
                                    description = residentProfile.getWorkOrderRatingNarrative();
                                }

                                PropertyAnnouncement announcement = new PropertyAnnouncement();

                                announcement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                                announcement.setEventType(PropertyAnnouncement.AnnouncementEventType.WoRating);
                                announcement.setTitle(getString(R.string.wo_rating_title));
                                announcement.setDescription(description);
                                announcement.setIsOptOutDisabled(true);
                                announcement.setAnnouncementId((long) 2);
                                announcement.setMessageId((long) 2);

                                mAnnouncements.add(0, announcement);
                            }

                            if (residentProfile.showResAdvocacyAnnouncement()) {
                                PropertyAnnouncement announcement = new PropertyAnnouncement();

                                announcement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
                                announcement.setEventType(PropertyAnnouncement.AnnouncementEventType.ResidentAdvocacy);
                                announcement.setTitle(getString(R.string.res_advocacy_announcement_title));
                                announcement.setDescription(residentProfile.getResAdvocacyAnnouncementMessage() != null ? residentProfile.getResAdvocacyAnnouncementMessage() : getString(R.string.res_advocacy_announcement_message));
                                announcement.setIsOptOutDisabled(true);
                                announcement.setAnnouncementId((long) 4);
                                announcement.setMessageId((long) 4);

                                mAnnouncements.add(0, announcement);
                            }
                        }

                        mPagerAdapter.notifyDataSetChanged();
                        
                        updateUI();
                }
            } catch (Exception ex) {
                // On an exception the flag is still set, so the other tasks treat this one as
                // done.
                mHasCompletedWorkOrderTask = true;

                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            mHasCompletedWorkOrderTask = true;

            if (mHasCompletedPropertyAnnouncementsGetTask && mHasCompletedInspectionInfoTask && getActivity() != null) {
                Common.hideProgressDialog(getActivity());
            }
        }
    }
    
    /**
     * Sends the announcements to hide to the server. It has no onPostExecute, so nothing in the UI
     * reflects the outcome, and any failure cancels the task.
     */
    private class PropertyAnnouncementsHideTask extends AsyncTask<ArrayList, Void, Void> {
        private final PropertyAnnouncementHideWs mWebService = new PropertyAnnouncementHideWs();

        @Override
        protected Void doInBackground(ArrayList... params) {
            try {
                if (params != null) {
                    // Only params[0] is read. Through the raw ArrayList type, its element type is
                    // not checked at compile time.
                    ArrayList<PropertyAnnouncement> announcements = params[0];

                    if (announcements != null) {
                        mWebService.setAnnouncements(announcements);
                        mWebService.hidePropertyAnnouncement(getActivity());
                    }
                }
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }
    }
}
