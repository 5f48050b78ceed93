/*
 * Shows the resident's account balance and a date-sorted list of ledger entries and pending
 * payments fetched from web services. onCreateView wires the views, adapter, scroll listener and
 * swipe-to-refresh, and onResume calls updateRecentActivity, which picks one of two load paths
 * from the resident profile: one combined task, or two parallel tasks for recent ledger entries
 * and pending payments. The parallel tasks each append to mAllPayments and sort it newest first,
 * and share two done flags so the progress indicator is hidden only after both finish. ViewAdapter
 * renders mAllPayments, and setDateView labels the list with the full date of the first visible
 * row.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.PendingPayment;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.ResidentLedger;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.webservices.PaymentPendingActivityWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentRecentActivityGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentRecentPendingActivityGetWs;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class PaymentRecentActivityFragment extends Fragment {
    /**
     * A Fragment containing the list of payments activity for the authenticated user
     */
    private final ArrayList<ResidentLedger> mResidentLedgers = new ArrayList<>();
    /**
     * Single list behind the adapter, mixing ResidentLedger and PendingPayment objects; every
     * reader tells them apart with instanceof. It is cleared in updateRecentActivity and filled
     * only from onPostExecute, so it changes on the main thread.
     */
    private final ArrayList<Serializable> mAllPayments = new ArrayList<>();
    /**
     * Task references are kept so a new refresh can cancel the previous run of the same task
     * before starting another.
     */
    private RecentActivityTask mRecentActivityTask;
    private PendingActivityTask mPendingActivityTask;
    private RecentPendingActivityTask mRecentPendingActivityTask;
    /**
     * Each parallel task stores its own narrative part here, so the bottom bar text can be rebuilt
     * from both parts in whichever order the tasks finish.
     */
    private String mOldNarrativeOne = "";
    private String mOldNarrativeTwo = "";
    /**
     * Completion flags for the two parallel tasks; each task resets its own in onPreExecute and
     * sets it when it finishes or is cancelled, and the progress UI is cleared only when both are
     * true.
     */
    private boolean mIsActivityTaskDone = false;
    private boolean mIsPendingTaskDone = false;
    private TextView mDateView;
    private RecyclerView mRecyclerView;
    private BottomMenuBar mBottomMenuBar;
    private SwipeRefreshLayout mRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_payment_recent_activity, container, false);
        mRefreshLayout = result.findViewById(R.id.refresh_fragment_payment_recent_activity_container);
        mDateView = result.findViewById(R.id.lbl_fragment_payment_recent_activity_date);
        mRecyclerView = result.findViewById(R.id.recycler_fragment_payment_recent_activity_content);
        mBottomMenuBar = result.findViewById(R.id.bmb_fragment_payment_recent_activity_menu);

        // In QA builds the header and balance labels get fixed content descriptions so UI tests
        // can find them.
        if (Common.IS_QA) {
            result.findViewById(R.id.lbl_fragment_payment_recent_activity_header).setContentDescription(getString(R.string.acc_id_general_header_title));
            result.findViewById(R.id.lbl_fragment_payment_recent_activity_balance).setContentDescription(getString(R.string.acc_id_general_header_detail));
        }

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        // The bottom bar's action button is hidden because this screen only lists activity.
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);
        // The adapter is attached before any data arrives; getItemCount is 0 until a task fills
        // mAllPayments.
        mRecyclerView.setAdapter(new ViewAdapter());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        TextView lblBalance = result.findViewById(R.id.lbl_fragment_payment_recent_activity_balance);
        NumberFormat numberFormatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
        // True only when the title argument exists, is non-empty and equals the utility title
        // string; each check is chained so a missing bundle or key yields false instead of
        // throwing.
        final boolean isUtility = getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty() && getArguments().getString("bundle_key_fragment_title").equals(getString(R.string.payment_recent_title_utility));

        // Chooses between a message with account balance and balance due, and one with the account
        // balance alone; both end with the utility or regular title depending on isUtility.
        if (residentProfile.showBalanceDue()) {
            lblBalance.setText(getString(R.string.payment_recent_message_with_due, numberFormatter.format(residentProfile.getAccountBalance()), numberFormatter.format(residentProfile.getBalanceDue()), getString(isUtility ? R.string.payment_recent_title_utility : R.string.payment_recent_title)));
        } else {
            lblBalance.setText(getString(R.string.payment_recent_message, numberFormatter.format(residentProfile.getAccountBalance()), getString(isUtility ? R.string.payment_recent_title_utility : R.string.payment_recent_title)));
        }

        // The date label stays empty until the first scroll event computes the first visible row's
        // date.
        mDateView.setText("");
        // Both callbacks call setDateView so the label tracks the top row during a drag, a fling
        // and when scrolling stops.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                setDateView();
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                setDateView();
            }
        });
        // Pull-to-refresh reruns the same loading path; because the layout is then refreshing, the
        // tasks' onPreExecute skips the modal progress dialog.
        mRefreshLayout.setOnRefreshListener(this::updateRecentActivity);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.checkUserInactivity(getActivity());

        // A non-empty title argument overrides the default recent activity title.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_payments_recent_activity));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is reloaded on every resume, so returning from another screen shows fresh activity.
        updateRecentActivity();
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        // International residents outside Canada get the deduction narrative dialog unless their
        // profile hides the international ledger narrative.
        if (residentProfile.isInternational() && !residentProfile.getCountryCode().equalsIgnoreCase("ca") && !residentProfile.hideIntLedgerNarrative()) {
            mBottomMenuBar.setNarrativeText(getString(R.string.payment_recent_deduct));
            mBottomMenuBar.showNarrativeDialog();
        }
    }

    @Override
    public void onStop() {
        // Cancelling here sends late results to onCancelled instead of onPostExecute. The combined
        // task is not cancelled here, so it relies on its own getView and isAdded checks.
        try {
            if (mRecentActivityTask != null) {
                mRecentActivityTask.cancel(true);
            }

            if (mPendingActivityTask != null) {
                mPendingActivityTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button acts as back.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setDateView() {
        // findFirstVisibleItemPosition returns -1 when no row is shown, which the range check
        // below rejects so the label keeps its previous text.
        final int position = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        if (position >= 0 && position < mAllPayments.size()) {
            Serializable payment = mAllPayments.get(position);
            Calendar calendar = null;
            if (payment instanceof ResidentLedger) {
                calendar = ((ResidentLedger) payment).getDate();
            } else if (payment instanceof PendingPayment) {
                calendar = ((PendingPayment) payment).getPaymentDate();
            }
            // An entry without a date falls back to today's date rather than leaving the label
            // stale.
            mDateView.setText(DateFormat.getDateInstance(DateFormat.FULL).format(calendar != null ? calendar.getTime() : new Date()));
        }
    }

    private void updateRecentActivity() {
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        // The combined task is used only for a non-null, non-international profile whose connect
        // version is at least 8.4 or who is a student guarantor, and whose Voyager version is
        // null, not "60", or uses connect plus. For example version 8.3 and not a guarantor takes
        // the two-task path, as does a null profile.
        if (profile != null && !profile.isInternational() && (profile.getVoyagerConnectVersion() >= 8.4 || profile.isStudentGuarantor()) && (profile.getVoyagerVersion() == null || !profile.getVoyagerVersion().equalsIgnoreCase("60") || profile.isUsingConnectPlus())) {
            mAllPayments.clear();
            // A replaced combined task is cancelled; its onCancelled then sees it is no longer
            // mRecentPendingActivityTask and leaves the spinner to the new task.
            if (mRecentPendingActivityTask != null) {
                mRecentPendingActivityTask.cancel(true);
            }

            mRecentPendingActivityTask = new RecentPendingActivityTask();
            mRecentPendingActivityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Both lists are emptied before the two tasks start, because each task appends its
            // results rather than replacing the list.
            mAllPayments.clear();
            mResidentLedgers.clear();

            if (mRecentActivityTask != null) {
                mRecentActivityTask.cancel(true);
            }

            mRecentActivityTask = new RecentActivityTask();
            mRecentActivityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (mPendingActivityTask != null) {
                mPendingActivityTask.cancel(true);
            }

            mPendingActivityTask = new PendingActivityTask();
            mPendingActivityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Notifying right away shows the emptied list while the tasks run.
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Renders a view for each ledger item
     */
    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ItemHolder> {
        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_payment_recent_activity, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            String description = "";
            String status = "";
            double amount = 0;
            Calendar date = null;
            // An out-of-range position yields null, which leaves empty texts and an amount of 0.
            Serializable payment = (position < 0 || position >= mAllPayments.size()) ? null : (Serializable) mAllPayments.get(position);
            if (payment instanceof ResidentLedger) {
                ResidentLedger residentLedger = (ResidentLedger) payment;
                date = residentLedger.getDate();
                description = residentLedger.getDescription();
                status = residentLedger.isPendingActivity() ? getString(R.string.payment_recent_pending) : "";
                // A nonzero amount is negated when the type is "Pay"; otherwise a nonzero charge
                // amount is used as is, and failing both the payment amount is negated. For
                // example a "Pay" entry of 100 shows as -100, and a charge of 50 as +50.
                if (residentLedger.getAmount() != 0) {
                    amount = residentLedger.getType() != null && residentLedger.getType().equalsIgnoreCase("Pay") ? -residentLedger.getAmount() : residentLedger.getAmount();
                } else if (residentLedger.getChargeAmount() != 0) {
                    amount = residentLedger.getChargeAmount();
                } else {
                    amount = -residentLedger.getPaymentAmount();
                }
            } else if (payment instanceof PendingPayment) {
                PendingPayment pendingPayment = (PendingPayment) payment;
                date = pendingPayment.getPaymentDate();
                description = pendingPayment.getNotes();
                status = getString(R.string.payment_recent_pending);
                // Pending payments are money paid in, so they are always shown negative.
                amount = -pendingPayment.getAmount();
            }

            final ResidentProfile profile = Common.getResidentProfile(getActivity());
            final NumberFormat formatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
            // Non-negative amounts get an explicit "+" prefix, so a zero amount shows as "+"
            // followed by the formatted zero.
            SpannableString amountString = new SpannableString(amount >= 0 ? "+" + formatter.format(amount) : formatter.format(amount));
            // Only the first character, the sign, is colored: negative amounts use the success
            // color, zero and positive ones the warning color.
            amountString.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getContext(), amount < 0 ? R.color.c_success_valid : R.color.warning)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final String pattern = Formatter.getLocalizedLongDateFormatPattern(getActivity());
            String ledgerDate = Formatter.fromCalendarToString(date, pattern);
            holder.mDate.setText(ledgerDate);
            holder.mHeader.setText(description);
            holder.mStatus.setText(status);
            holder.mAmount.setText(amountString);

            if (Common.IS_QA) {
                // In QA builds each row's header and amount get position-indexed content
                // descriptions for UI tests.
                holder.mHeader.setContentDescription(String.format(getString(R.string.acc_id_payment_recent_detail), position));
                holder.mAmount.setContentDescription(String.format(getString(R.string.acc_id_payment_recent_amount), position));
            }

            // The date header is hidden by default and shown only when this row's date string
            // differs from the previous row's, grouping rows by day; row 0 keeps it hidden. For
            // example rows dated the 5th, 5th, 3rd show a header only on the third row.
            holder.mDate.setVisibility(View.GONE);

            if (position > 0) {
                Serializable prevLedger = mAllPayments.get(position - 1);
                Calendar prevLedgerDate = null;
                if (prevLedger instanceof ResidentLedger) {
                    prevLedgerDate = ((ResidentLedger) prevLedger).getDate();
                } else if (prevLedger instanceof PendingPayment) {
                    prevLedgerDate = ((PendingPayment) prevLedger).getPaymentDate();
                }
                String prevLedgerDateString = Formatter.fromCalendarToString(prevLedgerDate, pattern);
                // holder.mDate holds this row's formatted date set above, so this compares both
                // rows in the same pattern.
                if (!holder.mDate.getText().toString().equals(prevLedgerDateString)) {
                    holder.mDate.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // A single row layout serves both entry types.
            return 0;
        }

        @Override
        public int getItemCount() {
            return mAllPayments.size();
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            View mContainer;
            TextView mHeader;
            TextView mDate;
            TextView mStatus;
            TextView mAmount;

            ItemHolder(@NonNull View itemView) {
                super(itemView);
                mContainer = itemView.findViewById(R.id.container_list_item_recent_activity_container);
                mHeader = itemView.findViewById(R.id.lbl_list_item_recent_activity_header);
                mAmount = itemView.findViewById(R.id.lbl_list_item_recent_activity_amount);
                mStatus = itemView.findViewById(R.id.lbl_list_item_recent_activity_status);
                mDate = itemView.findViewById(R.id.lbl_list_item_recent_activity_date);
            }
        }
    }

    /**
     * Async task that gets the recent activity for the authenticated user.
     */
    private class RecentActivityTask extends AsyncTask<Void, Void, Void> {
        private final PaymentRecentActivityGetWs mWebService = new PaymentRecentActivityGetWs();

        @Override
        protected void onPreExecute() {
            // Reset before loading so a finished pending task cannot hide the progress UI while
            // this one is still running.
            mIsActivityTaskDone = false;

            // The modal dialog is shown only when the load was not started by pull-to-refresh,
            // whose own spinner already shows progress.
            if (!mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The web service object stores results and errors itself. On failure the error
                // message or certificate code is recorded and cancel(true) routes the outcome to
                // onCancelled instead of onPostExecute; the generic catch records neither, so
                // onCancelled treats it as a plain cancellation.
                mWebService.getRecentActivity(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mIsActivityTaskDone = true;

                // Progress is cleared only when the pending task has also finished; this happens
                // before the error checks so a failed load still stops the spinner.
                if (mIsActivityTaskDone && mIsPendingTaskDone) {
                    Common.hideProgressDialog(getActivity());
                    mRefreshLayout.setRefreshing(false);
                }

                // A timeout logs the resident out and skips updating the list.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                    return;
                }

                // A non-empty error message leaves the list as it was cleared, without new
                // entries.
                if (mWebService.getErrorMessage().length() != 0) {
                    return;
                }

                mOldNarrativeOne = mWebService.getCustomNarrative();
                // The narrative combines this task's part with the pending task's last part, which
                // may still be the empty initial value.
                mBottomMenuBar.setNarrativeText(Formatter.formatCustomNarrative(mOldNarrativeOne) + Formatter.formatCustomNarrative(mOldNarrativeTwo));

                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().invalidateOptionsMenu();
                }

                // Ledgers go both into mResidentLedgers and into the shared display list.
                if (mWebService.getResidentLedgers() != null) {
                    mResidentLedgers.addAll(mWebService.getResidentLedgers());

                    mAllPayments.addAll(mWebService.getResidentLedgers());
                }

                // Sorts newest first: the comparator returns 1 when o1 is earlier, so entries
                // dated the 3rd and 5th end up as 5th, 3rd. Every entry must carry a date, since
                // the comparator dereferences both dates.
                Collections.sort(mAllPayments, (o1, o2) -> {
                    Calendar o1Date = null;
                    Calendar o2Date = null;

                    if (o1 instanceof PendingPayment) {
                        o1Date = ((PendingPayment) o1).getPaymentDate();
                    } else if (o1 instanceof ResidentLedger) {
                        o1Date = ((ResidentLedger) o1).getDate();
                    }

                    if (o2 instanceof PendingPayment) {
                        o2Date = ((PendingPayment) o2).getPaymentDate();
                    } else if (o2 instanceof ResidentLedger) {
                        o2Date = ((ResidentLedger) o2).getDate();
                    }

                    return o1Date.before(o2Date) ? 1 : o1Date.after(o2Date) ? -1 : 0;
                });

                // The adapter is refreshed after each task's results are merged, so the list can
                // update twice in the two-task path.
                mRecyclerView.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A certificate error shows a dialog whose action starts a fresh task; the done
                // flag stays false meanwhile, so the progress UI stays up until the retry
                // completes.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mRecentActivityTask = new RecentActivityTask();
                        mRecentActivityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // Any other cancellation, including one from onStop or a replacing refresh,
                    // counts as finished so the progress UI can be cleared.
                    mIsActivityTaskDone = true;

                    if (mIsActivityTaskDone && mIsPendingTaskDone) {
                        mRefreshLayout.setRefreshing(false);
                        Common.hideProgressDialog(getActivity());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Async task that gets the pending activity for the authenticated user.
     */
    private class PendingActivityTask extends AsyncTask<Void, Void, Void> {
        private final PaymentPendingActivityWs mWebService = new PaymentPendingActivityWs();

        @Override
        protected void onPreExecute() {
            // Same dialog rule as the recent activity task: skipped during pull-to-refresh.
            if (!mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }

            mIsPendingTaskDone = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Errors are recorded on the web service and the task is cancelled, exactly as in
                // the recent activity task.
                mWebService.getPendingActivity(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mIsPendingTaskDone = true;

                // Progress is cleared only once both parallel tasks are done, whichever finishes
                // last.
                if (mIsPendingTaskDone && mIsActivityTaskDone) {
                    mRefreshLayout.setRefreshing(false);
                    Common.hideProgressDialog(getActivity());
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                    return;
                }

                if (mWebService.getErrorMessage().length() != 0) {
                    return;
                }

                // Stores the pending part of the narrative so the recent activity task can combine
                // it with its own.
                mOldNarrativeTwo = mWebService.getCustomNarrative();
                mBottomMenuBar.setNarrativeText(Formatter.formatCustomNarrative(mOldNarrativeOne) + Formatter.formatCustomNarrative(mOldNarrativeTwo));

                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().invalidateOptionsMenu();
                }

                if (mWebService.getPendingPayments() != null) {
                    // Pending payments are appended after any ledgers already present and the
                    // whole list is re-sorted newest first with the same comparator; if the
                    // service returns no list, the order is left unchanged.
                    mAllPayments.addAll(mWebService.getPendingPayments());

                    Collections.sort(mAllPayments, (o1, o2) -> {
                        Calendar o1Date = null;
                        Calendar o2Date = null;

                        if (o1 instanceof PendingPayment) {
                            o1Date = ((PendingPayment) o1).getPaymentDate();
                        } else if (o1 instanceof ResidentLedger) {
                            o1Date = ((ResidentLedger) o1).getDate();
                        }

                        if (o2 instanceof PendingPayment) {
                            o2Date = ((PendingPayment) o2).getPaymentDate();
                        } else if (o2 instanceof ResidentLedger) {
                            o2Date = ((ResidentLedger) o2).getDate();
                        }

                        return o1Date.before(o2Date) ? 1 : o1Date.after(o2Date) ? -1 : 0;
                    });
                }

                mRecyclerView.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // On a certificate error the dialog offers a retry with a new pending task,
                // leaving mIsPendingTaskDone false until it finishes.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mPendingActivityTask = new PendingActivityTask();
                        mPendingActivityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // Other cancellations mark the pending side done so the shared progress check
                    // can succeed.
                    mIsPendingTaskDone = true;

                    if (mIsPendingTaskDone && mIsActivityTaskDone) {
                        Common.hideProgressDialog(getActivity());
                        mRefreshLayout.setRefreshing(false);
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Async task that gets the combined recent + pending activity for the authenticated user.
     */
    private class RecentPendingActivityTask extends AsyncTask<Void, Void, Void> {
        private final PaymentRecentPendingActivityGetWs mWebService = new PaymentRecentPendingActivityGetWs();

        @Override
        protected void onPreExecute() {
            // This path uses no done flags, since a single task covers both ledger and pending
            // entries.
            if (!mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getRecentPendingActivity(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // A destroyed view means the fragment's widgets are gone, so results are dropped.
                if (getView() == null) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());

                // mResidentLedgers is refilled only on success; on timeout or error it stays
                // empty, so nothing is appended below and the list remains as cleared by
                // updateRecentActivity.
                mResidentLedgers.clear();

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed();
                } else {
                    mBottomMenuBar.setNarrativeText(mWebService.getCustomNarrative());
                    // Assumes the service returns a ledger list on success; an exception here is
                    // caught below, logged and handled like a failure.
                    mResidentLedgers.addAll(mWebService.getResidentLedgers());
                }

                // Entries are appended in the order the service returns them; this path does not
                // sort.
                mAllPayments.addAll(mResidentLedgers);

                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().invalidateOptionsMenu();
                }

                mRecyclerView.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
                Common.logException(e);
                // Any failure while applying results still clears the progress dialog and refresh
                // spinner.
                onAsyncTaskFailed();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Only the current, attached task clears the progress UI, so a task replaced by a
                // newer refresh does not stop the newer one's spinner.
                if (isAdded() && mRecentPendingActivityTask == this) {
                    onAsyncTaskFailed();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Clears both progress indicators, but only while the fragment still has a view, because
         * mRefreshLayout belongs to that view.
         */
        private void onAsyncTaskFailed() {
            try {
                if (getView() != null) {
                    Common.hideProgressDialog(getActivity());
                    mRefreshLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

}
