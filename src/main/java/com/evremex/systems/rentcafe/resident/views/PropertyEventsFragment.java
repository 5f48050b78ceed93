/*
 * Loads a resident's property events and shows them in three tabs (all, this week, this month),
 * each tab a RecyclerView whose rows render an event's HTML description in a WebView. onStart
 * calls refreshEvents, which cancels any running PropertyEventsGetTask and starts a new one. That
 * task's onPostExecute sorts the events by date, sets their dates to midnight, splits them into
 * week and month lists, passes the dates to the ScrollingDateView and rebuilds the pager. Picking
 * a day in the date view scrolls to that day's first event. A jQuery script built in
 * onActivityCreated runs in each row's WebView after loading and puts a warning before iframes
 * from third-party domains.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.PropertyEvent;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.controls.ScrollingDateView;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.webservices.PropertyEventsGetWs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

/**
 * Fragment displays property events
 */

public class PropertyEventsFragment extends Fragment {
    private SwipeRefreshLayout mRefreshLayout;
    private ScrollingDateView mDateView;
    private ViewPager mViewPager;
    private TextView mEmptyMessage;

    /**
     * Every fetched event, sorted by date; after the first non-empty load the "all" page holds
     * this same list.
     */
    private ArrayList<PropertyEvent> mEvents;
    /**
     * Events whose date falls in today's week of the year and year; becomes page 1's list.
     */
    private ArrayList<PropertyEvent> mWeekEvents;
    /**
     * Events in today's month and year; becomes page 2's list.
     */
    private ArrayList<PropertyEvent> mMonthEvents;
    /**
     * Midnight-truncated event dates in sorted order, passed to the date view so it can mark days
     * that have events.
     */
    private ArrayList<Calendar> mEventDates;
    /**
     * Stays null when the profile has no non-blank third-party domain, and then onPageFinished
     * runs no script.
     */
    private String mThirdPartyLinkJs;

    /**
     * After onCreateView this holds exactly three pages in the order all, week, month;
     * onPostExecute relies on indexes 0, 1 and 2.
     */
    private ArrayList<PropertyEventPage> mPropertyEventPages;

    /**
     * Only the latest task is kept; refreshEvents and onStop cancel it through this reference.
     */
    private PropertyEventsGetTask mEventsGetTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lists are created once per fragment instance, so they outlive view re-creation;
        // onCreateView only rebuilds the pages around them.
        mEvents = new ArrayList<>();
        mEventDates = new ArrayList<>();
        mPropertyEventPages = new ArrayList<>();
        mWeekEvents = new ArrayList<>();
        mMonthEvents = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.fragment_property_events, container, false);

        mDateView = (ScrollingDateView)layout.findViewById(R.id.container_fragment_events_header);
        // The lambda ignores its argument and asks the date view for its selected date.
        mDateView.setOnDateSelectedListener(value -> navigateToEventForDate(mDateView.getSelectedDate()));
        mViewPager = (ViewPager)layout.findViewById(R.id.pager_fragment_events_content);
        mEmptyMessage = (TextView)layout.findViewById(R.id.lbl_fragment_events_message);

        mRefreshLayout = (SwipeRefreshLayout)layout.findViewById(R.id.refresh_fragment_events_container);
        // The swipe gesture starts disabled, so loads come from onStart; the refresh listener
        // still points at refreshEvents for when the layout is enabled.
        mRefreshLayout.setEnabled(false);
        mRefreshLayout.setOnRefreshListener(this::refreshEvents);

        // onCreateView can run again for the same fragment instance, for example on return from
        // the back stack; clearing first keeps the count at three pages.
        mPropertyEventPages.clear();
        // Each page starts with its own empty placeholder list; onPostExecute swaps in the
        // fragment's lists on the first non-empty load.
        mPropertyEventPages.add(new PropertyEventPage(getString(R.string.property_events_all), new ArrayList<>()));
        mPropertyEventPages.add(new PropertyEventPage(getString(R.string.property_events_week), new ArrayList<>()));
        mPropertyEventPages.add(new PropertyEventPage(getString(R.string.property_events_month), new ArrayList<>()));

        ViewAdapter pagerAdapter = new ViewAdapter(mPropertyEventPages);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Shows the empty message only for the page just selected, e.g. with five events
                // of which none are in this week, the week tab shows the message and the all tab
                // hides it.
                if (mPropertyEventPages.get(position) != null) {
                    mEmptyMessage.setVisibility(mPropertyEventPages.get(position).mEvents.size() == 0 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = (TabLayout)layout.findViewById(R.id.tab_fragment_events_links);
        // setupWithViewPager creates one tab per adapter page and takes its text from
        // getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.setSelectedTabIndicatorColor(ColorManager.getInstance().getColor(getContext(), R.color.tertiary));

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (Common.IS_QA) {
                // The tab index fills the format, so the three tabs get descriptions for 0, 1 and
                // 2.
                tabLayout.getTabAt(i).setContentDescription(String.format(getString(R.string.acc_id_pager_label), i));
            }
        }

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());

        ResidentProfile profile = Common.getResidentProfile(getActivity());
        // Builds a quoted, comma-separated JavaScript list from the domains, skipping null and
        // blank entries, e.g. " a.com ", "" and "b.com" become 'a.com','b.com'.
        StringBuilder domains = new StringBuilder();

        for (String domain : profile.getThirdPartyLinkDomains()) {
            if (domain == null || domain.trim().isEmpty()) {
                continue;
            }

            if (domains.length() > 0) {
                domains.append(",");
            }

            domains.append(String.format("'%s'", domain.trim()));
        }

        // The script marks each iframe whose src contains any listed domain as a substring, which
        // is looser than the host match used for links. It reuses a preceding div with id
        // dvthirdpartyiframewarning when one exists, so repeated runs update the warning instead
        // of adding another. It calls jQuery's $, so it only acts in pages where $ is defined.
        if (domains.length() > 0) {
            String js = " const domains = [" + domains + "];";
            js += " $('iframe').each(function () {" +
                    "      var src = $(this).attr('src');" +
                    "      if (src != undefined) {" +
                    "          var foundRecord = false;" +
                    "          for (let i = 0; i < domains.length; i++) {" +
                    "              if (src.includes(domains[i])) {" +
                    "                  foundRecord = true;" +
                    "                  break;" +
                    "              }" +
                    "          }" +
                    "          if (foundRecord == true) {" +
                    "              if ($(this).prev().attr('id') == 'dvthirdpartyiframewarning') {" +
                    "                  $(this).prev().html(\"" + profile.getThirdPartyLinkIFrameMessage() + "\");" +
                    "              } else {" +
                    "                  $(this).before(\"" + "<div id='dvthirdpartyiframewarning'>" + profile.getThirdPartyLinkIFrameMessage() + "</div>" + "\");" +
                    "             }" +
                    "         }" +
                    "      }" +
                    "  });";

            mThirdPartyLinkJs = js;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the list reloads each time the fragment becomes visible again,
        // for example after returning from the calendar app.
        refreshEvents();
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.checkUserInactivity(getActivity());
        // A non-empty title passed in the arguments under this key takes priority; a missing, null
        // or empty one falls back to the default property events title.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        }
        else {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_property_events));
        }
    }

    @Override
    public void onStop() {
        // Cancelling here means the task's onCancelled runs instead of onPostExecute, so its
        // results never reach views that may be torn down.
        try {
            if (mEventsGetTask != null)
                mEventsGetTask.cancel(true);
        }
        catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        try {
            // Walks only the page views currently attached to the pager and tears down the row
            // WebView found in each.
            int pages = mViewPager.getChildCount();

            for (int i = 0; i < pages; i ++) {
                View view = mViewPager.getChildAt(i);

                if (view != null) {
                    WebView webView = (WebView) view.findViewById(R.id.wv_list_item_event);

                    // Each WebView is blanked and paused before destroy, and any exception is
                    // logged so super.onDestroyView always runs.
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
        }
        catch (Exception e) {
            Common.logException(e);
        }

        super.onDestroyView();
    }

    private void refreshEvents() {
        if (mEventsGetTask != null)
            mEventsGetTask.cancel(true);

        // Each refresh needs a new task because an AsyncTask can execute only once.
        mEventsGetTask = new PropertyEventsGetTask();
        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks rather than
        // wait in the default serial queue.
        mEventsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void navigateToEventForDate(Calendar date) {
        // Returns quietly before the pages exist or without a date; when no page has an event that
        // day, nothing moves.
        if (mPropertyEventPages.size() == 0 || date == null) {
            return;
        }

        // Because the all page holds every event, any date not found on the current tab is matched
        // on page 0 by the loop below, e.g. picking a day outside this week while on the week tab
        // jumps to the all tab.
        PropertyEventPage currentPage = mPropertyEventPages.get(mViewPager.getCurrentItem());

        // Check if the event exists on the currently displayed page
        if (currentPage != null) {
            if (navigateToEvent(currentPage, date)) {
                return;
            }
        }

        // Check all the other pages for the event
        Iterator<PropertyEventPage> iPage = mPropertyEventPages.iterator();
        while (iPage.hasNext()) {
            if (navigateToEvent(iPage.next(), date)) {
                return;
            }
        }
    }

    /**
     * Scans the list in order and returns the index of the first event on the same day, month and
     * year, ignoring the time, or -1. With sorted events dated the 3rd, 5th and 5th, the 5th gives
     * 1. A null event date throws, and navigateToEvent catches that and reports no match.
     */
    private int checkPageForDate(ArrayList<PropertyEvent> events, Calendar date) {
        int eventIndex = 0;
        Iterator<PropertyEvent> iEvent = events.iterator();

        while (iEvent.hasNext()) {
            PropertyEvent event = iEvent.next();
            Calendar eventDate = event.getEventDate();
            if (eventDate.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH) &&
                    eventDate.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                    eventDate.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
                return eventIndex;
            }

            eventIndex ++;
        }

        return -1;
    }

    private boolean navigateToEvent(PropertyEventPage eventPage, Calendar eventDate) {
        try {
            // The page's index is found by identity in the page list, which is the position the
            // pager and the adapter's view cache use.
            int eventIndex = checkPageForDate(eventPage.mEvents, eventDate);
            int pageIndex = mPropertyEventPages.indexOf(eventPage);

            if (eventIndex != -1) {
                mViewPager.setCurrentItem(pageIndex);

                ViewAdapter adapter = (ViewAdapter) mViewPager.getAdapter();
                // The RecyclerView comes from the adapter's position cache; scrolling with offset
                // 0 puts the event's row at the top. Any failure here is printed and reported as
                // false, so the caller tries the next page.
                RecyclerView view = (RecyclerView) adapter.getViewForPosition(pageIndex);
                ((LinearLayoutManager) view.getLayoutManager()).scrollToPositionWithOffset(eventIndex, 0);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Pairs a tab title with the list shown on that tab; the list reference is replaced in
     * onPostExecute, so the field is not final.
     */
    private static class PropertyEventPage {
        private final String mTitle;
        private ArrayList<PropertyEvent> mEvents;

        PropertyEventPage(String eventTitle, ArrayList<PropertyEvent> propertyEvents) {
            mTitle = eventTitle;
            mEvents = propertyEvents;
        }
    }

    /**
     * Creates one vertical RecyclerView per page and keeps it by position so navigateToEvent can
     * scroll it. Each page's object is the view itself, which is why isViewFromObject compares
     * identity.
     */
    private class ViewAdapter extends PagerAdapter {
        private final ArrayList<PropertyEventPage> mPages;
        private final SparseArray<View> mViews;

        public ViewAdapter(ArrayList<PropertyEventPage> eventPages) {
            mPages = eventPages;
            mViews = new SparseArray<>();
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PropertyEventPage page = mPages.get(position);
            RecyclerView view = new RecyclerView(getContext());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            // The row adapter gets the page's list reference as it is at this moment; later
            // reassignments of page.mEvents reach the screen only through a new ViewAdapter.
            PageViewAdapter adapter = new PageViewAdapter(page.mEvents);

            view.setLayoutManager(layoutManager);
            view.setAdapter(adapter);

            container.addView(view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            // The entry is overwritten each time the page is instantiated again, so the cache
            // returns the newest view for a position.
            mViews.put(position, view);

            return view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPages.get(position).mTitle;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the row WebViews are torn down in onDestroyView.
            container.removeView((View)object);
        }

        View getViewForPosition(int position) {
            return mViews.get(position);
        }
    }

    /**
     * Runs the events web service call off the main thread; any failure is recorded on the web
     * service object and the task cancels itself, so exactly one of onPostExecute and onCancelled
     * handles the result.
     */
    private class PropertyEventsGetTask extends AsyncTask<Void, Void, Void> {
        private final PropertyEventsGetWs mWebService;

        PropertyEventsGetTask() {
            mWebService = new PropertyEventsGetWs();
        }

        @Override
        protected void onPreExecute() {
            // When the swipe spinner is already showing, the progress dialog is skipped so two
            // indicators never appear at once.
            if (!mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                // getActivity is read on the worker thread; if the fragment has detached it may be
                // null and the call fails into the catch blocks.
                mWebService.getPropertyEvents(getActivity());
            }
            catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // After cancel, AsyncTask calls onCancelled instead of onPostExecute, which shows
                // this message, or the general error message for the failures below.
                cancel(true);
            }
            catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // A null view means the fragment's views are gone, so nothing below may touch
                // them.
                if (getView() == null) {
                    return;
                }

                Common.hideProgressDialog(getActivity());
                mRefreshLayout.setRefreshing(false);

                // These lists are reused across refreshes, and after the first success the pages
                // point at them, so clearing them here also empties the pages, whose rows are
                // refreshed to match.
                mWeekEvents.clear();
                mMonthEvents.clear();
                mEvents.clear();
                mEventDates.clear();
                for (int i = 0; i < mViewPager.getChildCount(); i++) {
                    ((RecyclerView) mViewPager.getChildAt(i)).getAdapter().notifyDataSetChanged();
                }

                // A timeout error logs the user out; otherwise an empty error message means the
                // call succeeded.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() == 0) {
                    mEvents.addAll(mWebService.getEvents());
                    // Sorts ascending on the full timestamp before the times are set to midnight,
                    // so events on the same day stay in time order.
                    Collections.sort(mEvents, (p1, p2) -> p1.getEventDate().getTime().compareTo(p2.getEventDate().getTime()));

                    Calendar today = Calendar.getInstance();

                    if (today != null) {
                        // Midnight today in the default time zone is the base for the week and
                        // month checks.
                        today.set(Calendar.HOUR_OF_DAY, 0);
                        today.set(Calendar.MINUTE, 0);
                        today.set(Calendar.SECOND, 0);
                        today.set(Calendar.MILLISECOND, 0);
                    }

                    for (PropertyEvent event : mEvents) {
                        Calendar eventDate = event.getEventDate();

                        if (eventDate != null) {
                            // Sets the returned Calendar to midnight; mEventDates holds these same
                            // Calendar objects.
                            eventDate.set(Calendar.HOUR_OF_DAY, 0);
                            eventDate.set(Calendar.MINUTE, 0);
                            eventDate.set(Calendar.SECOND, 0);
                            eventDate.set(Calendar.MILLISECOND, 0);

                            mEventDates.add(eventDate);

                            if (today != null) {
                                // Week membership uses WEEK_OF_YEAR, whose first weekday follows
                                // the default locale, plus an equal year; an event two days
                                // earlier in the same week counts, as do past events earlier this
                                // month in the month check.
                                if (eventDate.get(Calendar.WEEK_OF_YEAR) == today.get(Calendar.WEEK_OF_YEAR) && eventDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                                    mWeekEvents.add(event);
                                }

                                if (eventDate.get(Calendar.MONTH) == today.get(Calendar.MONTH) && eventDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                                    mMonthEvents.add(event);
                                }
                            }
                        }
                    }

                    if (mEvents.size() == 0) {
                        // With no events the date view gets an empty list and the all page's list
                        // is still empty, so the empty message shows.
                        mDateView.generateDays(new ArrayList<>());
                        if (mPropertyEventPages.get(0) != null) {
                            mEmptyMessage.setVisibility(mPropertyEventPages.get(0).mEvents.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        mDateView.setEventDates(mEventDates);
                        // A new ViewAdapter is set after the lists are assigned so fresh
                        // RecyclerViews bind the new list references.
                        mPropertyEventPages.get(0).mEvents = mEvents;
                        mPropertyEventPages.get(1).mEvents = mWeekEvents;
                        mPropertyEventPages.get(2).mEvents = mMonthEvents;
                        ViewAdapter pagerAdapter = new ViewAdapter(mPropertyEventPages);
                        mViewPager.setAdapter(pagerAdapter);
                        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int position) {
                                if (mPropertyEventPages.get(position) != null) {
                                    mEmptyMessage.setVisibility(mPropertyEventPages.get(position).mEvents.size() == 0 ? View.VISIBLE : View.GONE);
                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });
                    }
                }
                else {
                    // The web service's own error message is shown to the user in a snackbar.
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            }
            catch (Exception e) {
                Common.logException(e);
                // Any exception while applying results falls back to the general error message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                if (isAdded()) {
                    // An empty stored message, as after an unexpected exception, is replaced by
                    // the general error text.
                    onAsyncTaskFailed(mWebService.getErrorMessage().isEmpty() ? getString(R.string.err_msg_general) : mWebService.getErrorMessage());
                }
            }
            catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Hides the dialog and, only while the fragment's view exists, stops the swipe spinner and
         * shows the message in a long snackbar.
         */
        private void onAsyncTaskFailed(String errorMessage) {
            try {
                Common.hideProgressDialog(getActivity());

                if (getView() != null) {
                    mRefreshLayout.setRefreshing(false);
                    Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Binds one page's event list; it keeps the list reference, so clearing that list and calling
     * notifyDataSetChanged empties the rows.
     */
    private class PageViewAdapter extends RecyclerView.Adapter<PageViewAdapter.PageViewHolder> {
        private final ArrayList<PropertyEvent> mPropertyEvents;

        PageViewAdapter(ArrayList<PropertyEvent> events) {
            mPropertyEvents = events;
        }

        class PageViewHolder extends RecyclerView.ViewHolder {
            private final TextView mDateLabel;
            private final View mCalendarButton;
            private final WebView mWebView;

            PageViewHolder(View view) {
                super(view);

                mDateLabel = (TextView) view.findViewById(R.id.lbl_list_item_event_date);
                mCalendarButton = view.findViewById(R.id.btn_list_item_event_calendar);
                mWebView = (WebView) view.findViewById(R.id.wv_list_item_event);
            }
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event, parent, false);
            return new PageViewHolder(viewItem);
        }

        @Override
        public void onBindViewHolder(PageViewHolder holder, int position) {
            final PropertyEvent event = mPropertyEvents.get(position);
            // Puts the full weekday name before the localized long date, e.g. the weekday followed
            // by the month, day and year in the user's order.
            String dateFormat = "EEEE " + Formatter.getLocalizedLongDateFormatPattern(getActivity());
            ResidentProfile profile = Common.getResidentProfile(getActivity());
            // The domain list is read on each bind and captured by this row's WebViewClient for
            // link checks.
            ArrayList<String> domains = profile.getThirdPartyLinkDomains();

            holder.mDateLabel.setText(Formatter.fromCalendarToString(event.getEventDate(), dateFormat));

            final WebView webView = holder.mWebView;
            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(true);
            // Loading the HTML as Base64 keeps characters such as '#' and '%' in the description
            // from being read as URL syntax by loadData.
            webView.loadData(Base64.encodeToString(event.getDescription().getBytes(), Base64.DEFAULT), "text/html", "base64");
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            // A new client is set on each bind, so a recycled row always checks links against the
            // current domains and runs the current warning script.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (mThirdPartyLinkJs != null && !mThirdPartyLinkJs.isEmpty()) {
                        view.evaluateJavascript(mThirdPartyLinkJs, null);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    boolean allow = false;

                    // A link stays in the WebView only when its host is one of the non-blank
                    // third-party domains or a subdomain of one, compared case-insensitively.
                    // With an empty domain list every link opens externally.
                    for (String domain : domains) {
                        if (Common.isHostOnDomain(request.getUrl().getHost(), domain)) {
                            allow = true;
                            break;
                        }
                    }

                    // Links outside the third party domains open in an external app
                    if (url.isEmpty() || !allow) {
                        // The link is handed to whatever app handles ACTION_VIEW for its URI; with
                        // no such app the error is only logged, and true is still returned, so the
                        // WebView never loads it.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(request.getUrl());
                        try {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Common.logException(e);
                        }

                        return true;
                    }

                    // Returning false lets the WebView load the allowed link itself.
                    return false;
                }
            });

            holder.mCalendarButton.setVisibility(View.VISIBLE);
            holder.mCalendarButton.setOnClickListener(view -> {
                // ACTION_EDIT with the calendar event item type opens a calendar app's new-event
                // screen prefilled from the extras; times are in epoch milliseconds and are left
                // out when the event has none, leaving the calendar app's defaults.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("title", getString(R.string.property_events));
                intent.putExtra("description", event.getDescription());

                if (event.getStartTime() != null) {
                    intent.putExtra("beginTime", event.getStartTime().getTimeInMillis());
                }

                if (event.getEndTime() != null) {
                    intent.putExtra("endTime", event.getEndTime().getTimeInMillis());
                }

                startActivity(intent);
            });

            if (Common.IS_QA) {
                // In QA builds each row gets content descriptions formatted with its list
                // position.
                holder.mDateLabel.setContentDescription(String.format(getString(R.string.acc_id_event_title), position));
                holder.mWebView.setContentDescription(String.format(getString(R.string.acc_id_event_message), position));
            }
        }

        @Override
        public int getItemCount() {
            // Follows the current size of the shared list, so a cleared list reports zero rows
            // after notifyDataSetChanged.
            return mPropertyEvents.size();
        }
    }
}
