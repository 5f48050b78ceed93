/*
 * Shows the resident's property RSVP events in a list and reloads them from a web service on
 * start, on swipe-to-refresh and after an RSVP is saved. Each load runs on an AsyncTask whose
 * background step fills a PropertyRSVPGetWs object; the main-thread callbacks read its error
 * fields or results, copy the events into the shared mRSVPs list and switch between the progress,
 * list, empty and error views. The adapter reads that same list, groups rows under date headers
 * and renders each description in a WebView. In that WebView, links stay in place only for the
 * resident profile's third-party domains, and a script built once in onActivityCreated tags
 * matching iframes with a warning message.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.RSVP;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.webservices.PropertyRSVPGetWs;

import java.util.ArrayList;

public class PropertyRSVPsFragment extends Fragment implements Common.PropertyRSVPCallback {

    /**
     * Tag name for this screen; it is not used within this file.
     */
    public static final String FRAGMENT_NAME = "fragment_property_rsvps";

    // Loaded RSVP events.
    private final ArrayList<RSVP> mRSVPs = new ArrayList<>();

    // View members
    private SwipeRefreshLayout mRefreshLayout;
    private SpinKitView mProgressBar;
    private RecyclerView mRecyclerView;
    private TextView mEmptyTextView, mErrorTextView;
    private RSVPAdapter mRSVPAdapter;
    /**
     * Current load task, kept so a new load or onStop can cancel it before it updates the views.
     */
    private RSVPGetTask mGetRSVPTask;
    /**
     * Script run after each description page loads; it stays empty, and nothing is injected, when
     * the profile has no usable third-party domains.
     */
    private String mThirdPartyLinkJs = "";

    public static PropertyRSVPsFragment newInstance() {
        return new PropertyRSVPsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_property_rsvps, container, false);

        // Inflate view members.
        mProgressBar = rootView.findViewById(R.id.progressbar_fragment_rsvps);
        mRecyclerView = rootView.findViewById(R.id.list_fragment_rsvps);
        mEmptyTextView = rootView.findViewById(R.id.lbl_fragment_rsvps_empty);
        mErrorTextView = rootView.findViewById(R.id.lbl_fragment_rsvps_error);

        mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_rsvps);
        // Swipe-to-refresh reloads through the same path as the first load, and its own spinner
        // stands in for the progress bar.
        mRefreshLayout.setOnRefreshListener(this::updateRSVPs);

        mRSVPAdapter = new RSVPAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setVerticalScrollBarEnabled(true);
        mRecyclerView.setAdapter(mRSVPAdapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hide keyboard if visible.
        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());

        // Build the 3rd party iframe warning js.
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        StringBuilder domainBuilder = new StringBuilder();
        // Builds a JavaScript array literal from the trimmed, non-blank domains, skipping null and
        // blank ones; for example " x ", "", null and "y" give 'x','y'.
        for (String domain : residentProfile.getThirdPartyLinkDomains()) {

            if (domain != null && !domain.trim().isEmpty()) {

                if (domainBuilder.length() > 0) {
                    domainBuilder.append(",");
                }

                domainBuilder.append(String.format("'%s'", domain.trim()));
            }
        }

        if (domainBuilder.length() > 0) {

            // The script needs jQuery on the loaded page, because it selects iframes with $.
            String property2 = " const domains = [" + domainBuilder + "];";

            String property3 = " $('iframe').each(function () {" +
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
                    "                  $(this).prev().html(\"" + residentProfile.getThirdPartyLinkIFrameMessage() + "\");" +
                    "              } else {" +
                    "                  $(this).before(\"<div id='dvthirdpartyiframewarning'>" + residentProfile.getThirdPartyLinkIFrameMessage() + "</div>\");" +
                    "             }" +
                    "         }" +
                    "      }" +
                    "  });";

            mThirdPartyLinkJs = property2 + property3;
        }

        // Load the RSVP events from the web service.
        updateRSVPs();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check if the user has been inactive too long and take appropriate action.
        Common.checkUserInactivity(getActivity());

        // Update title bar values.
        if (getArguments() == null || !getArguments().containsKey("bundle_key_fragment_title") || getArguments().getString("bundle_key_fragment_title") == null || getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            // The argument title is used only when present and non-empty; otherwise the default
            // RSVP title is shown in upper case.
            Common.setCustomTitle(getActivity(), getString(R.string.property_rsvp).toUpperCase());
        } else {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        }

        // Update the action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The title is blanked here because the visible title is set through
            // Common.setCustomTitle above.
            actionBar.setTitle("");

            // mutate() gives this drawable its own state, so the tint does not change other uses
            // of the same close icon.
            final Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_close_light).mutate();
            DrawableCompat.setTint(upArrow, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        // Set the notification bar color.
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStop() {

        try {
            if (mGetRSVPTask != null) {
                // cancel(true) also interrupts the background thread, and AsyncTask then calls
                // onCancelled instead of onPostExecute.
                mGetRSVPTask.cancel(true);
            }

        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    /**
     * Run a async task to update the current RSVP list from the web service host.
     */
    private void updateRSVPs() {
        // Cancels any load still running so two tasks cannot both update the shared list and
        // views.
        if (mGetRSVPTask != null) {
            mGetRSVPTask.cancel(true);
        }

        mGetRSVPTask = new RSVPGetTask();
        // Thread-pool executor lets this load run in parallel with other AsyncTasks instead of
        // waiting in the default serial queue.
        mGetRSVPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onRSVPSaved() {

        try {
            // Pops the top back-stack entry, which is the detail fragment added by the row click
            // listener, and then reloads so the saved RSVP's new state shows.
            getFragmentManager().popBackStack();
            updateRSVPs();

        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    private class RSVPGetTask extends AsyncTask<Void, Void, Void> {

        // Web service used to fetch the RSVP events.
        private final PropertyRSVPGetWs mWebService = new PropertyRSVPGetWs();

        @Override
        protected void onPreExecute() {
            try {
                // During a swipe refresh the current list stays visible under the refresh spinner;
                // only a first or programmatic load hides it behind the progress bar.
                if (!mRefreshLayout.isRefreshing()) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyTextView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread, so results and errors are only stored on mWebService here
            // and read later by the main-thread callbacks.
            try {
                // Attempt to pull the available rsvp events.
                mWebService.getRSVPEvents(getActivity());

            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                // Cancelling routes this failure to onCancelled, where the stored message is
                // shown, instead of onPostExecute.
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                // The certificate code makes onCancelled offer the invalid-certificate dialog
                // instead of a plain error.
                cancel(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                Common.logException(ex);
                // Unexpected failures store no message, so onCancelled falls back to the general
                // error text.
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            try {
                // A null view means the fragment's layout is gone, so the view fields must not be
                // touched.
                if (getView() == null) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mErrorTextView.setVisibility(View.GONE);

                // Cleared before the result is checked, so a timeout or error leaves the list
                // empty rather than showing stale events.
                mRSVPs.clear();

                // Process the result.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // A timeout logs the user out rather than showing an error.
                    Common.timeoutLogout(getActivity());
                } else if (!mWebService.getErrorMessage().isEmpty()) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    mRSVPs.addAll(mWebService.getRSVPs());

                    if (mRSVPs.isEmpty()) {
                        mRecyclerView.setVisibility(View.GONE);
                        mErrorTextView.setVisibility(View.GONE);
                        // An empty result shows the empty label, kept separate from the error
                        // label, which means the request failed.
                        mEmptyTextView.setVisibility(View.VISIBLE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyTextView.setVisibility(View.GONE);
                    }
                }

                // Update the list view.
                if (mRSVPAdapter != null) {
                    mRSVPAdapter.notifyDataSetChanged();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Common.logException(ex);
                // Any exception while updating the views falls back to the general error message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {

            try {
                // Not added means there is no activity for the dialog or strings, so nothing is
                // shown.
                if (!isAdded()) {
                    return;
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // Proceeding starts a fresh task, because an AsyncTask instance can run only
                    // once; it replaces mGetRSVPTask so later cancels reach the retry.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        // If the user chose to proceed, restart the task to retry the request.
                        mGetRSVPTask = new RSVPGetTask();
                        mGetRSVPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    onAsyncTaskFailed(mWebService.getErrorMessage().isEmpty() ? getString(R.string.err_msg_general) : mWebService.getErrorMessage());
                }

            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Shows a failure in the way that fits the current screen: the inline error label when the
         * list is hidden, or a Snackbar over a visible list so the loaded events stay on screen.
         */
        private void onAsyncTaskFailed(String errorMessage) {

            try {
                if (getView() == null) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);

                if (mRecyclerView.getVisibility() == View.GONE) {
                    mErrorTextView.setVisibility(View.VISIBLE);
                    mErrorTextView.setText(errorMessage);
                } else {
                    Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                }

            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    private class RSVPAdapter extends RecyclerView.Adapter<RSVPAdapter.RSVPViewHolder> {

        @Override
        public int getItemCount() {
            return mRSVPs.size();
        }

        @NonNull
        @Override
        public RSVPViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_rsvp, parent, false);

            RSVPViewHolder viewHolder = new RSVPViewHolder(view);
            // Gives every row at least the extra-large button height, so short rows with no
            // description still present a usable tap target.
            viewHolder.getItemView().setMinimumHeight((int) getResources().getDimension(R.dimen.button_height_1_extra_large));

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RSVPViewHolder holder, int position) {

            // Get the RSVP object for the given position.
            final RSVP rsvp = (position >= 0 && position < mRSVPs.size() ? mRSVPs.get(position) : null);
            // Previous item, used only to decide whether this row starts a new date group; it is
            // null for the first row.
            final RSVP lastRSVP = (position > 0 && position - 1 < mRSVPs.size() ? mRSVPs.get(position - 1) : null);
            if (rsvp == null) {
                return;
            }

            // Create any required title grouping element.
            String calLabel1 = Formatter.getLocalizedLongDateFormatPattern(getActivity());
            String calValue1 = Formatter.fromCalendarToString(rsvp.getStartDate(), calLabel1);
            String calLabel2 = (lastRSVP != null ? Formatter.fromCalendarToString(lastRSVP.getStartDate(), calLabel1) : "");
            // A header appears only when this row's formatted start date differs from the previous
            // row's; for three events on the same day only the first shows the header, and
            // position 0 always shows it because it is compared with an empty string.
            if (calValue1.compareTo(calLabel2) != 0) {
                holder.getHeader().setVisibility(View.VISIBLE);
                holder.getHeader().setText(calValue1);
            } else {
                holder.getHeader().setVisibility(View.GONE);
            }


            // Detail text puts the start date, location and RSVP status on separate lines, each
            // present part after the first starting on a new line; with no date and no location it
            // is just the status line.
            StringBuilder sb = new StringBuilder();

            // Populate detail element.
            if (rsvp.getStartDate() != null) {
                sb.append(Formatter.fromCalendarToString(rsvp.getStartDate(), Formatter.getLocalizedLongDateFormatPattern(getActivity())));
            }

            if (rsvp.getLocation() != null && !rsvp.getLocation().isEmpty()) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }

                sb.append(rsvp.getLocation());
            }

            if (sb.length() > 0) {
                sb.append("\n");
            }

            sb.append(getString(rsvp.hasRSVP() ? R.string.property_rsvp_rsvped : R.string.property_rsvp_invited));

            // Title color differs between events the resident has RSVPed to and those they are
            // only invited to.
            holder.getTitleView().setTextColor(ContextCompat.getColor(getActivity(), (rsvp.hasRSVP() ? R.color.c_light_x1 : R.color.c_light_x3)));
            holder.getTitleView().setText(rsvp.getName());
            holder.getDetailView().setText(sb);

            // Load the description, keeping navigation within the 3rd party link domains.
            ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
            final ArrayList<String> domains = residentProfile.getThirdPartyLinkDomains();
            final WebView wvMessage = holder.getWebView();
            if (rsvp.getDescription() != null && !rsvp.getDescription().isEmpty()) {
                wvMessage.setVisibility(View.VISIBLE);
                wvMessage.setVerticalScrollBarEnabled(false);
                wvMessage.setHorizontalScrollBarEnabled(false);

                // Base64 encoding keeps characters such as '#' and '%' in the HTML from being read
                // as URL syntax by loadData.
                final String encodedHtml = Base64.encodeToString(rsvp.getDescription().getBytes(), Base64.DEFAULT);
                wvMessage.loadData(encodedHtml, "text/html", "base64");
                wvMessage.getSettings().setBuiltInZoomControls(true);
                wvMessage.getSettings().setDisplayZoomControls(false);

                // Custom client to open urls outside the defined domains externally.
                WebViewClient yourWebClient = new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView wv, String url) {
                        super.onPageFinished(wv, url);

                        if (mThirdPartyLinkJs != null && !mThirdPartyLinkJs.isEmpty()) {
                            // Runs after every page finishes, including pages reached through
                            // allowed links, so iframes on those pages also get the warning.
                            wv.evaluateJavascript(mThirdPartyLinkJs, null);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest wrr) {

                        // Get the website being loaded and compare
                        // to allowed domains.
                        boolean domainValid = false;
                        final String url = wrr.getUrl().toString();
                        // A URL is allowed when its host is a non-blank configured domain or a
                        // subdomain of one, compared case-insensitively.
                        for (String domain : domains) {
                            if (Common.isHostOnDomain(wrr.getUrl().getHost(), domain)) {
                                domainValid = true;
                                break;
                            }
                        }

                        // Non-empty urls of valid domains load in place.
                        // Otherwise we will open the url in an external app.
                        if (!url.isEmpty() && domainValid) {
                            // Returning false lets the WebView load the allowed URL itself;
                            // returning true below marks the URL as handled elsewhere.
                            return false;
                        }

                        // Any other URL goes to whatever app handles ACTION_VIEW for it, such as a
                        // browser.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(wrr.getUrl());
                        try {
                            wv.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // With no app to open the link, the failure is only logged, and true
                            // is still returned, so the WebView does not load the page either.
                            Common.logException(e);
                        }
                        return true;
                    }
                };

                wvMessage.setWebViewClient(yourWebClient);
            } else {
                // Hidden when there is no description, so a recycled row does not show an earlier
                // event's content.
                wvMessage.setVisibility(View.GONE);
            }

            // Attach onclick listener.
            holder.getItemView().setOnClickListener((view) -> {

                // Create new edit fragment.
                PropertyRSVPFragment fragment = PropertyRSVPFragment.newInstance(rsvp);
                // Setting this fragment as the target gives the detail screen a reference back to
                // it, through which onRSVPSaved from the callback interface can be reached.
                fragment.setTargetFragment(PropertyRSVPsFragment.this, 0);

                // Show the new fragment.
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Added over the current content rather than replacing it, so this list fragment
                // and its loaded data stay in place beneath the detail screen.
                fragmentTransaction.add(R.id.container_activity_blank_content, fragment, "fragment_property_rsvp");
                // The back-stack entry lets Back, or popBackStack in onRSVPSaved, remove the
                // detail screen and return to this list.
                fragmentTransaction.addToBackStack("fragment_property_rsvp");
                fragmentTransaction.commit();

            });
        }

        /**
         * Holds the row's views, found once per inflated row, so each bind does not look them up
         * again.
         */
        class RSVPViewHolder extends RecyclerView.ViewHolder {

            private final View mItemView;
            private final TextView mHeader, mTitle, mDetail;
            private final WebView mWebView;

            View getItemView() {
                return mItemView;
            }

            TextView getHeader() {
                return mHeader;
            }

            TextView getTitleView() {
                return mTitle;
            }

            TextView getDetailView() {
                return mDetail;
            }

            WebView getWebView() {
                return mWebView;
            }

            RSVPViewHolder(@NonNull final View itemView) {
                super(itemView);

                mItemView = itemView;

                mHeader = itemView.findViewById(R.id.lbl_list_item_rsvp_header);
                mTitle = itemView.findViewById(R.id.lbl_list_item_rsvp_title);
                // The title keeps its own width, while the detail below gets zero width with
                // weight 1 and so takes the remaining row width.
                mTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                mDetail = itemView.findViewById(R.id.lbl_list_item_rsvp_detail);
                mDetail.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                mWebView = itemView.findViewById(R.id.wv_list_item_rsvp);
            }
        }
    }
}
