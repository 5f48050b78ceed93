/*
 * Loads the resident's packages from a web service on a background task into mPackages, which a
 * RecyclerView adapter renders as one row per package, with a label shown when the list is empty.
 * Creating the view, pull-to-refresh, a certificate retry, a return from the detail screen and a
 * restart after an interrupted load all go through loadPackages, which cancels any running load
 * before starting another. onStop cancels an unfinished load and sets a flag so onStart loads
 * again. Tapping a row adds the detail fragment over the list, with this fragment as its target.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.Package;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.webservices.ConciergePackagesGetWs;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * Concierge: the resident's package deliveries (opened in BlankActivity). A package opens its
 * detail screen (ConciergePackageFragment) over the list, which reports back here once its pickup
 * was authorized; the list then reloads.
 */
public class ConciergePackagesFragment extends Fragment {
    /**
     * Final so the adapter always reads the same instance; its contents are replaced only after a
     * successful load, so a failed load leaves the earlier list showing.
     */
    private final ArrayList<Package> mPackages = new ArrayList<>();
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private TextView mEmptyLabel;
    /**
     * The latest load; a cancelled AsyncTask gets onCancelled instead of onPostExecute, so a
     * superseded load cannot overwrite the list.
     */
    private PackagesGetTask mPackagesGetTask;
    /**
     * Set by onStop when a load was cut short, and consumed once by onStart.
     */
    private boolean mReloadOnStart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_concierge_packages, container, false);
        mRefreshLayout = view.findViewById(R.id.refresh_fragment_concierge_packages);
        // Pull-to-refresh uses the same load; onPreExecute skips the progress dialog then because
        // the refresh spinner already shows.
        mRefreshLayout.setOnRefreshListener(this::loadPackages);
        mEmptyLabel = view.findViewById(R.id.lbl_fragment_concierge_packages_empty);
        mRecyclerView = view.findViewById(R.id.list_fragment_concierge_packages);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(new PackageAdapter());
        loadPackages();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-empty title argument wins; a missing, null or empty one falls back to the screen's
        // own title.
        String title = getArguments() != null ? getArguments().getString(BlankActivity.BUNDLE_KEY_FRAGMENT_TITLE) : null;
        Common.setCustomTitle(getActivity(), title != null && !title.isEmpty() ? title : getString(R.string.menu_concierge_package_deliveries), false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared before loading, so the reload happens once per interrupted load and not on every
        // later start.
        if (mReloadOnStart) {
            mReloadOnStart = false;
            loadPackages();
        }
    }

    @Override
    public void onStop() {
        // Only an unfinished load needs resuming. Because cancelling keeps onPostExecute from
        // running, the progress dialog and the refresh spinner it would have hidden are hidden
        // here instead.
        if (mPackagesGetTask != null && mPackagesGetTask.getStatus() != AsyncTask.Status.FINISHED) {
            mPackagesGetTask.cancel(true);
            Common.hideProgressDialog(getActivity());
            mRefreshLayout.setRefreshing(false);
            mReloadOnStart = true;
        }
        super.onStop();
    }

    /** Returns from the package's detail screen to this list, which reloads. */
    public void onAuthorizePackageRelease() {
        // The detail screen is popped only while attached and with an entry on the back stack; the
        // list reloads either way.
        if (isAdded() && getParentFragmentManager().getBackStackEntryCount() > 0)
            getParentFragmentManager().popBackStack();
        loadPackages();
    }

    private void loadPackages() {
        // Cancelling first means that when loads overlap, only the newest can update the list.
        if (mPackagesGetTask != null)
            mPackagesGetTask.cancel(true);
        mPackagesGetTask = new PackagesGetTask();
        mPackagesGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openPackage(Package item) {
        ConciergePackageFragment fragment = ConciergePackageFragment.newInstance(item);
        // Set so the detail screen can reach this list as its target.
        fragment.setTargetFragment(this, 0);
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        // Added rather than replaced, so the list keeps its views and state beneath; the back
        // stack entry lets Back, or the pop in onAuthorizePackageRelease, return to it.
        transaction.add(R.id.container_activity_blank_content, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @SuppressLint("StaticFieldLeak")
    private class PackagesGetTask extends AsyncTask<Void, Void, Void> {
        private final ConciergePackagesGetWs mWebService = new ConciergePackagesGetWs();

        @Override
        protected void onPreExecute() {
            // The progress dialog appears only for loads not started by pull-to-refresh.
            if (!mRefreshLayout.isRefreshing())
                Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The results are read back in onPostExecute through the no-argument getPackages.
                mWebService.getPackages(getActivity());
            } catch (RentCafeResidentException e) {
                // Failures stay on the web service object as a message or an error code instead of
                // leaving the background thread.
                mWebService.setErrorMessage(e.getMessage());
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
            } catch (Exception e) {
                Common.logException(e);
                mWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null view means the list's views were destroyed, so there is nothing to update.
            if (getView() == null)
                return;
            Common.hideProgressDialog(getActivity());
            mRefreshLayout.setRefreshing(false);
            // Error codes are tested before the message; a certificate error offers a full reload
            // as its retry.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
            } else if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                Common.getInvalidCertificateAlertDialog(getActivity(), ConciergePackagesFragment.this::loadPackages).show();
            } else if (!mWebService.getErrorMessage().isEmpty()) {
                Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
            } else {
                // Clearing before adding replaces the whole list, so packages no longer returned
                // disappear.
                mPackages.clear();
                mPackages.addAll(mWebService.getPackages());
                // The whole data set changes at once, so the adapter is told to rebind everything.
                mRecyclerView.getAdapter().notifyDataSetChanged();
                mEmptyLabel.setVisibility(mPackages.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    private class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageHolder> {
        class PackageHolder extends RecyclerView.ViewHolder {
            final TextView mTitle;
            final TextView mDetail;

            PackageHolder(View view) {
                super(view);
                mTitle = view.findViewById(R.id.lbl_list_item_concierge_package_title);
                mDetail = view.findViewById(R.id.lbl_list_item_concierge_package_detail);
            }
        }

        @Override
        public PackageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PackageHolder(LayoutInflater.from(getContext()).inflate(R.layout.list_item_concierge_package, parent, false));
        }

        @Override
        public void onBindViewHolder(PackageHolder holder, int position) {
            Package item = mPackages.get(position);
            // An inbound package reads as the pick-up text, otherwise the drop-off text, then " ·
            // " and its source.
            holder.mTitle.setText(getString(item.isInbound() ? R.string.concierge_package_pick_up : R.string.concierge_package_drop_off) + " · " + item.getSource());
            // An inbound package whose status is "Closed" in any letter case shows the picked-up
            // text; otherwise an authorized package shows the authorized text; otherwise the
            // server's status is shown as is. For example, an outbound, unauthorized package with
            // status "Closed" shows "Closed".
            String status = item.isInbound() && item.getStatus().equalsIgnoreCase("Closed") ? getString(R.string.concierge_package_picked_up)
                    : item.isAuthorizedForPickup() ? getString(R.string.concierge_package_authorized) : item.getStatus();
            holder.mDetail.setText(Formatter.fromCalendarToString(item.getPackageDate(), Formatter.getLocalizedLongDateFormatPattern(getActivity())) + " · " + status);
            // Set on every bind because holders are reused for other positions; the lambda
            // captures the item bound at that moment.
            holder.itemView.setOnClickListener(v -> openPackage(item));
        }

        @Override
        public int getItemCount() {
            return mPackages.size();
        }
    }
}
