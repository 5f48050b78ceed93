package com.evremex.systems.rentcafe.resident.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.CheckDetail;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.webservices.CheckScanDepositSummaryGetWs;

/**
 * The details of one deposited check, picked in CheckScanDepositSummaryFragment: read again from
 * CheckScanDepositSummaryGetWs with its id.
 */
public class CheckScanDetailReviewFragment extends PlainScreenFragment {
    private static final String BUNDLE_KEY_CHECK_ID = "bundle_key_check_id";

    private TextView mDetailLabel;

    public static CheckScanDetailReviewFragment newInstance(long checkId) {
        CheckScanDetailReviewFragment fragment = new CheckScanDetailReviewFragment();
        Bundle args = new Bundle();
        args.putLong(BUNDLE_KEY_CHECK_ID, checkId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_checkscan_check_deposit_summary;
    }

    @Override
    protected void addContent(LinearLayout content) {
        mDetailLabel = addText(content, "");
        mDetailLabel.setId(R.id.lbl_fragment_checkscan_detail_review);
        new CheckDetailGetTask(getArguments() != null ? getArguments().getLong(BUNDLE_KEY_CHECK_ID) : 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class CheckDetailGetTask extends AsyncTask<Void, Void, Void> {
        private final CheckScanDepositSummaryGetWs mWebService = new CheckScanDepositSummaryGetWs();
        private final long mCheckId;

        CheckDetailGetTask(long checkId) {
            mCheckId = checkId;
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getCheckDepositsWs(getActivity(), (int) mCheckId);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
            } catch (Exception e) {
                Common.logException(e);
                mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() == null || !isAdded())
                return;
            Common.hideProgressDialog(getActivity());
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
            } else if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                Common.getInvalidCertificateAlertDialog(getActivity(), () -> new CheckDetailGetTask(mCheckId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)).show();
            } else if (!mWebService.getErrorMessage().isEmpty()) {
                Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
            } else {
                for (CheckDetail check : mWebService.getCheckDetails()) {
                    int status = check.getIsDeleted() ? R.string.checkscan_check_status_deleted
                            : check.getIsProcessed() ? R.string.checkscan_check_status_processed : R.string.checkscan_check_status_submitted;
                    mDetailLabel.setText(getString(R.string.checkscan_detail, check.getCheckNo(), check.getDateReceived(),
                            Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(check.getDepositAmount()), check.getCtrlNo(),
                            getString(status) + (check.getIsDeleted() && check.getDeletedReason() != null ? " " + check.getDeletedReason() : "")));
                }
            }
        }
    }
}
