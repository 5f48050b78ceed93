/*
 * Lists the user's scanned check deposits and lets them open one for review. updateCheckDeposits
 * clears mCheckDetails and starts DepositSummaryGetTask, which fetches the deposits on a
 * background thread. Back on the main thread, the task fills the list, sets a new RecyclerView
 * adapter and updates the count label; on errors it cancels itself so onCancelled shows the
 * message instead. Swipe-to-refresh reruns the load, and onStop cancels a running load and flags
 * it to be repeated in onStart. ViewAdapter reads mCheckDetails directly and opens
 * CheckScanDetailReviewFragment when a row is tapped.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.CheckDetail;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.webservices.CheckScanDepositSummaryGetWs;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class CheckScanDepositSummaryFragment extends Fragment {

    // Web Service
    private DepositSummaryGetTask mGetCheckDepositsTask;
    /**
     * Set in onStop when a load was still running, so onStart starts it again; every new load
     * clears it.
     */
    private boolean mReloadOnStart;

    // UI components
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mCountLabel;

    /**
     * Owned by the fragment and read directly by ViewAdapter. It outlives the fragment's view, so
     * a recreated view can show it again without downloading.
     */
    private final ArrayList<CheckDetail> mCheckDetails = new ArrayList<>();


    public CheckScanDepositSummaryFragment() {
        // Required empty public constructor
    }

    /**
     * Called when the Fragment is to create its views. Everything is setup here.
     *
     * @return The Android view that the Fragment manages.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_checkscan_deposit_summary, container, false);

        // Setup recycler view
        mRecyclerView = view.findViewById(R.id.recycler_fragment_checkscan_deposit_summary);
        mRecyclerView.setAdapter(new ViewAdapter());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // Setup swipe to refresh
        mRefreshLayout = view.findViewById(R.id.refresh_fragment_checkscan_deposit_summary);
        // A swipe reloads the whole list, and onPreExecute then skips the progress dialog because
        // the refresh spinner is already showing.
        mRefreshLayout.setOnRefreshListener(this::updateCheckDeposits);

        // Scanned check count
        mCountLabel = view.findViewById(R.id.lbl_fragment_checkscan_deposit_summary_count);

        // Download check deposits
        if (mCheckDetails.size() == 0) {
            // Only downloads when the list is empty; otherwise the kept list is shown again, with
            // a count label built here.
            updateCheckDeposits();
        }
        else
        {
            mCountLabel.setText("Showing 1 to " + mCheckDetails.size() + " of " + mCheckDetails.size() + " scanned checks");
        }

        // Return the view that the Fragment will manage
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set the title of action bar
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.menu_checkscan_check_deposit_summary);

        // Check if user is inactive
        Common.checkUserInactivity(getActivity());

        // Set (custom) title of action bar
        if (getArguments() != null
                && getArguments().containsKey("bundle_key_fragment_title")
                && getArguments().getString("bundle_key_fragment_title") != null
                && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            // Used only when the arguments hold a non-null, non-empty bundle_key_fragment_title;
            // otherwise the summary menu title is used.
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_checkscan_check_deposit_summary));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mReloadOnStart) {
            updateCheckDeposits();
        }
    }

    /**
     * When the Fragment is no longer in use, this is called. All background tasks are cancelled
     * upon being stopped.
     */
    @Override
    public void onStop() {
        // Cancel web service
        try {
            if (mGetCheckDepositsTask != null) {
                // Records whether the load was interrupted before cancelling it. A finished task
                // leaves the flag false, so onStart does not reload.
                mReloadOnStart = mGetCheckDepositsTask.getStatus() != AsyncTask.Status.FINISHED;
                mGetCheckDepositsTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
        super.onStop();
    }

    private void updateCheckDeposits() {
        mReloadOnStart = false;
        // Reset all data
        this.mCheckDetails.clear();

        // Cancel previous web service task
        if (mGetCheckDepositsTask != null) {
            // The cancelled task's onCancelled runs later on the main thread, after the field
            // below already points at the new task, so it leaves the dialog and spinner alone.
            mGetCheckDepositsTask.cancel(true);
        }
        // Kick-off web service to get check deposits
        mGetCheckDepositsTask = new CheckScanDepositSummaryFragment.DepositSummaryGetTask();
        // THREAD_POOL_EXECUTOR lets the load run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        mGetCheckDepositsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            // Redraws the now-empty list so old rows vanish while the new load runs.
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    // Download check deposits in an async task
    private class DepositSummaryGetTask extends AsyncTask<Void, Void, Void> {

        private final CheckScanDepositSummaryGetWs mWebService;

        public DepositSummaryGetTask() {
            // Create new instances of web service
            mWebService = new CheckScanDepositSummaryGetWs();
        }

        // Before the task is executed
        @Override
        protected void onPreExecute() {
            // Only show progress dialog when not refreshing via swipe
            if (!mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        // Perform task on background thread
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Get check deposits
                mWebService.getCheckDepositsWs(getActivity(), 0);
            } catch (RentCafeResidentException ex) {
                // Each failure cancels the task, so onCancelled runs instead of onPostExecute. A
                // resident error keeps its message for the toast there, a certificate error
                // records an error code, and any other exception is only logged.
                mWebService.setErrorMessage(ex.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException ex){
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                this.cancel(true);
            }
            return null;
        }

        // After the task is executed on the main thread
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Hide progress dialog and remove refresh
                Common.hideProgressDialog(getActivity());
                // Clears both loading indicators, whichever one onPreExecute showed.
                mRefreshLayout.setRefreshing(false);

                // A timeout error code logs the user out; otherwise an empty error message counts
                // as success.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // Refresh the options menu
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().invalidateOptionsMenu();
                    }

                    // Add data to list
                    if (mWebService.getCheckDetails() != null) {
                        // The list was cleared in updateCheckDeposits, so only fresh results are
                        // added; a null result leaves it empty.
                        mCheckDetails.addAll(mWebService.getCheckDetails());
                    }

                    // Setup recycler view
                    mRecyclerView.setAdapter(new CheckScanDepositSummaryFragment.ViewAdapter());

                    // Update view
                    if (mCheckDetails.size() > 0) {
                        // Deposits found
                        mCountLabel.setText(getResources().getString(R.string.checkscan_deposit_summary_count_label).replace("0", String.valueOf(mCheckDetails.size())));
                    } else {
                        mCountLabel.setText(getResources().getString(R.string.checkscan_no_scanned_checks_found));
                    }

                    // The count label text comes from the string resource with each '0' replaced
                    // by the count, so 3 deposits put 3 where the resource has 0.
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            } catch(Exception ex){
                Common.logException(ex);
            }
        }

        // After the task is cancelled, on the main thread
        @Override
        protected void onCancelled() {
            try {
                // A newer task owns the progress dialog and refresh state
                if (mGetCheckDepositsTask != this) {
                    return;
                }
                Common.hideProgressDialog(getActivity());
                mRefreshLayout.setRefreshing(false);
                if (getActivity() != null && mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
                    Toast.makeText(getActivity(), mWebService.getErrorMessage(), Toast.LENGTH_LONG).show();
                }
            } catch(Exception ex){
                Common.logException(ex);
            }
        }
    }

    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ItemHolder> {

        // View Item Types
        private static final int SINGLE_TYPE = 0;

        @Override
        public int getItemViewType(int position) {
            // All rows share one layout, so there is a single view type.
            return SINGLE_TYPE;
        }

        @Override
        public ViewAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_checkscan_deposits_summary, parent, false);
            return new ViewAdapter.ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewAdapter.ItemHolder holder, int position /* List item position */) {

            CheckDetail item = (position >= 0 && position < mCheckDetails.size()) ? mCheckDetails.get(position) : null;

            holder.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the review screen for this check's id with slide animations and adds
                    // it to the back stack, so Back returns to this list.
                    Fragment fragment = com.evremex.systems.rentcafe.resident.views.CheckScanDetailReviewFragment.newInstance(item.getCheckId());
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left,
                            R.anim.frag_slide_out_right);
                    ft.replace(R.id.container_activity_blank_content, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

            holder.mCheckNum.setText(item.getCheckNo());
            holder.mDate.setText(item.getDateReceived());
            holder.mAmount.setText(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(item.getDepositAmount()));
            // Rows are recycled, so the receipt container's visibility is set on both branches.
            if (item.getCtrlNo().length() > 0) {
                holder.mReceiptCtrl.setText(item.getCtrlNo());
                holder.mReceiptCtrlContainer.setVisibility(View.VISIBLE);
            } else {
                holder.mReceiptCtrlContainer.setVisibility(View.GONE);
            }

            // Status precedence is processed, then deleted, then failed (not deleted but with a
            // deleted reason), otherwise submitted. For example, a processed check that also has a
            // deleted reason shows as processed.
            if (item.getIsProcessed())
            {
                holder.mStatus.setText(getResources().getString(R.string.checkscan_check_status_processed));
            }else if (item.getIsDeleted())
            {
                holder.mStatus.setText(getResources().getString(R.string.checkscan_check_status_deleted));
            }else if (!item.getIsDeleted() && item.getDeletedReason().length() > 0)
            {
                holder.mStatus.setText(getResources().getString(R.string.checkscan_check_status_failed));
            }
            else {
                holder.mStatus.setText(getResources().getString(R.string.checkscan_check_status_submitted));
            }
        }

        @Override
        public int getItemCount() {
            return mCheckDetails.size();
        }

        class ItemHolder extends RecyclerView.ViewHolder {

            View mContainer;
            TextView mDate;
            TextView mCheckNum;
            TextView mReceiptCtrl;
            TextView mStatus;
            TextView mAmount;
            LinearLayout mReceiptCtrlContainer;
            LinearLayout mStatusContainer;

            /**
             * Finds the row's views once so onBindViewHolder can reuse them each time the row is
             * recycled.
             */
            public ItemHolder(View itemView /* Inflated layout for the viewType */) {

                super(itemView);

                mContainer = itemView.findViewById(R.id.list_item_checkscan_deposit_summary_row_container);
                mDate = itemView.findViewById(R.id.list_item_checkscan_deposit_summary_date);
                mReceiptCtrl = itemView.findViewById(R.id.list_item_checkscan_deposit_summary_receipt);
                mStatus = itemView.findViewById(R.id.list_item_checkscan_deposit_summary_check_status);
                mAmount = itemView.findViewById(R.id.lbl_list_item_checkscan_deposit_summary_amount);
                mCheckNum = itemView.findViewById(R.id.lbl_list_item_checkscan_deposit_summary_check_num);
                mReceiptCtrlContainer = itemView.findViewById(R.id.list_item_checkscan_deposit_summary_receipt_container);
                mStatusContainer = itemView.findViewById(R.id.list_item_checkscan_deposit_summary_check_status_container);
            }
        }
    }

}
