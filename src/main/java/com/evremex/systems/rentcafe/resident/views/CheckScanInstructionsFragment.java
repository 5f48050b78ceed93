/*
 * Collects a check's amount and number, launches the scanning activity for a result, and on
 * RESULT_OK submits the typed values with the front and back images held in CheckImageSingleton on
 * a background task. The task never throws out of the background thread; it turns each failure
 * into an error code or message on its web service object, which onPostExecute reads to choose the
 * outcome. A timeout logs out, a certificate error offers a retry with the same values, any other
 * message is shown, and success clears the stored images and both fields.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.CheckImageSingleton;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.CheckScanSubmitWs;

/**
 * Instructions shown before scanning a check (opened in BlankActivity): the resident enters the
 * amount and the check number, CheckScanActivity takes the front and back pictures into
 * CheckImageSingleton, and the check is then submitted for deposit.
 */
public class CheckScanInstructionsFragment extends PlainScreenFragment {
    /**
     * Matched in onActivityResult, so only a scan launched by this screen's button can start a
     * submit.
     */
    private static final int REQUEST_CODE_SCAN_CHECK = 1;

    /**
     * Created in addContent, read when the scan result arrives, and emptied after a successful
     * submit.
     */
    private EditText mAmountText;
    private EditText mCheckNumText;

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_checkscan_scan_checks;
    }

    @Override
    protected void addContent(LinearLayout content) {
        addText(content, getString(R.string.checkscan_instructions));
        // The decimal flag lets amounts such as 125.50 be typed; the text is passed to the web
        // service as typed, without parsing.
        mAmountText = addField(content, R.id.txt_fragment_checkscan_instructions_amount, R.string.checkscan_amount, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mCheckNumText = addField(content, R.id.txt_fragment_checkscan_instructions_check_num, R.string.checkscan_check_number, InputType.TYPE_CLASS_NUMBER);
        Button scanButton = new Button(getContext());
        scanButton.setId(R.id.btn_fragment_checkscan_instructions_scan);
        scanButton.setText(R.string.checkscan_scan);
        // Started for a result rather than plainly, so onActivityResult learns whether the scan
        // completed.
        scanButton.setOnClickListener(view -> startActivityForResult(new Intent(getActivity(), CheckScanActivity.class), REQUEST_CODE_SCAN_CHECK));
        content.addView(scanButton);
    }

    /**
     * Builds one input row and returns it so the caller can keep a reference for reading later.
     */
    private EditText addField(LinearLayout content, int id, int hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setId(id);
        field.setHint(hint);
        field.setInputType(inputType);
        content.addView(field);
        return field;
    }

    /**
     * CheckScanActivity sets RESULT_OK only once the back has been saved after the front, so a scan
     * left after one side submits nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SCAN_CHECK && resultCode == Activity.RESULT_OK) {
            // The texts are read here on the main thread and handed to the task, so the background
            // work never touches views; the thread pool lets it run beside other AsyncTasks
            // instead of queuing on the default serial executor.
            new CheckSubmitTask(mCheckNumText.getText().toString(), mAmountText.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class CheckSubmitTask extends AsyncTask<Void, Void, Void> {
        /**
         * One web service object per task carries both the call and its error state from
         * doInBackground to onPostExecute, so each retry starts with fresh error state.
         */
        private final CheckScanSubmitWs mWebService = new CheckScanSubmitWs();
        /**
         * Kept so a certificate retry can resend exactly the values of this attempt.
         */
        private final String mCheckNo;
        private final String mAmount;

        CheckSubmitTask(String checkNo, String amount) {
            mCheckNo = checkNo;
            mAmount = amount;
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The images are read at submit time, so they are whatever the scan last stored;
                // they are cleared only on success, so a retry finds them still there.
                CheckImageSingleton images = CheckImageSingleton.getInstance();
                mWebService.submitCheck(getActivity(), mCheckNo, mAmount, images.getFrontImage(), images.getBackImage());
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
            // The task can finish after the fragment has left its activity; then no UI is touched.
            if (getActivity() == null || !isAdded())
                return;
            Common.hideProgressDialog(getActivity());
            // Error codes are tested before the message, so a timeout or certificate code wins
            // even if a message was also set.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
            } else if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                // The retry builds a new task rather than re-running this one, since an AsyncTask
                // executes only once.
                Common.getInvalidCertificateAlertDialog(getActivity(), () -> new CheckSubmitTask(mCheckNo, mAmount).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)).show();
            } else if (!mWebService.getErrorMessage().isEmpty()) {
                Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
            } else {
                // Reached only with no error code and an empty message; on any failure the typed
                // values stay in place for another try.
                CheckImageSingleton.getInstance().setFrontImage("");
                CheckImageSingleton.getInstance().setBackImage("");
                mAmountText.setText("");
                mCheckNumText.setText("");
                Common.createInformationDialog(getActivity(), getString(R.string.menu_checkscan_scan_checks), getString(R.string.checkscan_submitted)).show();
            }
        }
    }
}
