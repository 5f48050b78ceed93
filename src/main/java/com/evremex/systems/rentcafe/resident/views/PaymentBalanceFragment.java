/*
 * Shows a resident's unpaid charges and their account balance, or their utility balance, in a
 * pull-to-refresh list. The list ends with an extra row for unapplied credit when a prepayment
 * exists. The header balance is read from the stored resident profile when the view is built. Each
 * resume or pull starts a background fetch whose results replace the charge list and are written
 * back into that profile. A date label above the list follows the first visible charge while
 * scrolling. Utility mode is chosen when the "bundle_key_fragment_title" argument equals the
 * utility title string, checked both at view creation and in each fetch task.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.webservices.PaymentAccountBalanceGetWs;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PaymentBalanceFragment extends Fragment
{
    /**
     * The fetch currently running, if any. refreshBalance and onStop cancel it, and the
     * certificate retry replaces it.
     */
    private AccountBalanceGetTask         mGetBalanceTask;
    /**
     * Backing data for the adapter and the date label. It is never reassigned, and it is cleared
     * and refilled only in onPostExecute on the main thread.
     */
    private ArrayList<UnpaidCharge>       mUnpaidCharges = new ArrayList<>();
    private RecyclerView                  mRecyclerView;
    private SwipeRefreshLayout            mRefreshLayout;
    /**
     * Profile read when the view is built. Fetch results are written into it, and the credit row
     * shows its prepayment amount.
     */
    private ResidentProfile               mProfile;
    private TextView                      mDateView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = layoutInflater.inflate(R.layout.fragment_payment_recent_activity, container, false);

        mProfile = Common.getResidentProfile(getActivity());
        mDateView = (TextView) result.findViewById(R.id.lbl_fragment_payment_recent_activity_date);
        // Stays blank until the scroll listener first calls updateDateView.
        mDateView.setText("");

        mRefreshLayout = (SwipeRefreshLayout) result.findViewById(R.id.refresh_fragment_payment_recent_activity_container);
        // A pull starts a new fetch. onPreExecute then skips the progress dialog because the
        // layout is already showing its own spinner.
        mRefreshLayout.setOnRefreshListener(this::refreshBalance);
        // When charge details are hidden, the list and its container become INVISIBLE, not GONE,
        // so their space stays reserved. The fetch still runs on every resume.
        mRefreshLayout.setVisibility(mProfile.hideChargeDetails() ? View.INVISIBLE : View.VISIBLE);

        mRecyclerView = (RecyclerView) result.findViewById(R.id.recycler_fragment_payment_recent_activity_content);
        mRecyclerView.setAdapter(new ViewAdapter());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setVisibility(mProfile.hideChargeDetails() ? View.INVISIBLE : View.VISIBLE);
        // Both callbacks refresh the date label, so it follows the first visible row during and
        // after a scroll.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                updateDateView();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                updateDateView();
            }
        });

        // We don't need the add button here
        BottomMenuBar menuBar = (BottomMenuBar) result.findViewById(R.id.bmb_fragment_payment_recent_activity_menu);
        menuBar.getActionButton().setVisibility(View.GONE);

        // If passed a utility bundle, we have to use the account's unpaid utility balance
        boolean usingUtility = getArguments() != null &&
                getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty() &&
                getArguments().getString("bundle_key_fragment_title").equals(getString(R.string.payment_recent_title_utility));

        // Set the header color
        TextView header = (TextView) result.findViewById(R.id.lbl_fragment_payment_recent_activity_header);
        // The header is tinted with the secondary colour from ColorManager. Its text is replaced
        // only in utility mode.
        header.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        // Set the default account balance and change for utility if needed
        TextView balance = (TextView) result.findViewById(R.id.lbl_fragment_payment_recent_activity_balance);
        // The balance text is set only here, from the profile's stored values. A later fetch
        // updates the profile's account balance but does not rewrite this view.
        NumberFormat format = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
        // If the title argument equals the utility title string, the header takes that title and
        // the utility balance is shown. A missing, empty or different title keeps the layout's
        // header and shows the account balance.
        if (usingUtility)
        {
            header.setText(getString(R.string.payment_recent_title_utility));
            balance.setText(getString(R.string.payment_recent_message_ub, format.format(mProfile.getUtilityBalance())));
        }
        else
        {
            balance.setText(getString(R.string.payment_recent_message, format.format(mProfile.getAccountBalance())));
        }

        // Set the QA identifiers
        if (Common.IS_QA)
        {
            header.setContentDescription(getString(R.string.acc_id_general_header_title));
            balance.setContentDescription(getString(R.string.acc_id_general_header_detail));
        }

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Logs a content view under the Payment type, keyed by this class's simple name.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());
        // A non-empty title argument is shown as given, using the three-argument overload with
        // false. Otherwise the account-balance menu string is upper-cased and passed to the
        // two-argument overload.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty())
        {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        }
        else
        {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_payments_account_balance).toUpperCase());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Every resume starts a fresh fetch, which cancels any earlier one first.
        refreshBalance();
    }

    @Override
    public void onStop()
    {
        try
        {
            // cancel(true) makes onCancelled run instead of onPostExecute. Exceptions are logged
            // so super.onStop is still reached.
            if (mGetBalanceTask != null) mGetBalanceTask.cancel(true);
        }
        catch (Exception e)
        {
            Common.logException(e);
        }

        super.onStop();
    }

    private void refreshBalance()
    {
        // Cancelling first means the old task's onPostExecute is skipped. It cannot clear or
        // overwrite the list after the new task has filled it.
        if (mGetBalanceTask != null) mGetBalanceTask.cancel(true);

        mGetBalanceTask = new AccountBalanceGetTask();
        // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queuing it on
        // the default serial executor.
        mGetBalanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateDateView()
    {
        // The check is on charges only, so with zero charges the label is hidden even when a
        // credit row is displayed.
        if (mUnpaidCharges.size() > 0)
        {
            mDateView.setVisibility(View.VISIBLE);
            int firstPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            // Returns early and keeps the previous text in two cases: findFirstVisibleItemPosition
            // gives -1 when nothing is laid out, and the credit row has a position but no charge.
            // Example: with 3 charges plus credit and position 3 first visible, the method returns
            // here.
            if (firstPosition < 0 || firstPosition >= mUnpaidCharges.size()) return;

            UnpaidCharge firstVisible = mUnpaidCharges.get(firstPosition);
            String format = Formatter.getLocalizedLongDateFormatPattern(getActivity());
            // Uses the same localized long date pattern as the row dates, so the label matches
            // them.
            mDateView.setText(Formatter.fromCalendarToString(firstVisible.getDate(), format));
        }
        else
        {
            // With no charges the date header is hidden. It is shown again once charges are
            // present.
            mDateView.setVisibility(View.GONE);
        }
    }

    private class AccountBalanceGetTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Computed in onPreExecute on the main thread, because it needs getArguments and
         * getString. doInBackground then reads it.
         */
        private boolean                              mIsUB;
        /**
         * Volatile because it is written on the worker thread and read in onCancelled on the main
         * thread.
         */
        private volatile boolean                     mFailed;
        /**
         * Each task has its own instance, so a retry starts with fresh results and error state.
         */
        private final PaymentAccountBalanceGetWs mWebService = new PaymentAccountBalanceGetWs();

        @Override
        protected void onPreExecute()
        {
            // The dialog appears only for fetches not started by a pull, since a pull already
            // shows the layout's spinner.
            if (!mRefreshLayout.isRefreshing()) Common.showProgressDialog(getActivity());
            mIsUB = getArguments() != null &&
                    getArguments().containsKey("bundle_key_fragment_title") &&
                    getArguments().getString("bundle_key_fragment_title") != null &&
                    !getArguments().getString("bundle_key_fragment_title").isEmpty() &&
                    getArguments().getString("bundle_key_fragment_title").equals(getString(R.string.payment_recent_title_utility));
        }

        @Override
        protected Void doInBackground(Void... args)
        {
            try
            {
                // Results and errors are kept on mWebService and read back on the main thread.
                mWebService.getAccountBalance(getActivity(), true, mIsUB);
            }
            catch (RentCafeResidentException ex)
            {
                // Every failure path calls cancel(true), so onPostExecute is skipped and
                // onCancelled handles the outcome. For this case onCancelled shows the general
                // error string rather than this stored message.
                mWebService.setErrorMessage(ex.getMessage());
                mFailed = true;
                cancel(true);
            }
            catch (RentCafeCertificateException ex)
            {
                // This code is what onCancelled checks to offer the certificate retry dialog.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                mFailed = true;
                cancel(true);
            }
            catch (Exception ex)
            {
                // Any other exception is logged and treated as a general failure.
                Common.logException(ex);
                mFailed = true;
                cancel(true);
            }

            return null;
        }

        // Called on main thread after a successful async task.
        // WARNING: Check if Activity is still active before referencing Android UI Elements!
        @Override
        protected void onPostExecute(Void unused)
        {
            try
            {
                // The result can arrive after the fragment is detached, the activity is finishing,
                // or the host is not a BlankActivity. In each case nothing is touched.
                if (getActivity() == null || getActivity().isFinishing()) return;
                if (!(getActivity() instanceof BlankActivity) || getView() == null) return;

                // Both indicators are stopped before branching, so every outcome leaves no spinner
                // behind.
                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());
                // Cleared even on error or timeout, so no stale charges remain. The adapter is
                // notified after the branches.
                mUnpaidCharges.clear();

                // Checked in order: timeout logs the user out, a non-empty error message shows a
                // snackbar, and otherwise the results are copied.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() > 0)
                {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
                else
                {
                    // The prepayment amount drives the credit row, and the unpaid total becomes
                    // the profile's account balance.
                    mUnpaidCharges.addAll(mWebService.getUnpaidCharges());
                    mProfile.setPrepaymentAmount(mWebService.getPrepaymentAmount());
                    mProfile.setMaxPaymentAmount(mWebService.getMaxPrepaymentAmount());
                    mProfile.setAccountBalance(mWebService.getUnpaidAmountTotal());
                    mProfile.setPrePayCustomNarrative(mWebService.getCustomNarrative());
                }

                // Refresh the list if it has a valid adapter attached
                if (mRecyclerView.getAdapter() != null) mRecyclerView.getAdapter().notifyDataSetChanged();
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                // isAdded guards getString, which throws on a fragment that is not attached.
                if (isAdded()) onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        // Called on main thread if the task was cancelled.
        // WARNING: Check if Activity is still active before referencing Android UI Elements!
        @Override
        protected void onCancelled()
        {
            try
            {
                // A cancel from refreshBalance or onStop leaves mFailed false and no certificate
                // code, so in that case nothing is shown.
                if (isAdded())
                {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    {
                        // The dialog's callback starts a fresh task and stores it in
                        // mGetBalanceTask, so later cancels still reach it.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // Rerun the async task
                            mGetBalanceTask = new AccountBalanceGetTask();
                            mGetBalanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    }
                    else if (mFailed)
                    {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }

        /**
         * Does nothing without a view. Otherwise it hides both indicators and shows the message in
         * a long snackbar.
         */
        private void onAsyncTaskFailed(String message)
        {
            try
            {
                if (getView() != null)
                {
                    Common.hideProgressDialog(getActivity());
                    mRefreshLayout.setRefreshing(false);

                    Snackbar bar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
                    bar.show();
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }

    /**
     * Rows are the charges in list order, followed by one credit row when the prepayment is
     * non-zero.
     */
    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ItemHolder>
    {
        class ItemHolder extends RecyclerView.ViewHolder
        {
            private TextView mDateTextView;
            private TextView mHeaderTextView;
            private TextView mStatusTextView;
            private TextView mAmountTextView;

            TextView getHeaderTextView() { return mHeaderTextView; }
            TextView getStatusTextView() { return mStatusTextView; }
            TextView getAmountTextView() { return mAmountTextView; }
            TextView getDateTextView() { return mDateTextView; }

            ItemHolder(View itemView)
            {
                super(itemView);

                mHeaderTextView = (TextView) itemView.findViewById(R.id.lbl_list_item_recent_activity_header);
                mAmountTextView = (TextView) itemView.findViewById(R.id.lbl_list_item_recent_activity_amount);
                mStatusTextView = (TextView) itemView.findViewById(R.id.lbl_list_item_recent_activity_status);
                mDateTextView = (TextView) itemView.findViewById(R.id.lbl_list_item_recent_activity_date);
            }
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The row is inflated against the parent without attaching, because RecyclerView
            // attaches it itself.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_payment_recent_activity, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position)
        {
            String format = Formatter.getLocalizedLongDateFormatPattern(getActivity());
            // A position at or beyond the charge count is the credit row.
            if (position < mUnpaidCharges.size())
            {
                UnpaidCharge charge = mUnpaidCharges.get(position);
                holder.getDateTextView().setText(Formatter.fromCalendarToString(charge.getDate(), format));

                // Truncate the header if necessary
                String notes = charge.getNotes();
                // Example: 42-character notes show as their first 30 characters plus "...", 33
                // characters in all. Null notes set null text.
                if (notes != null && charge.getNotes().length() > 30)
                    notes = notes.substring(0, 30) + "...";
                holder.getHeaderTextView().setText(notes);

                holder.getStatusTextView().setText("");
                holder.getAmountTextView().setText(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(charge.getUnpaidAmount()));

                // Hide the date if the previous item has the same date
                holder.getDateTextView().setVisibility(View.GONE);
                // Row 0 keeps its date hidden, since the floating label shows the first visible
                // charge's date. Example with dates A, A, B: rows 0 and 1 hide the date and row 2
                // shows it.
                if (position > 0)
                {
                    String previous = Formatter.fromCalendarToString(mUnpaidCharges.get(position - 1).getDate(), format);
                    if (!holder.getDateTextView().getText().toString().equals(previous))
                        holder.getDateTextView().setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // The credit row is dated today, always shows its date, and takes its amount from
                // mProfile.
                holder.getDateTextView().setText(Formatter.fromCalendarToString(Calendar.getInstance(), format));
                holder.getDateTextView().setVisibility(View.VISIBLE);
                holder.getHeaderTextView().setText(getString(R.string.payment_unapplied_credit));
                holder.getStatusTextView().setText("");
                holder.getAmountTextView().setText(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(mProfile.getPrepaymentAmount()));
            }
        }

        @Override
        public int getItemCount()
        {
            ResidentProfile profile = Common.getResidentProfile(getActivity());
            // Example: 4 charges and a prepayment of 25 give 5 rows, and a prepayment of 0 gives
            // 4. A null profile gives no credit row. This profile is fetched anew, not taken from
            // mProfile.
            return mUnpaidCharges.size() + (profile != null && profile.getPrepaymentAmount() != 0 ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position)
        {
            // There is a single row layout, so every position uses the same view type.
            return 0;
        }
    }
}
