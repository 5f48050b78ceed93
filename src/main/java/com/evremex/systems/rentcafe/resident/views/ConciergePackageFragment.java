/*
 * Shows the read-only details of one concierge package passed in through the fragment arguments,
 * and lets the resident authorize contactless pickup of an inbound package that is not yet
 * authorized. onCreate reads the serialized Package back, and onCreateView fills disabled
 * FormEditText fields from it and wires the tracking link and the authorize button. The button
 * starts an AuthorizePickupTask on the thread pool, which shows a progress dialog and calls the
 * web service. When the call fails, the task cancels itself so onCancelled reports the error,
 * while onPostExecute handles the result of a completed call. onStop cancels any task that is
 * still pending.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.Package;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.webservices.ConciergePackageAuthorizePickupWs;

import java.util.TimeZone;

public class ConciergePackageFragment extends Fragment {

    public static final String FRAGMENT_NAME = "concierge_package_delivery";
    /**
     * Key shared by newInstance and onCreate, so the two must agree for the package to be read
     * back.
     */
    private static final String BUNDLE_KEY_PACKAGE_DELIVERY_DETAIL = "concierge_package_delivery";

    /**
     * Never null once onCreate has run, so the view, lifecycle and task code dereference it
     * without checks.
     */
    private Package mPackage;
    /**
     * Holds the latest task so the click handler and onStop can cancel it before a new request or
     * on stop.
     */
    private ConciergePackageFragment.AuthorizePickupTask mAuthorizePickupTask;

    /**
     * Stores the package as a Serializable argument so it survives recreation, where the framework
     * uses the no-arg constructor and onCreate reads it back.
     */
    public static ConciergePackageFragment newInstance(Package packageDelivery) {
        ConciergePackageFragment mFragment = new ConciergePackageFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_PACKAGE_DELIVERY_DETAIL, packageDelivery);
        mFragment.setArguments(args);
        return mFragment;
    }


    /**
     * The unstarted task gives onStop something to cancel, but each click replaces it before
     * executing, because an AsyncTask instance can run only once.
     */
    public ConciergePackageFragment() {
        // Required empty public constructor
        mAuthorizePickupTask = new AuthorizePickupTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        if (getArguments() != null) {
            mPackage = (Package) (getArguments().getSerializable(BUNDLE_KEY_PACKAGE_DELIVERY_DETAIL));
        }

        // Falls back to an empty Package so later code never meets a null, and the screen then
        // shows that object's default values.
        if (mPackage == null) {
            mPackage = new Package();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.fragment_concierge_package_delivery, container, false);

        FormEditText mPackageIDEditText = mView.findViewById(R.id.txt_fragment_concierge_package_id);
        // isInbound chooses the wording for the title, the date, the location, the status and the
        // screen title: delivery and pick-up for inbound packages, drop-off otherwise.
        mPackageIDEditText.setTitle(getString(mPackage.isInbound() ? R.string.concierge_package_delivery : R.string.concierge_package_drop_offs));
        mPackageIDEditText.setValue(String.valueOf(mPackage.getPackageId()));
        // Each field is disabled and made non-editable because this screen only displays data.
        mPackageIDEditText.setEnabled(false);
        mPackageIDEditText.setEditable(false);

        FormEditText mSourceEditText = mView.findViewById(R.id.txt_fragment_concierge_package_shipper);
        mSourceEditText.setValue(mPackage.getSource());
        mSourceEditText.setEnabled(false);
        mSourceEditText.setEditable(false);

        SpannableString barcode = new SpannableString(mPackage.getBarcode());
        // Underlines the whole barcode, from 0 to its length. Together with the blue text, this
        // makes it look like a link even when no tracking URL is attached.
        barcode.setSpan(new UnderlineSpan(), 0, barcode.length(), 0);
        FormEditText mBarcodeEditText = mView.findViewById(R.id.txt_fragment_concierge_package_tracking);
        mBarcodeEditText.setEnabled(false);
        mBarcodeEditText.setEditable(false);
        mBarcodeEditText.setValue(barcode);
        mBarcodeEditText.getEditText().setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.blue));

        // Attaches the tap handler only for a non-empty tracking URL, which must therefore never
        // be null here.
        if (mPackage.getBarcodeTrackingURL().length() > 0) {

            mBarcodeEditText.setOnClickListener(mView1 -> {
                Uri webPage = Uri.parse(mPackage.getBarcodeTrackingURL());
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webPage);
                // Opens the browser only if some activity can handle the view intent, so a tap
                // does nothing instead of throwing when none exists.
                if (webIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(webIntent);
                }
            });
        }

        // Joins the localized date and time patterns with a space, giving one pattern for the full
        // timestamp.
        String timeFormat = Formatter.getLocalizedDatePattern(getActivity()) + " " + Formatter.getLocalizedTimeFormatPattern(getActivity());
        FormEditText mDateEditText = mView.findViewById(R.id.txt_fragment_concierge_package_delivery_date);
        mDateEditText.setTitle(getString(mPackage.isInbound() ? R.string.concierge_package_delivery_date : R.string.concierge_package_drop_off_date));
        // Appends the device zone's short name. The daylight flag is true only for a non-null date
        // inside daylight time, so in a US Eastern zone a July date ends in EDT, and a January or
        // null date ends in EST.
        mDateEditText.setValue(String.format("%s %s"
                , Formatter.fromCalendarToString(mPackage.getPackageDate(), timeFormat)
                , TimeZone.getDefault().getDisplayName(mPackage.getPackageDate() != null && TimeZone.getDefault().inDaylightTime(mPackage.getPackageDate().getTime()), TimeZone.SHORT)));
        mDateEditText.setEnabled(false);
        mDateEditText.setEditable(false);

        FormEditText mLocationEditText = mView.findViewById(R.id.txt_fragment_concierge_package_pick_up_location);
        mLocationEditText.setTitle(getString(mPackage.isInbound() ? R.string.concierge_package_pick_up_location : R.string.concierge_package_drop_off_location));
        mLocationEditText.setValue(mPackage.getLocation());
        mLocationEditText.setEnabled(false);
        mLocationEditText.setEditable(false);

        FormEditText mQuantityEditText = mView.findViewById(R.id.txt_fragment_concierge_package_number_of_items);
        mQuantityEditText.setValue(Integer.toString(mPackage.getQuantity()));
        mQuantityEditText.setEnabled(false);
        mQuantityEditText.setEditable(false);

        FormEditText mStatusEditText = mView.findViewById(R.id.txt_fragment_concierge_package_status);
        // An inbound package with status "Closed", in any case, shows the picked-up string, and
        // any other status shows as stored, so getStatus must not be null.
        mStatusEditText.setValue(mPackage.isInbound() && mPackage.getStatus().equalsIgnoreCase("Closed") ? getString(R.string.concierge_package_picked_up) : mPackage.getStatus());
        mStatusEditText.setEnabled(false);
        mStatusEditText.setEditable(false);

        FormEditText mSentByEditText = mView.findViewById(R.id.txt_fragment_concierge_package_picked_up_by);
        // The picked-up-by field is shown only under that same inbound-and-closed condition.
        mSentByEditText.setVisibility((mPackage.isInbound() && mPackage.getStatus().equalsIgnoreCase("Closed")) ? View.VISIBLE : View.GONE);
        mSentByEditText.setValue(mPackage.getPickedUpBy());
        mSentByEditText.setEnabled(false);
        mSentByEditText.setEditable(false);


        FormEditText mAuthorizedForPickupEditText = mView.findViewById(R.id.txt_fragment_concierge_package_authorized_by);
        FormEditText mPickupAuthorizedDateEditText = mView.findViewById(R.id.txt_fragment_concierge_package_authorized_date);

        // Three cases: an authorized package shows who authorized it and when, an inbound one
        // shows the authorize button instead, and an outbound one hides both fields. The button's
        // visibility is set only in the inbound branch.
        if (mPackage.isAuthorizedForPickup()) {
            mAuthorizedForPickupEditText.setVisibility(View.VISIBLE);
            mPickupAuthorizedDateEditText.setVisibility(View.VISIBLE);
            mAuthorizedForPickupEditText.setValue(mPackage.getAuthorizedForPickupBy());
            mPickupAuthorizedDateEditText.setValue(Formatter.fromCalendarToString(mPackage.getAuthorizedForPickupDate(), Formatter.getLocalizedLongDateFormatPattern(getActivity())));
        } else if (mPackage.isInbound()) {
            mAuthorizedForPickupEditText.setVisibility(View.GONE);
            mPickupAuthorizedDateEditText.setVisibility(View.GONE);
            final ResidentProfile mResidentProfile = Common.getResidentProfile(getActivity());

            View mAuthorizeButton = mView.findViewById(R.id.btn_fragment_concierge_package_release);
            // mutate gives this button its own drawable, so the tint does not change other views
            // that share the same background state.
            mAuthorizeButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
            // The button shows only when the profile enables contactless pickup authorization and
            // the version is at least 13.6.
            mAuthorizeButton.setVisibility(mResidentProfile.isEnableConciergeContactlessPickupAuth() && mResidentProfile.getVoyagerConnectVersion() >= 13.6 ? View.VISIBLE : View.GONE);
            mAuthorizeButton.setOnClickListener(view -> {
                // Re-checks the same conditions when clicked before sending any request.
                if (!mPackage.isAuthorizedForPickup() && (mResidentProfile.isEnableConciergeContactlessPickupAuth() && mResidentProfile.getVoyagerConnectVersion() >= 13.6)) {
                    if (mAuthorizePickupTask != null) {
                        // Cancels the earlier task so that at most one authorization request from
                        // this fragment is pending.
                        mAuthorizePickupTask.cancel(true);
                    }

                    mAuthorizePickupTask = new AuthorizePickupTask();
                    // The thread pool executor lets this task run alongside other AsyncTasks
                    // instead of waiting in the serial queue.
                    mAuthorizePickupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        } else {
            mAuthorizedForPickupEditText.setVisibility(View.GONE);
            mPickupAuthorizedDateEditText.setVisibility(View.GONE);
        }

        // QA builds only: gives the six detail fields content descriptions from identifier
        // strings.
        if (Common.IS_QA) {
            mView.findViewById(R.id.txt_fragment_concierge_package_id).setContentDescription(getString(R.string.acc_id_concierge_package_id));
            mView.findViewById(R.id.txt_fragment_concierge_package_shipper).setContentDescription(getString(R.string.acc_id_concierge_package_source));
            mView.findViewById(R.id.txt_fragment_concierge_package_delivery_date).setContentDescription(getString(R.string.acc_id_concierge_package_date));
            mView.findViewById(R.id.txt_fragment_concierge_package_pick_up_location).setContentDescription(getString(R.string.acc_id_concierge_package_location));
            mView.findViewById(R.id.txt_fragment_concierge_package_number_of_items).setContentDescription(getString(R.string.acc_id_concierge_package_item_count));
            mView.findViewById(R.id.txt_fragment_concierge_package_status).setContentDescription(getString(R.string.acc_id_concierge_package_status));
        }


        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());
        Common.checkUserInactivity(getActivity());
        // The screen title also depends on isInbound: pick-up for inbound packages, drop-off
        // otherwise.
        Common.setCustomTitle(getActivity(), getString(mPackage.isInbound() ? R.string.concierge_package_pick_up : R.string.concierge_package_drop_off));
        Window window = getActivity().getWindow();
        // setStatusBarColor has effect only while the window draws the system bar backgrounds, so
        // the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStop() {
        //Cancel the pickup authorization request
        try {
            // cancel(true) may interrupt the worker, and onCancelled then runs instead of
            // onPostExecute. Exceptions are caught so that super.onStop always runs.
            if (mAuthorizePickupTask != null)
                mAuthorizePickupTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * As an inner class, the task reads mPackage and calls fragment methods such as getActivity,
     * getView and isAdded.
     */
    @SuppressLint("StaticFieldLeak")
    private class AuthorizePickupTask extends AsyncTask<Void, Void, Void> {

        /**
         * One web service object per task carries the error code and message from doInBackground
         * to the UI-thread callbacks.
         */
        private final ConciergePackageAuthorizePickupWs mWebService;

        AuthorizePickupTask() {
            mWebService = new ConciergePackageAuthorizePickupWs();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. The dialog is hidden again in
            // onPostExecute or onCancelled.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.authorizeContactlessPickup(getActivity(), mPackage.getPackageId());
            } catch (RentCafeResidentException e) {
                // Each failure cancels the task, so onCancelled shows the recorded message or
                // certificate error. A generic exception records neither, so in that case the
                // dialog is only hidden.
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException certificateException) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nada) {
            try {
                // Stops when the view is gone, because the Snackbar and dialog below need it.
                if (getView() == null)
                    return;

                Common.hideProgressDialog(getActivity());

                // A timeout logs the user out. Any non-empty message other than "true", in any
                // case, is shown as an error. Anything else, an empty message or "true", counts as
                // success.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0 && mWebService.getErrorMessage().compareToIgnoreCase("true") != 0) {
                    Snackbar snackbar = Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG);
                    snackbar.show();
                } else {
                    Common.showConfirmationDialog(getContext()
                            , new SpannableString(getString(R.string.concierge_package_release_title))
                            , ""
                            , null
                            , true
                            , null
                            , null
                            , getString(R.string.done).toUpperCase()
                            , view -> {
                                // Notifies the list fragment that was set as the target fragment,
                                // so it can react to the release. instanceof already rules out
                                // null.
                                if (getTargetFragment() != null && getTargetFragment() instanceof ConciergePackagesFragment) {
                                    ((ConciergePackagesFragment) getTargetFragment()).onAuthorizePackageRelease();
                                }
                            });
                }

            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Skips all UI work when the fragment is no longer added to an activity.
                if (!isAdded())
                    return;

                Common.hideProgressDialog(getActivity());

                // A certificate error shows an alert whose callback retries with a fresh task,
                // replacing the field so onStop can still cancel the retry.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        //Reset Async Task
                        mAuthorizePickupTask = new AuthorizePickupTask();
                        mAuthorizePickupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                else if (getView() != null && mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0)
                    Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

}
