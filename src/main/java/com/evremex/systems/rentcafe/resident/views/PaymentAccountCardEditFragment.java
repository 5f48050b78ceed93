/*
 * Hosts a WebView that shows a payment processor page for adding or editing a card or ACH payment
 * account, then sends the page's result back to the server. onActivityCreated starts
 * PaymentProcessorPageGetTask, which fetches the page HTML in the background and loads it into the
 * WebView after a short delay. When the WebView finishes loading a URL containing the postback
 * page name, the WebViewClient reads a hidden element's value through JavaScript, unescapes it and
 * passes it to handlePaymentResponse on the UI thread. That method either ends the flow for a
 * processor-side cancel or starts PaymentProcessorPostTask, which posts the response through one
 * of two web services. Outcomes reach the host through AccountPaymentCreditCardEditCallback,
 * trying the target fragment first and then the activity; both tasks read the ids, payment type
 * and WebView held in the fragment's fields.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.PaymentProcessorPageGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentProcessorPostResponseAchWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentProcessorPostResponseWs;

import java.util.List;

/**
 * Implementing Common.OnBackClickListener routes back presses to onBackClicked, which asks for
 * confirmation before leaving.
 */
public class PaymentAccountCardEditFragment extends Fragment implements Common.OnBackClickListener
{
    public static final  String FRAGMENT_NAME                = "payment_accounts_credit_card_edit";
    private static final String BUNDLE_KEY_PAYMENT_TYPE      = "bundle_key_payment_type";
    private static final String BUNDLE_KEY_CARD_ID_TO_EDIT   = "card_id_to_edit";
    private static final String BUNDLE_KEY_ACH_DATA_ID       = "bundle_key_ach_data_id";
    private static final String BUNDLE_KEY_AUTOPAY_SETUP_ID  = "bundle_key_autopay_setup_id";
    /**
     * A value of 0 marks a new account: handlePaymentResponse treats any value <= 0 as a new card,
     * and the post task picks the Created analytics event only when it equals 0.
     */
    private               long                                  mCardIdToEdit       = 0;
    private               long                                  mAchDataId          = 0;
    /**
     * Passed only to the ACH post service; a value > 0 also selects the autopay wording in the
     * success dialog.
     */
    private               long                                  mAutopaySetupId     = 0;
    /**
     * Holds the latest page-load task so that it can be cancelled before a restart and in onStop.
     */
    private               PaymentProcessorPageGetTask           mGetPageTask;
    private               WebView                               mWebView;
    /**
     * Stays null if the arguments lack the key; it is compared to ACH to choose the post service.
     */
    private               Common.PaymentType                    mPaymentType;


    /**
     * Values go into the arguments bundle so they survive fragment recreation; paymentType is
     * stored by its name(), so a null paymentType throws here, and onCreate restores it with
     * valueOf.
     */
    public static PaymentAccountCardEditFragment newInstance(final Common.PaymentType paymentType,
                                                             final long cardIdToEdit,
                                                             final long achDataId,
                                                             final long autopaySetupId)
    {
        final PaymentAccountCardEditFragment instance = new PaymentAccountCardEditFragment();
        final Bundle bundle = new Bundle();

        bundle.putString(BUNDLE_KEY_PAYMENT_TYPE, paymentType.name());
        bundle.putLong(BUNDLE_KEY_CARD_ID_TO_EDIT, cardIdToEdit);
        bundle.putLong(BUNDLE_KEY_ACH_DATA_ID, achDataId);
        bundle.putLong(BUNDLE_KEY_AUTOPAY_SETUP_ID, autopaySetupId);
        instance.setArguments(bundle);

        return instance;
    }


    @Override
    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);
         // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not
         // be invoked.
         setHasOptionsMenu(true);

        if (getArguments() != null)
        {
            // Each key is checked on its own, so a missing key leaves that field at its default (0
            // or null).
            if (getArguments().containsKey(BUNDLE_KEY_PAYMENT_TYPE))
            {
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PaymentType constant.
                mPaymentType = Common.PaymentType.valueOf(getArguments().getString(BUNDLE_KEY_PAYMENT_TYPE));
            }
            if (getArguments().containsKey(BUNDLE_KEY_CARD_ID_TO_EDIT))
            {
                mCardIdToEdit = getArguments().getLong(BUNDLE_KEY_CARD_ID_TO_EDIT);
            }
            if (getArguments().containsKey(BUNDLE_KEY_ACH_DATA_ID))
            {
                mAchDataId = getArguments().getLong(BUNDLE_KEY_ACH_DATA_ID);
            }
            if (getArguments().containsKey(BUNDLE_KEY_AUTOPAY_SETUP_ID))
            {
                mAutopaySetupId = getArguments().getLong(BUNDLE_KEY_AUTOPAY_SETUP_ID);
            }
        }

        //assign a different webview data directory to each process
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && getActivity() != null)
        {
            // getProcessName finds the current process by comparing pids and can return null.
            final String processName = getProcessName();

            // This must run in onCreate, before onCreateView inflates the WebView, because the
            // data directory suffix cannot be changed once a WebView has been created in the
            // process.
            if (!getActivity().getPackageName().equals(processName)) //only for processes other than the main app process
            {
                if (processName != null)
                {
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        // Every item inflated here is hidden again in onPrepareOptionsMenu.
        inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Up navigation goes through the activity's back handling, and the event is reported as
        // consumed.
        if (item.getItemId() == android.R.id.home)
        {
            if (getActivity() != null)
            {
                getActivity().onBackPressed();
            }
            return true;
        }
        else if (item.getItemId() == R.id.action_close)
        {
            // On confirmation the whole activity is finished; the method then falls through and
            // returns the superclass result.
            if (getActivity() != null)
            {
                Common.showConfirmCancelDialog(getActivity(), (dialog) -> getActivity().finish());
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        if (container != null)
        {
            // Clearing the container first leaves the inflated WebView as its only child.
            container.removeAllViews();
        }
        // The layout's root view must be a WebView, or this cast fails.
        mWebView = (WebView) inflater.inflate(R.layout.fragment_payment_accounts_credit_card_edit, container, false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        // JavaScript is needed for the processor page and for evaluateJavascript, which reads the
        // response element.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(false); // Disable file access
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false); // Block file URLs
        mWebView.setWebChromeClient(new WebChromeClient() {
        });

        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // onPageFinished fires for every page the processor loads; only the postback page
                // carries the response, and lowercasing makes the match case-insensitive.
                if (url != null && !url.isEmpty() && url.toLowerCase().contains("mobileresidentcashmanagementpostback.aspx"))
                {
                    extractResponseFromPage(view);
                }
            }

            // Reads the processor's response from the hidden element on the postback page and
            // hands it to handlePaymentResponse.
            private void extractResponseFromPage(WebView view)
            {
                // evaluateJavascript hands back the JSON encoding of the script's value: a string
                // arrives quoted and escaped, and a JS null arrives as the text "null".
                view.evaluateJavascript(
                        "(function() {" +
                                "   var element = document.getElementById('MobileResidentCashManagementResponseMessage');" +
                                "   if (element && element.value) {" +
                                "     return element.value;" +
                                "   }" +
                                "   return null;" +
                                " })();",
                        result -> {
                            // The literal "null" is the encoding of the script's null return,
                            // meaning the element was missing or had no value.
                            if (result != null && !result.equals("null") && !result.isEmpty())
                            {
                                // Remove the quotes from the fragmentResponse
                                String fragmentResponse = result;
                                // Strips the JSON quotes, so the raw result "abc" including its
                                // quotes becomes abc.
                                if (fragmentResponse.startsWith("\"") && fragmentResponse.endsWith("\""))
                                {
                                    fragmentResponse = fragmentResponse.substring(1, fragmentResponse.length() - 1);
                                }

                                // Unescape the fragmentResponse
                                fragmentResponse = fragmentResponse.replace("\\\"", "\"");
                                fragmentResponse = fragmentResponse.replace("\\n", "\n");
                                fragmentResponse = fragmentResponse.replace("\\r", "\r");
                                fragmentResponse = fragmentResponse.replace("\\t", "\t");
                                fragmentResponse = fragmentResponse.replace("\\\\", "\\");

                                // The lambda below needs an effectively final copy of the
                                // reassigned variable.
                                String finalFragmentResponse = fragmentResponse;
                                // If the fragment is no longer attached to an activity, the
                                // response is dropped.
                                if (getActivity() != null)
                                {
                                    getActivity().runOnUiThread(() ->
                                    {
                                        handlePaymentResponse(finalFragmentResponse);
                                    });
                                }
                            }
                        });
            }
        });

        return mWebView;
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        // Cancels any earlier page-load task before a new one is started for this view.
        if (mGetPageTask != null)
        {
            mGetPageTask.cancel(true);
        }

        mGetPageTask = new PaymentProcessorPageGetTask();
        // THREAD_POOL_EXECUTOR lets the page load run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        mGetPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Runs the inactivity check every time the screen returns to the foreground.
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.payment_account_cc_title));

        if (getActivity() != null)
        {
            final Window window = getActivity().getWindow();
            // setStatusBarColor takes effect only when the window has the
            // draw-system-bar-backgrounds flag.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }


    @Override
    public void onStop()
    {
        try
        {
            if (mGetPageTask != null)
            {
                // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so an
                // interrupted load never pushes its HTML into the WebView.
                mGetPageTask.cancel(true);
            }
        }
        catch (Exception e)
        {
            Common.logException(e);
        }

        super.onStop();
    }


    @Override
    public void onDestroy()
    {
        try
        {
            if (mWebView != null)
            {
                // Clearing, loading about:blank and pausing before destroy stops the page's
                // activity before the WebView is released.
                mWebView.clearHistory();
                mWebView.clearCache(true);
                mWebView.loadUrl("about:blank");
                mWebView.onPause();
                mWebView.removeAllViews();
                mWebView.destroyDrawingCache();
                mWebView.destroy();
                // Nulling the field lets the delayed load in PaymentProcessorPageGetTask and later
                // callbacks detect that the view is gone.
                mWebView = null;
            }
        }
        catch (Exception e)
        {
            Common.logException(e);
        }

        super.onDestroy();
    }


    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            // Hides every item of the menu inflated in onCreateOptionsMenu, including the close
            // action handled in onOptionsItemSelected.
            menu.getItem(i).setVisible(false);
        }
    }

    /**
     * Returns the name of the running process whose pid matches this process, or null when the
     * fragment is detached or no entry matches.
     */
    private String getProcessName()
    {
        final Context context = getActivity();

        if (context == null)
        {
            return null;
        }

        final ActivityManager manager         = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos)
        {
            if (processInfo.pid == android.os.Process.myPid())
            {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * Shows a discard-changes dialog unless the activity is already finishing. OK reports the
     * cancel to the target fragment, else to the activity, else pops the back stack; Cancel just
     * dismisses the dialog.
     */
    private void confirmCancelEdit()
    {
        if (getActivity() != null && !getActivity().isFinishing())
        {
            Common.hideSoftKeyboard(getActivity());
            Common.createWarningDialog(getActivity(),
                                       "",
                                       getString(R.string.discard_your_changes),
                                       getString(android.R.string.ok),
                                       getString(android.R.string.cancel),
                                       (dialog, which) ->
                                       {
                                           // The target fragment is preferred over the activity,
                                           // the same order handlePaymentResponse and the post
                                           // task use.
                                           if (getTargetFragment() != null && getTargetFragment() instanceof AccountPaymentCreditCardEditCallback)
                                           {
                                               ((AccountPaymentCreditCardEditCallback) getTargetFragment()).onCreditCardEditCancelled();
                                           }
                                           else if (getActivity() != null && getActivity() instanceof AccountPaymentCreditCardEditCallback)
                                           {
                                               ((AccountPaymentCreditCardEditCallback) getActivity()).onCreditCardEditCancelled();
                                           }
                                           else if (getFragmentManager() != null)
                                           {
                                               getFragmentManager().popBackStack();
                                           }
                                       }, (dialog, which) -> dialog.dismiss());
        }
    }


    @Override
    public boolean onBackClicked()
    {
        // Returns true whatever the user later picks; the dialog decides whether the screen is
        // left.
        confirmCancelEdit();
        return true;
    }

    /**
     * Empty or null responses are ignored.
     */
    private void handlePaymentResponse(final String finalFragmentResponse)
    {
        if (finalFragmentResponse != null && !finalFragmentResponse.isEmpty())
        {
            // The cancel text is matched with plus signs in place of spaces. A processor-side
            // cancel is reported through onCreditCardEditCompleted, not onCreditCardEditCancelled,
            // and nothing is posted to the server.
            if (finalFragmentResponse.contains("Operation+cancelled+by+user")) //user canceled
            {
                if (getTargetFragment() != null && getTargetFragment() instanceof AccountPaymentCreditCardEditCallback)
                {
                    ((AccountPaymentCreditCardEditCallback) getTargetFragment()).onCreditCardEditCompleted();
                }
                else if (getActivity() != null && getActivity() instanceof AccountPaymentCreditCardEditCallback)
                {
                    ((AccountPaymentCreditCardEditCallback) getActivity()).onCreditCardEditCompleted();
                }
            }
            else
            {
                // Any non-positive card id posts as a new card. Plain execute() queues the task on
                // AsyncTask's default serial executor.
                final PaymentProcessorPostTask getTask = new PaymentProcessorPostTask(finalFragmentResponse, mCardIdToEdit <= 0);
                getTask.execute();
            }
        }
    }

    //***********************************************************************************************

    public interface AccountPaymentCreditCardEditCallback
    {
        /**
         * Called after a successful post and after a cancel made on the processor page.
         */
        void onCreditCardEditCompleted();

        /**
         * Called only from the discard confirmation in confirmCancelEdit.
         */
        void onCreditCardEditCancelled();
    }

    //***********************************************************************************************

    private class PaymentProcessorPageGetTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * The dialog is built when the task is constructed, so the task must be created while the
         * fragment is attached.
         */
        private final ProgressDialog            mProgressDialog = new ProgressDialog(getActivity());
        /**
         * Holds the fetched HTML and any error state, which onPostExecute and onCancelled read
         * after the background call.
         */
        private final PaymentProcessorPageGetWs mWebService     = new PaymentProcessorPageGetWs();


        @Override
        protected void onPreExecute()
        {
            try
            {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }


        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Fetches the processor page for this card, payment type and ACH data id; the
                // autopay id is not sent here.
                mWebService.paymentProcessorPageGet(getActivity(), mCardIdToEdit, mPaymentType, mAchDataId);
            }
            catch (RentCafeResidentException rce)
            {
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so these
                // failures surface through onCancelled.
                mWebService.setErrorMessage(rce.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException ce)
            {
                // The certificate code is what onCancelled checks to offer a retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }


        @Override
        protected void onPostExecute(final Void result)
        {
            try
            {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }

                // A timeout logs the user out before the error message is considered; otherwise an
                // empty message means the page was fetched.
                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().isEmpty())
                {
                    if (mWebView != null)
                    {
                        // Clears the previous content and history before the new HTML is loaded.
                        mWebView.clearCache(true);
                        mWebView.clearHistory();
                        mWebView.clearView();
                        mWebView.reload();
                        // The new HTML is loaded 500 ms later; the runnable checks mWebView and
                        // isAdded again because onDestroy may have nulled the view or the fragment
                        // may have been detached in that time.
                        mWebView.postDelayed(() -> {
                            if (mWebView != null && isAdded())
                            {
                                mWebView.getSettings().setJavaScriptEnabled(true);
                                mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                                mWebView.getSettings().setSupportMultipleWindows(true);
                                // With a null base URL, the HTML loads with an about:blank base.
                                mWebView.loadDataWithBaseURL(null,
                                        mWebService.getPaymentProcessorPageHtml(),
                                        "text/html",
                                        "UTF-8",
                                        null);
                            }
                        }, 500);
                    }
                }
                else
                {
                    if (getActivity() != null)
                    {
                        // A non-empty error message from the service is shown as-is in an
                        // information dialog.
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            }
            catch (Exception e)
            {
                Common.logException(e);
                try
                {
                    // Any exception while handling the result is logged and, if the view still
                    // exists, shown as a generic snackbar.
                    if (getView() != null && isAdded())
                    {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
                catch (Exception e1)
                {
                    Common.logException(e1);
                }
            }
        }


        @Override
        protected void onCancelled()
        {
            try
            {
                // Nothing is shown once the view or the attachment is gone.
                if (getView() != null && isAdded())
                {
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                    {
                        mProgressDialog.dismiss();
                    }

                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    {
                        // The retry creates a new task because an AsyncTask instance can execute
                        // only once, and stores it so that onStop can still cancel it.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () ->
                        {
                            mGetPageTask = new PaymentProcessorPageGetTask();
                            mGetPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    }
                    else
                    {
                        // Every other failure, including a message stored from
                        // RentCafeResidentException, ends in the generic error snackbar.
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            }
            catch (Exception e)
            {
               Common.logException(e);
            }
        }
    }


    //*********************************************************************************************

    private class PaymentProcessorPostTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * The two services cover the two post routes chosen in doInBackground; each keeps its own
         * error state.
         */
        private final PaymentProcessorPostResponseWs    mWebService       = new PaymentProcessorPostResponseWs();
        private final PaymentProcessorPostResponseAchWs mAchWebService    = new PaymentProcessorPostResponseAchWs();
        private final ProgressDialog                    mProgressDialog   = new ProgressDialog(getActivity());
        /**
         * True when the fragment had no positive card id to edit.
         */
        private final boolean                           mIsNewCard;
        /**
         * The unescaped response read from the postback page, posted as-is.
         */
        private final String                            mResponseMessage;

        /**
         * Set on the UI thread in onPreExecute, which runs before doInBackground reads it; it
         * stays false if the profile lookup throws.
         */
        private boolean mIsInternational = false;


        PaymentProcessorPostTask(final String responseMessage, final boolean isNewCard)
        {
            mResponseMessage = responseMessage;
            mIsNewCard       = isNewCard;
        }


        @Override
        protected void onPreExecute()
        {
            try
            {
                mIsInternational = Common.getResidentProfile(getActivity()).isInternational();
                if (isAdded())
                {
                    mProgressDialog.setMessage(getString(R.string.loading));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
            }
            catch (WindowManager.BadTokenException e)
            {
                // A BadTokenException from showing the dialog on a window that no longer exists is
                // printed but not logged.
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }


        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Only an international resident paying by ACH uses the ACH service with the
                // autopay id; every other combination, such as a domestic ACH account, posts
                // through the card service with the new-card flag.
                if (mIsInternational && mPaymentType == Common.PaymentType.ACH)
                {
                    mAchWebService.postPaymentProcessorResponse(getActivity(), mResponseMessage, mAutopaySetupId);
                }
                else
                {
                    mWebService.postPaymentProcessorResponse(getActivity(), mResponseMessage, mIsNewCard);
                }
            }
            catch (RentCafeResidentException rce)
            {
                mWebService.setErrorMessage(rce.getMessage());
                // As in the page task, cancelling sends these failures to onCancelled, which shows
                // the generic snackbar.
                cancel(true);
            }
            catch (RentCafeCertificateException ce)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }


        @Override
        protected void onPostExecute(final Void result)
        {
            try
            {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }

                // This branch must use the same condition as doInBackground, so the results are
                // read from the service that actually made the call.
                if (mIsInternational && mPaymentType == Common.PaymentType.ACH)
                {
                    // A timeout logs out first; a non-blank ACH error message is shown next;
                    // otherwise the post counts as a success.
                    if (mAchWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    {
                        Common.timeoutLogout(getActivity());
                    }
                    else if (mIsInternational && mPaymentType == Common.PaymentType.ACH && mAchWebService.getErrorMessage() != null && !mAchWebService.getErrorMessage().trim().isEmpty())
                    {
                        if (getActivity() != null)
                        {
                            Common.createInformationDialog(getActivity(), "", mAchWebService.getErrorMessage());
                        }
                    }
                    else if (!mIsInternational && mPaymentType != Common.PaymentType.ACH && mWebService.getErrorMessage() != null && !mWebService.getErrorMessage().trim().isEmpty())
                    {
                        if (getActivity() != null)
                        {
                            Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                        }
                    }
                    else
                    {
                        // A card id of exactly 0 logs PaymentAccountCreated; any other value logs
                        // PaymentAccountEdited.
                        final Common.AnalyticsEvent analyticsEvent = mCardIdToEdit == 0 ? Common.AnalyticsEvent.PaymentAccountCreated : Common.AnalyticsEvent.PaymentAccountEdited;
                        Common.logAnalyticCustom(getActivity(), analyticsEvent.name());

                        Common.getResidentProfile(getActivity());
                        if (getTargetFragment() != null && getTargetFragment() instanceof AccountPaymentCreditCardEditCallback)
                        {

                            // The completion callback runs only when the user taps Continue. An
                            // autopay id > 0 selects the autopay message, and otherwise the verify
                            // message is shown.
                            Common.showConfirmationDialog(getActivity(),
                                                          new SpannableString(getString(R.string.thank_you)),
                                                          mAutopaySetupId > 0 ? getString(R.string.payment_account_ach_added_autopay) : getString(R.string.payment_account_ach_added_available_verify),
                                                          null,
                                                          true,
                                                          null,
                                                          null,
                                                          getString(R.string.label_continue),
                                                          (v) -> ((AccountPaymentCreditCardEditCallback) getTargetFragment()).onCreditCardEditCompleted());
                        }
                        else if (getActivity() != null && getActivity() instanceof AccountPaymentCreditCardEditCallback)
                        {
                            Common.showConfirmationDialog(getActivity(),
                                                          new SpannableString(getString(R.string.thank_you)),
                                                          mAutopaySetupId > 0 ? getString(R.string.payment_account_ach_added_autopay) : getString(R.string.payment_account_ach_added_available_verify),
                                                          null,
                                                          true,
                                                          null,
                                                          null,
                                                          getString(R.string.label_continue),
                                                          (v) -> ((AccountPaymentCreditCardEditCallback) getActivity()).onCreditCardEditCompleted());
                        }
                    }
                }
                else if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    // The card route also logs out on timeout before it checks the error message.
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() == 0)
                {
                    // An empty error message means success: after the analytics event, the host is
                    // notified at once, with no confirmation dialog.
                    final Common.AnalyticsEvent analyticsEvent = mCardIdToEdit == 0 ? Common.AnalyticsEvent.PaymentAccountCreated : Common.AnalyticsEvent.PaymentAccountEdited;
                    Common.logAnalyticCustom(getActivity(), analyticsEvent.name());

                    if (getTargetFragment() != null && getTargetFragment() instanceof AccountPaymentCreditCardEditCallback)
                    {
                        ((AccountPaymentCreditCardEditCallback) getTargetFragment()).onCreditCardEditCompleted();
                    }
                    else if (getActivity() != null && getActivity() instanceof AccountPaymentCreditCardEditCallback)
                    {
                        ((AccountPaymentCreditCardEditCallback) getActivity()).onCreditCardEditCompleted();
                    }
                }
                else
                {
                    if (getActivity() != null)
                    {
                        // A non-empty message from the card service is shown as-is in an
                        // information dialog.
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            }
            catch (Exception e)
            {
                Common.logException(e);
                // Exceptions in result handling are logged and shown as the generic snackbar while
                // the view exists.
                if (getView() != null)
                {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG)
                            .show();
                }
            }
        }


        @Override
        protected void onCancelled()
        {
            try
            {
                // The progress dialog is dismissed whether or not the fragment is still attached,
                // and the snackbar appears only when it is.
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }

                if (getView() != null && isAdded())
                {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG)
                            .show();
                }
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }
    }
}
