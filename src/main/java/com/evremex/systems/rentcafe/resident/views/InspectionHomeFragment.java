/*
 * Shows the state of the resident's inspection form and a way to start it. onCreateView inflates
 * the layout and starts InspectionInfoTask. onStop cancels an unfinished task, and onStart starts
 * a new one when the last one was cancelled, so an interrupted fetch runs again when the screen
 * returns. The task's result drives the status text and whether the start button shows. Start
 * opens InspectionTermsFragment on the back stack with an InspectionForm carrying the server's
 * form type.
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

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.InspectionInfoGetWs;
import com.google.android.material.snackbar.Snackbar;

/**
 * Start of the move-in / move-out inspection (opened in BlankActivity and from the announcement
 * popup): the state of the resident's form from the server, and the way to its terms and signature.
 */
public class InspectionHomeFragment extends Fragment {
    private TextView mStatusLabel;
    private View mStartButton;
    /**
     * The current fetch. It is replaced on restart in onStart and on the certificate retry, so
     * onStop always cancels the newest one.
     */
    private InspectionInfoTask mInspectionInfoTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inspection_home, container, false);
        mStatusLabel = view.findViewById(R.id.lbl_fragment_inspection_home_status);
        mStartButton = view.findViewById(R.id.btn_fragment_inspection_home_start);
        // Started per view, so coming back from the terms via the back stack, which recreates the
        // view, fetches the state again.
        mInspectionInfoTask = new InspectionInfoTask();
        mInspectionInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title from BlankActivity's arguments; null or empty falls back to menu_inspection_form.
        String title = getArguments() != null ? getArguments().getString(BlankActivity.BUNDLE_KEY_FRAGMENT_TITLE) : null;
        Common.setCustomTitle(getActivity(), title != null && !title.isEmpty() ? title : getString(R.string.menu_inspection_form), false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a cancelled task is restarted. One that finished keeps its result, and the one just
        // started in onCreateView is not cancelled, so it is not started twice.
        if (mInspectionInfoTask != null && mInspectionInfoTask.isCancelled()) {
            mInspectionInfoTask = new InspectionInfoTask();
            mInspectionInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onStop() {
        // A cancelled AsyncTask never reaches onPostExecute, so the progress dialog is hidden here
        // instead.
        if (mInspectionInfoTask != null && mInspectionInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
            mInspectionInfoTask.cancel(true);
            Common.hideProgressDialog(getActivity());
        }
        super.onStop();
    }

    private void openTerms(InspectionForm form) {
        // The replace uses BlankActivity's content container and goes on the back stack, so Back
        // returns to this screen.
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.container_activity_blank_content, InspectionTermsFragment.newInstance(form), InspectionTermsFragment.FRAGMENT_NAME);
        transaction.addToBackStack(InspectionTermsFragment.FRAGMENT_NAME);
        transaction.commit();
    }

    @SuppressLint("StaticFieldLeak")
    private class InspectionInfoTask extends AsyncTask<Void, Void, Void> {
        /**
         * One web-service object per task, so a retry starts with empty error fields.
         */
        private final InspectionInfoGetWs mWebService = new InspectionInfoGetWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getInspectionFormInfo(getActivity());
            } catch (RentCafeResidentException e) {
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
            // If the view is gone, the result is dropped.
            if (getView() == null)
                return;
            Common.hideProgressDialog(getActivity());
            // Order matters: timeout, then certificate, then message. Only a clean answer reaches
            // the status logic below.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
                return;
            } else if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                // The retry replaces mInspectionInfoTask, so onStop and onStart track the new
                // task.
                Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                    mInspectionInfoTask = new InspectionInfoTask();
                    mInspectionInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }).show();
                return;
            } else if (!mWebService.getErrorMessage().isEmpty()) {
                Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                return;
            }

            // Either a property or a company setup counts, and the same goes for a submission.
            boolean hasSetup = mWebService.hasPropertySetup() || mWebService.hasCompanySetup();
            boolean hasSubmitted = mWebService.hasSubmittedProperty() || mWebService.hasSubmittedCompany();
            // Any type other than MoveOut is called "move-in"; the name is inserted into the
            // in-progress and ready texts.
            String formName = mWebService.getFormType() == Common.InspectionType.MoveOut ? "move-out" : "move-in";
            // A submission wins over everything else: submitted with an inspection in progress
            // still shows inspection_submitted.
            if (hasSubmitted)
                mStatusLabel.setText(R.string.inspection_submitted);
            else if (!hasSetup && !mWebService.hasInProgressInspection())
                mStatusLabel.setText(R.string.inspection_not_available);
            else
                mStatusLabel.setText(getString(mWebService.hasInProgressInspection() ? R.string.inspection_in_progress : R.string.inspection_ready, formName));

            // Example: not submitted, no setup, in progress, so the button shows. Submitted, so it
            // is gone whatever else is set.
            boolean canStart = !hasSubmitted && (hasSetup || mWebService.hasInProgressInspection());
            mStartButton.setVisibility(canStart ? View.VISIBLE : View.GONE);
            // The form handed to the terms carries only the form type taken from this answer.
            InspectionForm form = new InspectionForm();
            form.setFormType(mWebService.getFormType());
            mStartButton.setOnClickListener(v -> openTerms(form));
        }
    }
}
