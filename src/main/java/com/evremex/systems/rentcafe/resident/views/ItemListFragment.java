/*
 * Loads a list screen's rows off the main thread and adds them as text lines to the column that
 * PlainScreenFragment hands to addContent. addContent keeps that column and starts an
 * ItemsGetTask. The task calls fetchRows in the background to fill a string list from the web
 * service's items. Its onPostExecute then adds an error, an empty notice or one text per row on
 * the main thread. onStop cancels an unfinished task and onStart starts a new one when the last
 * one was cancelled, so a screen left during loading loads again on return.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.ResidentItem;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.ResidentItemsGetWs;
import com.evremex.systems.rentcafe.resident.webservices.WebServiceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the read-only list screens: below the title, one row per item the server returns for
 * the screen's request type, or a line saying there are none.
 */
public abstract class ItemListFragment extends PlainScreenFragment {
    /**
     * Column given to addContent; the task's results are appended here, so addContent must have
     * run before any task finishes.
     */
    private LinearLayout mContent;
    private ItemsGetTask mItemsGetTask;

    /** The request type of ResidentItemsGetWs whose items the screen lists. */
    protected abstract String getRequestType();

    /** Fetches the rows; the web service's error, if any, is read from the returned object. */
    protected WebServiceUtil fetchRows(Context context, List<String> rows) throws Exception {
        ResidentItemsGetWs webService = new ResidentItemsGetWs();
        webService.getItems(context, getRequestType());
        for (ResidentItem item : webService.getItems())
            rows.add(item.getDetail().isEmpty() ? item.getTitle() : item.getTitle() + "\n" + item.getDetail());
        return webService;
    }

    @Override
    protected void addContent(LinearLayout content) {
        mContent = content;
        mItemsGetTask = new ItemsGetTask();
        mItemsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a cancelled task is replaced: a finished one keeps the rows it showed, and before
        // addContent there is no task to restart.
        if (mItemsGetTask != null && mItemsGetTask.isCancelled()) {
            mItemsGetTask = new ItemsGetTask();
            mItemsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onStop() {
        if (mItemsGetTask != null && mItemsGetTask.getStatus() != AsyncTask.Status.FINISHED)
            mItemsGetTask.cancel(true);
        super.onStop();
    }

    private class ItemsGetTask extends AsyncTask<Void, Void, Void> {
        private final List<String> mRows = new ArrayList<>();
        private WebServiceUtil mWebService;
        private String mError = "";

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                mWebService = fetchRows(getContext(), mRows);
                // An error the service reports without throwing is taken here; an empty string
                // means success.
                mError = mWebService.getErrorMessage();
            } catch (Exception ex) {
                Common.logException(ex);
                // Uses the exception's own message when it has text, else the general error
                // string.
                mError = ex.getMessage() != null && !ex.getMessage().isEmpty() ? ex.getMessage() : getString(R.string.err_msg_general);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all UI work once the fragment is detached or its view is gone, since addText
            // and getString need them.
            if (getActivity() == null || getActivity().isFinishing() || getView() == null)
                return;
            // A timeout signs the user out and shows nothing else; mWebService stays null when
            // fetchRows threw, so that case falls to the message branch.
            if (mWebService != null && mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
            } else if (!mError.isEmpty()) {
                addText(mContent, mError);
            } else if (mRows.isEmpty()) {
                addText(mContent, getString(R.string.list_no_items));
            } else {
                for (String row : mRows)
                    addText(mContent, row);
            }
        }
    }
}
