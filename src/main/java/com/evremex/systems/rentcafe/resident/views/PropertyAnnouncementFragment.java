/*
 * Shows the resident's property announcements as a pull-to-refresh list. Each row has a title and
 * a WebView that renders the announcement's HTML description. onActivityCreated starts
 * PropertyAnnouncementsGetTask through refreshAnnouncements. The task fills the shared
 * mAnnouncements list on the main thread and tells ViewAdapter to redraw. Failures in the task
 * cancel it, so they are reported from onCancelled instead of onPostExecute. From the resident
 * profile's third-party link domains, the fragment builds a script that each row's WebView runs
 * when a page finishes loading. Links to those domains stay inside the WebView; all other links go
 * to an external ACTION_VIEW activity. onDestroyView tears down the row WebViews.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.PropertyAnnouncementsGetWs;

import java.util.ArrayList;

/**
 * Implements BlankActivity.WebServiceListener, so the hosting activity can call onCancelRequest
 * and refreshRequest.
 */
public class PropertyAnnouncementFragment extends Fragment implements BlankActivity.WebServiceListener {
    public static final String FRAGMENT_NAME = "property_announcements";

    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private TextView mMessageView;

    /**
     * Backing list for ViewAdapter. It is created once in onCreate and only changed on the main
     * thread, in onPostExecute, so the adapter never sees it change between layout passes.
     */
    private ArrayList<PropertyAnnouncement> mAnnouncements;
    /**
     * The last task started, kept so that a new refresh can cancel one that is still running.
     */
    private PropertyAnnouncementsGetTask mGetAnnouncementsTask;

    /**
     * Stays null when the profile lists no usable domains, and onPageFinished then runs no script.
     */
    private String mThirdPartyLinkJs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView, so the list is not null when an adapter or
        // task reads it after the view is rebuilt.
        mAnnouncements = new ArrayList<>();
    }

    //Creating the view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_property_bulletin_board_view, container, false);

        //setting up the refresh layout
        mRefreshLayout = mView.findViewById(R.id.refresh_fragment_bulletin_board_view_container);
        // A swipe runs the same cancel-and-restart path as the first load.
        mRefreshLayout.setOnRefreshListener(this::refreshAnnouncements);

        //setting up the list view
        mRecyclerView = mView.findViewById(R.id.container_fragment_bulletin_board_content);
        // The adapter reads mAnnouncements directly, so it starts empty and is refreshed with
        // notifyDataSetChanged once the task finishes.
        mRecyclerView.setAdapter(new ViewAdapter());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        mMessageView = mView.findViewById(R.id.lbl_fragment_bulletin_board_view_messages);

        return mView;
    }

    //Loading the announcements and building the third-party iframe script
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());

        // The request starts before the iframe script is built. This is harmless because the
        // script is only read when a row's page finishes loading, on the main thread, after this
        // method returns.
        refreshAnnouncements();

        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        StringBuilder validDomains = new StringBuilder();

        // Blank and null entries are skipped, and the rest are trimmed and single-quoted for a
        // JavaScript array. For example, ["example.com", " ", "test.org "] becomes
        // 'example.com','test.org'.
        for(String item: residentProfile.getThirdPartyLinkDomains()){
            if(item == null || item.trim().isEmpty()) continue;

            if(validDomains.length() > 0){
                validDomains.append(",");
            }

            // The comma is added before every item except the first, so the list never has a
            // leading or trailing comma.
            validDomains.append(String.format("'%s'", item.trim()));
        }

        // With no valid domains, no script is built and mThirdPartyLinkJs keeps its current value.
        if(validDomains.length() > 0) {
            // get array of url's - String -> domains
            String setDomainsArray = " const domains = [" + validDomains + "];";

            // For each iframe whose src contains any listed domain, the script puts the profile's
            // warning message into a div with id dvthirdpartyiframewarning right before it. If
            // such a div is already there, it only replaces that div's HTML, so running the script
            // again does not stack warnings.
            String processIFrame = " $('iframe').each(function () {" +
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

            // add a warning before every third-party iframe in the html
            mThirdPartyLinkJs = setDomainsArray + processIFrame;
        }
    }

    //Setting up the custom title
    @Override
    public void onResume() {
        super.onResume();

        // The argument title is used only when present and non-empty; otherwise the default
        // announcements title is shown.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title")
                && getArguments().getString("bundle_key_fragment_title") != null
                && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {

            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);

        } else {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_property_announcements));
        }
    }

    //We have to clear the webviews as the view is destroyed
    @Override
    public void onDestroyView() {
        // Only rows currently attached to the RecyclerView are visited. All of this must run
        // before super.onDestroyView, while the views still exist.
        try {
            int childCount = mRecyclerView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                //finding the webview on the list
                RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));

                final WebView lblMessage;

                if (viewHolder instanceof ViewAdapter.Announcement) {
                    // retrieving the message web view
                    lblMessage = ((ViewAdapter.Announcement) viewHolder).lblMessage;

                    if (lblMessage != null) {
                        lblMessage.clearHistory();

                        // passing true also clears the disk cache
                        lblMessage.clearCache(true);

                        // Loads a blank page after clearing history and cache, so the WebView
                        // stops showing and running the announcement HTML before it is paused and
                        // destroyed.
                        lblMessage.loadUrl("about:blank");
                        lblMessage.onPause();
                        lblMessage.removeAllViews();
                        lblMessage.destroyDrawingCache();

                        // After destroy, the WebView must not be used again. This is why it is the
                        // last call on each row.
                        lblMessage.destroy();

                    }
                }
            }
        }catch(Exception ex){
            // Any exception is only printed, so super.onDestroyView below still runs.
            ex.printStackTrace();
        }

        super.onDestroyView();
    }

    //Going back when the request is cancelled
    @Override
    public void onCancelRequest() {
        // The activity may already be gone when this is called, so the back press only happens
        // while the fragment is attached.
        if(getActivity() != null) getActivity().onBackPressed();
    }

    //Getting the announcements from the server
    private void refreshAnnouncements(){
        //checking if there is already a calling on process
        if(mGetAnnouncementsTask != null) mGetAnnouncementsTask.cancel(true);

        // A fresh task is needed each time, because an AsyncTask instance can be executed only
        // once.
        mGetAnnouncementsTask = new PropertyAnnouncementsGetTask();
        mGetAnnouncementsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Nothing to refresh
    @Override
    public void refreshRequest() {
    }

    //Getting the announcements
    @SuppressLint("StaticFieldLeak")
    private class PropertyAnnouncementsGetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the announcements and any error message or code after doInBackground. The
         * callbacks on the main thread read it afterward.
         */
        private final PropertyAnnouncementsGetWs mWebService;

        PropertyAnnouncementsGetTask(){
            mWebService = new PropertyAnnouncementsGetWs();
        }

        @Override
        protected void onPreExecute() {
            //showing the progress bar
            if(getView() != null && !mRefreshLayout.isRefreshing()) {
                // No dialog is shown for a swipe refresh, which already shows the layout's own
                // spinner, or when there is no view to show it over.
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Asks the service for the regular announcements rather than the pop-up kind.
                mWebService.setIsForPopUps(false);
                //Getting the announcements
                mWebService.getPropertyAnnouncements(getActivity(), false);

            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                // Calling cancel makes AsyncTask call onCancelled instead of onPostExecute, so
                // every caught error is handled there.
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                if(getView() == null) return;

                //Hiding the progress bar
                mRefreshLayout.setRefreshing(false);
                // The spinner and the dialog are both cleared, because either may have been shown
                // depending on how the refresh started.
                Common.hideProgressDialog(getActivity());
                // The list is cleared before the result is checked, so on a service error it stays
                // empty and the no-data message can be shown.
                mAnnouncements.clear();

                //If there is any error
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // A timeout error code logs the resident out instead of showing data or an
                    // error.
                    Common.timeoutLogout(getActivity());

                } else if (mWebService.getErrorMessage().isEmpty()) {
                    //Updating the list
                    mAnnouncements.addAll(mWebService.getAnnouncements());

                    //refreshing the view
                    if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                        // The whole list is redrawn, because it was cleared and rebuilt rather
                        // than changed in place.
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }

                    // When the call succeeds but returns no announcements, an explanatory message
                    // appears in place of the list.
                    if(mAnnouncements.isEmpty()){
                        mMessageView.setVisibility(View.VISIBLE);
                        mMessageView.setText(getString(R.string.property_announcements_empty));

                    }else{
                        mMessageView.setVisibility(View.GONE);

                    }

                    getActivity();

                } else {
                    // A non-empty error message from the service is shown through the same path as
                    // a cancelled task.
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }

            } catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (isAdded()) {
                    // A certificate error offers a retry dialog instead of a snackbar.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // The retry task is stored in mGetAnnouncementsTask, so a later swipe
                            // refresh can still cancel it.
                            mGetAnnouncementsTask = new PropertyAnnouncementsGetTask();
                            mGetAnnouncementsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        // Falls back to the general error text when the service did not supply a
                        // message, as happens for unexpected exceptions.
                        onAsyncTaskFailed(mWebService.getErrorMessage().isEmpty() ? getString(R.string.err_msg_general) : mWebService.getErrorMessage());
                    }
                }
            }catch (Exception ex){
                Common.logException(ex);
            }
        }

        private void onAsyncTaskFailed(String aErrorMsg) {
            try {
                // Does nothing once the view is gone, since the Snackbar needs a view to attach
                // to.
                if (getView() != null) {
                    Common.hideProgressDialog(getActivity());

                    //Displaying error
                    Snackbar.make(getView(), aErrorMsg, Snackbar.LENGTH_LONG).show();

                    //Displaying the no data message
                    if (mAnnouncements != null && mAnnouncements.isEmpty()) {
                        // Shows whatever text the message view already has only when nothing is
                        // listed. After a failed load, that list was cleared in onPostExecute.
                        mMessageView.setVisibility(View.VISIBLE);
                    }

                    mRefreshLayout.setRefreshing(false);
                }
            }catch (Exception ex){
                Common.logException(ex);
            }
        }
    }

    //Adapter to display the announcements
    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.Announcement> {

        public class Announcement extends RecyclerView.ViewHolder {
            final TextView lblTitle;
            final WebView lblMessage;

            Announcement(LinearLayout v) {
                super(v);

                // The domain list is read once when the holder is created, and that list is used
                // for every link tapped in this row.
                ArrayList<String> domains = Common.getResidentProfile(getActivity()).getThirdPartyLinkDomains();

                lblTitle = v.findViewById(R.id.lbl_view_announcement_title);
                lblMessage = v.findViewById(R.id.wv_view_announcement_content);

                lblMessage.setVisibility(View.VISIBLE);
                lblMessage.setVerticalScrollBarEnabled(true);
                lblMessage.setHorizontalScrollBarEnabled(true);
                lblMessage.getSettings().setBuiltInZoomControls(true);
                lblMessage.getSettings().setDisplayZoomControls(false);

                // A new client per row, so the iframe script and link rules apply to every WebView
                // the adapter creates.
                lblMessage.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        // The script runs after the page loads, so the announcement's iframes
                        // already exist in the page.
                        if (mThirdPartyLinkJs != null && !mThirdPartyLinkJs.isEmpty()) {
                            view.evaluateJavascript(mThirdPartyLinkJs, null);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest resourceRequest) {

                        String requestedUrl = resourceRequest.getUrl().toString();

                        boolean isValidLink = false;

                        // A link counts as in-app if its host matches any profile domain according
                        // to Common.isHostOnDomain; the loop stops at the first match.
                        for (String domain : domains){
                            if(Common.isHostOnDomain(resourceRequest.getUrl().getHost(), domain)) {
                                isValidLink = true;
                                break;
                            }
                        }

                        // Returning false lets the WebView load the allowed link itself.
                        if ((!requestedUrl.isEmpty()) && (isValidLink)) {
                            return false;
                        }

                        // Every other link is handed to whichever app can view the URL, and the
                        // WebView never navigates to it.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(resourceRequest.getUrl());
                        try {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // When no app can handle the URL, the error is logged and the tap does
                            // nothing, yet the method still returns true.
                            Common.logException(e);
                        }

                        return true; // we handled it; default implementation should not be called
                    }
                });
            }
        }

        @Override
        public Announcement onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(getContext())
                    .inflate(R.layout.view_announcement, parent, false);

            return new Announcement((LinearLayout) v);
        }

        @Override
        public void onBindViewHolder(Announcement holder, int position) {
            //Getting the announcement
            final PropertyAnnouncement announcement = mAnnouncements.get(position);

            holder.lblTitle.setVisibility(View.VISIBLE);
            holder.lblTitle.setText(announcement.getTitle());
            // The HTML is Base64-encoded and loaded with the base64 encoding flag, so characters
            // such as '#' and '%' in the description are not read as URL syntax by loadData.
            holder.lblMessage.loadData(Base64.encodeToString(announcement.getDescription().getBytes(), Base64.DEFAULT), "text/html", "base64");

            //QA - Content Description
            if(Common.IS_QA) {
                // The row position is put into the content descriptions so each cell has its own
                // identifier in QA builds.
                holder.lblTitle.setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
                holder.lblMessage.setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
            }
        }

        @Override
        public int getItemCount() {
            // Reads the same list that onPostExecute fills, so the count matches the most recent
            // notifyDataSetChanged.
            return mAnnouncements.size();
        }

        @Override
        public void onViewRecycled(Announcement holder) {
            // Only calls the default behavior, so recycled rows keep their WebView content until
            // onBindViewHolder loads new data.
            super.onViewRecycled(holder);
        }
    }
}
