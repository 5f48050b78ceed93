/*
 * Lists the user's requests of one type and lets each be cancelled or opened for its attachments.
 * addContent builds a holder layout and then either loads the list with LoadRequestsTask or, once
 * mHasLoaded is set, redraws the kept mRequests. showRequests draws one row per request. A tap on
 * a row's label starts an AttachmentsTask that fills that row's own attachments layout, and the
 * cancel button runs CancelRequestTask after a confirm dialog. All three tasks run on the shared
 * thread pool and touch views only in onPostExecute, after checking that an activity is still
 * attached.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.Photo;
import com.evremex.systems.rentcafe.resident.classes.Request;
import com.evremex.systems.rentcafe.resident.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.views.redesign.ImageViewFragment;
import com.evremex.systems.rentcafe.resident.webservices.RequestAttachmentWs;
import com.evremex.systems.rentcafe.resident.webservices.RequestHistoryWs;

import java.util.ArrayList;

/**
 * A tab of maintenance or leasing office requests (bundle_key_request_type) in CommonActivity: the
 * open ones, or all with bundle_key_show_all. Each row shows the request and its status; an open
 * one can be cancelled, and tapping a row shows its photos and voice notes. The action button
 * starts a new request of the tab's type.
 */
public class RequestListFragment extends PlainScreenFragment implements CommonActivity.ActionButtonListener {
    public static final String BUNDLE_KEY_SHOW_ALL = "bundle_key_show_all";
    public static final String BUNDLE_KEY_REQUEST_TYPE = "bundle_key_request_type";

    /**
     * The list last loaded or handed in. It is kept across view rebuilds so addContent can redraw
     * it without another call.
     */
    private final ArrayList<Request> mRequests = new ArrayList<>();
    /**
     * Recreated by every addContent, and showRequests draws nothing while it is null.
     */
    private LinearLayout mContent;
    private Common.RequestType mRequestType = Common.RequestType.Maintenance;
    private boolean mShowAll = false;
    /**
     * Set only after a successful load, so a failed load is tried again the next time the content
     * is built.
     */
    private boolean mHasLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Both arguments are optional, and without them the tab shows open maintenance
            // requests.
            mShowAll = getArguments().getBoolean(BUNDLE_KEY_SHOW_ALL, false);
            // valueOf throws IllegalArgumentException for a string that is not a RequestType name,
            // so callers must write the argument with name().
            if (getArguments().getString(BUNDLE_KEY_REQUEST_TYPE) != null)
                mRequestType = Common.RequestType.valueOf(getArguments().getString(BUNDLE_KEY_REQUEST_TYPE));
        }
    }

    /** Shows this list of requests in place of the earlier one. */
    public void updateWorkOrderList(ArrayList<Request> requests) {
        // A null list counts as empty and draws the no-requests text.
        mRequests.clear();
        if (requests != null)
            mRequests.addAll(requests);
        showRequests();
    }

    /** Called once the requests changed (one created or cancelled): reads this tab's list again. */
    public void onWorkOrderCancelled() {
        loadRequests();
    }

    @Override
    protected int getDefaultTitle() {
        return 0;
    }

    @Override
    protected void addContent(LinearLayout content) {
        // Rows go into this inner layout so showRequests can clear and refill it without touching
        // what the base class put into content.
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        content.addView(mContent);
        if (mHasLoaded)
            showRequests();
        else
            loadRequests();
    }

    @Override
    public void onActionButtonPressed() {
        if (getActivity() == null)
            return;
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        // Maintenance requests go to RequestNewStep1Fragment only when a resident profile exists
        // and its isUsingVirtuosoForWo flag is set. Every other case, leasing office requests
        // included, uses the one-screen form.
        Fragment fragment = mRequestType == Common.RequestType.Maintenance && profile != null && profile.isUsingVirtuosoForWo()
                ? new RequestNewStep1Fragment() : new RequestNewFragment();
        Bundle args = new Bundle();
        // Both screens read the type under RequestNewFragment's key, written as the enum name so
        // valueOf can read it back.
        args.putString(RequestNewFragment.ARGUMENT_FRAGMENT_TYPE, mRequestType.name());
        fragment.setArguments(args);
        // Added to the back stack so Back returns to this list.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_activity_common_content, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void loadRequests() {
        // Skipped while detached, because the task reads the activity for its call.
        if (getActivity() != null)
            new LoadRequestsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showRequests() {
        // A list may be handed in through updateWorkOrderList before the view exists; addContent
        // draws it later.
        if (mContent == null || getContext() == null)
            return;
        mContent.removeAllViews();
        if (mRequests.isEmpty())
            addText(mContent, getString(R.string.wo_no_requests));
        for (Request request : mRequests) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            mContent.addView(row);
            TextView label = addText(row, request.getProblemDescription() + "\n"
                    + getString(R.string.wo_status, request.getCategory(), request.getStatus()));
            LinearLayout attachments = new LinearLayout(getContext());
            attachments.setOrientation(LinearLayout.VERTICAL);
            // Each tap starts a new task that refills this row's attachments layout, replacing
            // what an earlier tap showed.
            label.setOnClickListener(v -> new AttachmentsTask(request, attachments).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
            // Only a status of Open or In Progress, in any letter case, gets a cancel button.
            if (request.getStatus().equalsIgnoreCase("Open") || request.getStatus().equalsIgnoreCase("In Progress")) {
                Button cancel = new Button(getContext());
                cancel.setText(R.string.wo_cancel_request);
                // The cancel task starts only from the confirm dialog's callback.
                cancel.setOnClickListener(v -> Common.showConfirmCancelDialog(getActivity(),
                        view -> new CancelRequestTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)));
                row.addView(cancel);
            }
            // Added last so the attachments appear below the label and any cancel button.
            row.addView(attachments);
        }
    }

    /** Shows the request's photos (a button opening them full screen) and voice notes below its row. */
    private void showAttachments(LinearLayout attachments, ArrayList<Photo> photos, ArrayList<RequestRecording> recordings) {
        // Cleared first so a repeated tap does not stack a second set of buttons and players.
        attachments.removeAllViews();
        if (!photos.isEmpty()) {
            Button view = new Button(getContext());
            // Three photos give one button whose text carries the count 3, not three buttons.
            view.setText(getString(R.string.wo_view_photos, photos.size()));
            view.setOnClickListener(v -> openPhotos(photos));
            attachments.addView(view);
        }
        for (int i = 0; i < recordings.size(); i++) {
            RequestRecordingView player = new RequestRecordingView(getContext());
            // Each voice note is passed with its position, 0 for the first.
            player.setRecording(recordings.get(i), i);
            attachments.addView(player);
        }
    }

    /** Opens the photos full screen, URLs and inline ones alike. */
    private void openPhotos(ArrayList<Photo> photos) {
        if (getActivity() == null)
            return;
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (Photo photo : photos) {
            // A photo with a URL opens by URL; otherwise its Base64 string is decoded. A photo
            // BitmapFactory cannot decode (null) is left out instead of failing the whole list.
            if (!photo.getPhotoUrl().isEmpty()) {
                urls.add(photo.getPhotoUrl());
            } else {
                byte[] data = Base64.decode(photo.getEncodedPhotoString(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null)
                    bitmaps.add(bitmap);
            }
        }
        ImageViewFragment fragment = ImageViewFragment.newInstance(urls);
        // Inline bitmaps are added under their own key only when there are any, beside the URL
        // list given to newInstance.
        if (!bitmaps.isEmpty())
            fragment.getArguments().putParcelableArrayList(ImageViewFragment.BUNDLE_KEY_IMAGE_BITMAPS, bitmaps);
        fragment.getArguments().putString(ImageViewFragment.BUNDLE_KEY_CONTENT_DESC, getString(R.string.property_bb_photo));
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_activity_common_content, fragment)
                .addToBackStack(null)
                .commit();
    }

    private class LoadRequestsTask extends AsyncTask<Void, Void, Void> {
        private final RequestHistoryWs mWebService = new RequestHistoryWs();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The results stay in mWebService for onPostExecute to read on the main thread.
                mWebService.getRequests(getActivity(), mRequestType, mShowAll);
            } catch (Exception e) {
                Common.logException(e);
                // An exception becomes the general error message, so onPostExecute takes the error
                // branch instead of drawing a partial list.
                mWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the call ran, and then nothing is shown.
            if (getActivity() == null)
                return;
            // The timeout check comes before the message check, so a timeout that also carries
            // error text still logs the user out.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
            } else if (!mWebService.getErrorMessage().isEmpty()) {
                Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
            } else {
                mHasLoaded = true;
                updateWorkOrderList(mWebService.getRequests());
            }
        }
    }

    private class CancelRequestTask extends AsyncTask<Void, Void, Void> {
        private final RequestHistoryWs mWebService = new RequestHistoryWs();
        private final Request mRequest;

        CancelRequestTask(Request request) {
            mRequest = request;
        }

        @Override
        protected void onPreExecute() {
            // The dialog opened here is hidden in onPostExecute, but only while an activity is
            // still attached.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.cancelRequest(getActivity(), mRequest);
            } catch (Exception e) {
                Common.logException(e);
                mWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() == null)
                return;
            Common.hideProgressDialog(getActivity());
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
            } else if (!mWebService.getErrorMessage().isEmpty()) {
                Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
            } else {
                Toast.makeText(getActivity(), R.string.wo_cancelled, Toast.LENGTH_SHORT).show();
                // A successful cancel reloads the whole tab instead of editing the row, so every
                // status comes from the server.
                onWorkOrderCancelled();
            }
        }
    }

    /** Reads the request's photos and each of its voice notes. */
    private class AttachmentsTask extends AsyncTask<Void, Void, Void> {
        private final Request mRequest;
        private final LinearLayout mAttachments;
        private final ArrayList<Photo> mPhotos = new ArrayList<>();
        private final ArrayList<RequestRecording> mRecordings = new ArrayList<>();
        /**
         * Empty means success, and each call below overwrites it with its own result.
         */
        private String mErrorMessage = "";

        AttachmentsTask(Request request, LinearLayout attachments) {
            mRequest = request;
            mAttachments = attachments;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                RequestAttachmentWs photos = new RequestAttachmentWs();
                photos.getAttachment(getActivity(), mRequest.getRequestId(), RequestAttachmentWs.RequestAttachmentRequestType.PHOTOS);
                mPhotos.addAll(photos.getPhotos());
                // A photo error keeps the recordings loop from running, because the loop needs an
                // empty message.
                mErrorMessage = photos.getErrorMessage();

                // the count comes first; each voice note is then read by its number, from 1
                RequestAttachmentWs count = new RequestAttachmentWs();
                count.getAttachment(getActivity(), mRequest.getRequestId(), RequestAttachmentWs.RequestAttachmentRequestType.RECORDING_COUNT);
                // A count of 2 reads ids 1 and 2, and a count of 0 reads none. The loop also stops
                // at the first call that leaves an error message, and then nothing read so far is
                // shown.
                for (int i = 1; i <= count.getRecordingCount() && mErrorMessage.isEmpty(); i++) {
                    RequestAttachmentWs recording = new RequestAttachmentWs();
                    recording.setRecordingId(i);
                    recording.getAttachment(getActivity(), mRequest.getRequestId(), RequestAttachmentWs.RequestAttachmentRequestType.RECORDING_BY_ID);
                    mRecordings.addAll(recording.getRecordings());
                    mErrorMessage = recording.getErrorMessage();
                }
            } catch (Exception e) {
                Common.logException(e);
                // An exception replaces any earlier message, and the lists gathered so far are not
                // shown.
                mErrorMessage = getString(R.string.err_msg_general);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() == null)
                return;
            // Either the error or the attachments are shown, never a mix of both.
            if (!mErrorMessage.isEmpty())
                Common.showErrorMessage(getActivity(), mErrorMessage);
            else
                showAttachments(mAttachments, mPhotos, mRecordings);
        }
    }
}
