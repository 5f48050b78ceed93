/*
 * Base for the form screens: subclasses build the column with addField and addButton, then hand
 * runWebService a Work lambda for the call and a Runnable for success. runWebService hides the
 * keyboard and runs the work on the thread pool. It turns exceptions into the web-service object's
 * error fields. Back on the main thread, it shows either a certificate dialog that retries the
 * same call, an information dialog with the translated error, or runs onSuccess.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Translator;
import com.evremex.systems.rentcafe.resident.webservices.WebServiceUtil;

/**
 * A screen of the registration and password-reset flows: fields and buttons in the column, and a
 * web-service call run in the background, whose error (server message, certificate, failure) is
 * shown here and whose success goes to the screen.
 */
public abstract class FormScreenFragment extends PlainScreenFragment {

    /** The web-service call, run off the main thread. */
    protected interface Work {
        /**
         * Exceptions thrown here are not passed on; runWebService records them as the web
         * service's error code or message.
         */
        void run() throws Exception;
    }

    /**
     * Adds a full-width, single-line field. Because it has an id, Android saves and restores its
     * text when the view hierarchy is recreated.
     */
    protected EditText addField(LinearLayout content, int id, String hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setId(id);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(inputType);
        content.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    protected Button addButton(LinearLayout content, int id, int text) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        content.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /** Runs the call with the progress dialog up; onSuccess runs only when no error came back. */
    protected void runWebService(WebServiceUtil webService, Work work, Runnable onSuccess) {
        // Runs before the task starts, so the keyboard is gone before the progress dialog appears.
        Common.hideSoftKeyboard(getActivity());
        // Runs on the thread pool, not AsyncTask's serial executor, so the call does not wait
        // behind other tasks.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                Common.showProgressDialog(getActivity());
            }

            @Override
            protected Void doInBackground(Void... params) {
                // RentCafeResidentException keeps the server's message. A certificate failure sets
                // only the error code. Anything else is logged and replaced with the generic
                // try-again text.
                try {
                    work.run();
                } catch (RentCafeResidentException e) {
                    webService.setErrorMessage(e.getMessage());
                } catch (RentCafeCertificateException e) {
                    webService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                } catch (Exception e) {
                    Common.logException(e);
                    webService.setErrorMessage(getString(R.string.err_msg_general_try_again));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The dialog is hidden before the attachment check, then nothing else runs if the
                // screen has gone.
                Activity activity = getActivity();
                Common.hideProgressDialog(activity);
                if (activity == null || activity.isFinishing() || !isAdded())
                    return;
                // The code is reset to OK before the retry. Otherwise, a retry that succeeds would
                // still read as a certificate error and show the dialog again.
                if (webService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(activity, () -> {
                        webService.setErrorCode(Common.WebServiceErrorCode.OK);
                        runWebService(webService, work, onSuccess);
                    }).show();
                } else if (!webService.getErrorMessage().isEmpty())
                    Common.createInformationDialog(activity, "", Translator.translateErrorMessage(activity, webService.getErrorMessage()));
                else
                    onSuccess.run();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
