package com.evremex.systems.rentcafe.resident.views;

import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.Request;

import java.util.ArrayList;

/**
 * A tab of maintenance requests in CommonActivity (open ones, or all with bundle_key_show_all):
 * one row per request with its description and status.
 */
public class RequestListFragment extends PlainScreenFragment {
    private final ArrayList<Request> mRequests = new ArrayList<>();
    private LinearLayout mContent;

    /** Shows this list of requests in place of the earlier one. */
    public void updateWorkOrderList(ArrayList<Request> requests) {
        mRequests.clear();
        if (requests != null)
            mRequests.addAll(requests);
        showRequests();
    }

    /** Called once a request was cancelled and the list updated. */
    public void onWorkOrderCancelled() {
        showRequests();
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_wo_history;
    }

    @Override
    protected void addContent(LinearLayout content) {
        mContent = content;
        showRequests();
    }

    private void showRequests() {
        if (mContent == null || getContext() == null)
            return;
        while (mContent.getChildCount() > 1)
            mContent.removeViewAt(1);
        for (Request request : mRequests)
            addText(mContent, request.getProblemDescription() + "\n" + request.getStatus());
    }
}
