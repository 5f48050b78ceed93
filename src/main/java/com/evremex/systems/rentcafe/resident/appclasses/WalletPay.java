/*
 * Runs a wallet checkout for a resident payment as a chain of background web-service calls tied to
 * the host activity: initialization, configuration fetch, a redirect that loads the checkout page
 * into a WebView, and then either a receipt update or a cancel. The host supplies and receives the
 * PaymentDetail and hears every outcome through WalletPayCallback. All tasks share one
 * WalletPayInfo, which each successful step replaces with the service's copy, and the init,
 * config, cancel and receipt tasks share one progress dialog. initWalletPay must run first. Each
 * later task starts from the previous task's onPostExecute or from the WebView's URL handling, and
 * most failures end in cancelWalletPay or the error callback.
 */
package com.evremex.systems.rentcafe.resident.appclasses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.classes.WalletPayInfo;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.PaymentWalletPayCancelWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentWalletPayConfigGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentWalletPayInitWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentWalletPayRedirectWs;
import com.evremex.systems.rentcafe.resident.webservices.PaymentWalletPayUpdateReceiptWs;
import com.evremex.systems.rentcafe.resident.webservices.WebServiceUtil;

public class WalletPay {

    /**
     * Contract the host activity fulfils. Every call arrives on the main thread, from a task's pre
     * or post step or from the WebView client.
     */
    public interface WalletPayCallback {
        /**
         * Read only through the private wrapper below, which skips this call while the activity is
         * finishing and replaces a null result with an empty PaymentDetail.
         */
        PaymentDetail getPaymentDetail();

        /**
         * Receives the detail after a successful cancel or receipt update, with the new flags
         * already set. The call is skipped while the activity is finishing.
         */
        void setPaymentDetail(final PaymentDetail paymentDetail);

        /**
         * Called after the configuration arrives. A null or empty result accepts the amount, and
         * any other text is passed on as the error and stops the flow.
         */
        String validatePaymentAmount(final double paymentAmount);

        PaymentDetail configurePaymentAmountDistribution(final PaymentDetail paymentDetail);

        /**
         * Must return the WebView that shows the checkout page. It gets a new WebViewClient and
         * the page HTML once the redirect call succeeds.
         */
        WebView initializeMasterpassPpCheckout();

        boolean canInitializeWalletPay();

        /**
         * Receives text ready to show: either the service's own message or one of the app's
         * general or invalid-amount strings.
         */
        void onMasterpassErrorOccurred(final String error);

        /**
         * Fires only after the cancel service call succeeds and the detail, marked cancelled, has
         * been handed back.
         */
        void onMasterpassCancelled();

        /**
         * Fires after the receipt fields are copied into the detail, whether the payment was
         * declined, is still in progress or went through.
         */
        void onMasterpassReceiptUpdated();

        /**
         * Fires as soon as the checkout page returns a response, before the receipt update call
         * starts.
         */
        void onMasterpassPaymentCompleted();

        void onMasterpassSdkCheckoutSucceeded();

        void onMasterpassSdkCheckoutFailed();
    }

    /**
     * Serves as the context for the services, strings and dialogs. Its isFinishing state decides
     * whether results still reach the host.
     */
    private final Activity mActivity;
    private final WalletPayCallback mCallback;

    /**
     * Shared checkout state. initWalletPay creates it fresh, each successful service step swaps in
     * the service's copy, and it carries the type, the ResPayLogId and the PpResponse between
     * steps.
     */
    private WalletPayInfo mWalletPayInfo;
    /**
     * When true, initWalletPay only resets mWalletPayInfo and starts no task.
     */
    private boolean mIsWalletPayInitialized = false;

    /**
     * The init, config, cancel and receipt tasks all use this one dialog. Each dismisses it before
     * showing it again, so only one is ever up. The redirect task uses Common's dialog instead.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Each reference is kept so that a later run of the same step can cancel the one still
     * running.
     */
    private WalletPayInitTask mWalletPayInitTask;
    private WalletPayCancelTask mWalletPayCancelTask;
    private WalletPayGetConfigTask mWalletPayGetConfigTask;
    private WalletPayUpdateReceiptTask mWalletPayUpdateReceiptTask;
    private WalletPayRedirectTask mWalletPayRedirectTask;

    public WalletPay(final Activity activity, final WalletPayCallback callback) {
        mActivity = activity;
        mCallback = callback;
        // Built once with the activity context and the themed style, then reused for every step.
        mProgressDialog = new ProgressDialog(mActivity, R.style.RedesignBaseTheme_AlertDialog);
    }

    /**
     * Never returns null, so tasks can read the amount without checks. While the activity is
     * finishing, or when the host has no detail, a blank PaymentDetail is used.
     */
    private PaymentDetail getPaymentDetail() {
        PaymentDetail paymentDetail = mActivity.isFinishing() ? null : mCallback.getPaymentDetail();
        if (paymentDetail == null) {
            paymentDetail = new PaymentDetail();
        }
        return paymentDetail;
    }

    /**
     * Results that arrive after the activity started finishing are dropped here rather than handed
     * to a host that is going away.
     */
    private void setPaymentDetail(final PaymentDetail paymentDetail) {
        if (!mActivity.isFinishing()) {
            mCallback.setPaymentDetail(paymentDetail);
        }
    }

    /**
     * Entry point. It always resets the shared info to the requested type, then starts the init
     * task only for the Masterpass type and only when every eligibility check passes.
     */
    public void initWalletPay(final Common.WalletPayType walletPayType) {
        try {
            // Replaced on every call, even when no task starts, so state from an earlier checkout
            // never leaks into a new one.
            mWalletPayInfo = new WalletPayInfo();
            mWalletPayInfo.setWalletPayType(walletPayType);

            if (!mIsWalletPayInitialized) {
                final ResidentProfile residentProfile = Common.getResidentProfile(mActivity);
                final PaymentDetail paymentDetail = getPaymentDetail();
                boolean isCreditDebitSupported = paymentDetail.isVisaCreditSupported() ||
                        paymentDetail.isMasterCardCreditSupported() ||
                        paymentDetail.isAmexCreditSupported() ||
                        paymentDetail.isDiscoverCreditSupported() ||
                        paymentDetail.isDinerCreditSupported() ||
                        paymentDetail.isJcbCreditSupported() ||
                        paymentDetail.isUnionPayCreditSupported();

                // Other wallet types stop here with just the fresh info and no callback.
                if (mWalletPayInfo.getWalletPayType() == Common.WalletPayType.Masterpass) {
                    // Every condition must hold: the activity is alive, the feature is enabled
                    // with a non-empty checkout id, the server is the US one, one-time credit or
                    // debit is allowed, the connect version is at least 11.2, and the version
                    // string contains "70". If any fails, nothing runs and the host hears nothing.
                    if (mActivity != null &&
                            !mActivity.isFinishing() &&
                            paymentDetail.isMasterpassEnabled() &&
                            paymentDetail.getMasterpassCheckoutId() != null &&
                            !paymentDetail.getMasterpassCheckoutId().isEmpty() &&
                            Common.getCountry(mActivity) == Common.WebServiceServerCountry.US &&
                            (residentProfile.isOneTimeCreditCardEnabled() || residentProfile.isOneTimeDebitCardEnabled()) &&
                            residentProfile.getVoyagerConnectVersion() >= 11.2 &&
                            (residentProfile.getVoyagerVersion() != null && residentProfile.getVoyagerVersion().contains("70"))) {
                        mWalletPayInitTask = new WalletPayInitTask();
                        // The thread-pool executor lets this task run alongside other AsyncTasks
                        // instead of queuing behind them on the serial executor.
                        mWalletPayInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, including the profile lookup, is only printed. The host gets no
            // callback.
            e.printStackTrace();
        }
    }

    /**
     * Called by the host, by the config task when it fails, and when the checkout returns without
     * a response. An earlier cancel call is interrupted, and a new one is sent with the current
     * payment detail.
     */
    public void cancelWalletPay() {
        if (!mActivity.isFinishing()) {
            if (mWalletPayCancelTask != null) {
                mWalletPayCancelTask.cancel(true);
            }
            mWalletPayCancelTask = new WalletPayCancelTask(getPaymentDetail());
            mWalletPayCancelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * First step: registers the payment with the service and, on success, starts the config task.
     */
    private class WalletPayInitTask extends AsyncTask<Void, Void, Void> {
        private final PaymentWalletPayInitWs mWebService = new PaymentWalletPayInitWs();
        /**
         * Read on the main thread when the task is created, before execution.
         */
        private final PaymentDetail mPaymentDetail = getPaymentDetail();

        @Override
        protected void onPreExecute() {
            // A zero or negative amount cancels the task before any network call. AsyncTask then
            // skips doInBackground and runs onCancelled, which takes down the dialog shown below
            // and reports the general error.
            if (mPaymentDetail == null ||
                    mPaymentDetail.getPaymentAmount() <= 0) {
                cancel(true);
            }

            if (mProgressDialog != null &&
                    mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // The dialog cannot be dismissed by the user, so it stays up until a post or cancel
            // step removes it.
            mProgressDialog.setMessage(mActivity.getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sends the detail together with the fresh info. The service's resulting info then
                // replaces the shared field.
                mWebService.initWalletPay(mActivity, mPaymentDetail, mWalletPayInfo);
                mWalletPayInfo = mWebService.getWalletPayInfo();
                mWalletPayInfo.setWalletPayInitCompleted(true);
            } catch (RentCafeResidentException e) {
                // Cancelling sends control to onCancelled, not onPostExecute, so the host sees the
                // general error rather than the service's text.
                mWalletPayInfo.setWalletPayCancelled(true);
                cancel(true);
            } catch (RentCafeCertificateException e) {
                // The error code is kept on the service, but after cancel only onCancelled runs,
                // which reports the general error.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                mWalletPayInfo.setWalletPayCancelled(true);
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (mProgressDialog != null &&
                        mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // A timeout logs the resident out instead of showing an error.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(mActivity);
                } else {
                    // A service message is thrown so that the catch below clears the init flag,
                    // marks the info cancelled and passes the text on.
                    if (!mWebService.getErrorMessage().isEmpty()) {
                        throw new RentCafeResidentException(mWebService.getErrorMessage());
                    } else if (mPaymentDetail.getPaymentAmount() <= 0) {
                        mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.payment_amount_invalid));
                    } else {
                        mWalletPayInfo = mWebService.getWalletPayInfo();
                        mWalletPayInfo.setWalletPayInitCompleted(true);

                        // A config task still running from an earlier attempt is cancelled, so
                        // only one set of results drives the checkout.
                        if (mWalletPayGetConfigTask != null) {
                            mWalletPayGetConfigTask.cancel(true);
                        }

                        mWalletPayGetConfigTask = new WalletPayGetConfigTask();
                        mWalletPayGetConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } catch (RentCafeResidentException e) {
                // Failures here only reset the flags and notify the host. Unlike the config task,
                // no cancel call is sent to the service.
                mWalletPayInfo.setWalletPayInitCompleted(false);
                mWalletPayInfo.setWalletPayCancelled(true);
                mCallback.onMasterpassErrorOccurred(e.getMessage());
            } catch (Exception e) {
                mWalletPayInfo.setWalletPayInitCompleted(false);
                mWalletPayInfo.setWalletPayCancelled(true);
                mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (!mActivity.isFinishing()) {
                    if (mProgressDialog != null &&
                            mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Second step: fetches the wallet configuration, works out any card fee, then starts the
     * redirect task.
     */
    private class WalletPayGetConfigTask extends AsyncTask<Void, Void, Void> {
        private final PaymentWalletPayConfigGetWs mWebService = new PaymentWalletPayConfigGetWs();
        private final PaymentDetail mPaymentDetail = getPaymentDetail();

        @Override
        protected void onPreExecute() {
            // Same amount guard as init, but this task's onCancelled calls cancelWalletPay instead
            // of reporting an error.
            if (mPaymentDetail == null ||
                    mPaymentDetail.getPaymentAmount() <= 0) {
                cancel(true);
            }

            if (mProgressDialog != null &&
                    mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            mProgressDialog.setMessage(mActivity.getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Uses the shared info from the init step. The result replaces that info for the
                // redirect step.
                mWebService.getWalletPayConfig(mActivity, mWalletPayInfo);
                mWalletPayInfo = mWebService.getWalletPayInfo();
                mWalletPayInfo.setWalletPayConfigRetrieved(true);
            } catch (RentCafeResidentException e) {
                // The message stays on the service, but cancel sends control to onCancelled, which
                // cancels the whole checkout.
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
                if (mProgressDialog != null &&
                        mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(mActivity);
                } else {
                    // A service message is thrown into the catch below, which cancels the checkout
                    // on the server.
                    if (mWebService.getErrorMessage().length() > 0) {
                        throw new RentCafeResidentException(mWebService.getErrorMessage());
                    } else {
                        // The host gets the final say on the amount before the checkout page
                        // opens.
                        final String errorMessage = mCallback.validatePaymentAmount(mPaymentDetail.getPaymentAmount());
                        if (errorMessage != null && errorMessage.length() > 0) {
                            mCallback.onMasterpassErrorOccurred(errorMessage);
                        } else {
                            mWalletPayInfo = mWebService.getWalletPayInfo();
                            mWalletPayInfo.setWalletPayConfigRetrieved(true);
                            {
                                // Not done for PP2 profiles. The brand totals are checked in a
                                // fixed order, and the first total above the amount sets the fee
                                // to their difference. For example, with an amount of 1000, a Visa
                                // total of 1000 and a MC total of 1029.5, Visa is not greater, so
                                // the fee is 29.5 and the later brands are not looked at. If no
                                // total is greater, the fee is left unchanged.
                                if (mWalletPayInfo.getWalletPayType() == Common.WalletPayType.Masterpass &&
                                        !Common.getResidentProfile(mActivity).isPP2()) {
                                    if (mWalletPayInfo.getTotalVisa() > mPaymentDetail.getPaymentAmount()) {
                                        final double extraFeeAmount = mWalletPayInfo.getTotalVisa() - mPaymentDetail.getPaymentAmount();
                                        mPaymentDetail.setExtraFeeAmount(extraFeeAmount);
                                    } else if (mWalletPayInfo.getTotalMC() > mPaymentDetail.getPaymentAmount()) {
                                        final double extraFeeAmount = mWalletPayInfo.getTotalMC() - mPaymentDetail.getPaymentAmount();
                                        mPaymentDetail.setExtraFeeAmount(extraFeeAmount);
                                    } else if (mWalletPayInfo.getTotalAmex() > mPaymentDetail.getPaymentAmount()) {
                                        final double extraFeeAmount = mWalletPayInfo.getTotalAmex() - mPaymentDetail.getPaymentAmount();
                                        mPaymentDetail.setExtraFeeAmount(extraFeeAmount);
                                    } else if (mWalletPayInfo.getTotalDiscover() > mPaymentDetail.getPaymentAmount()) {
                                        final double extraFeeAmount = mWalletPayInfo.getTotalDiscover() - mPaymentDetail.getPaymentAmount();
                                        mPaymentDetail.setExtraFeeAmount(extraFeeAmount);
                                    } else if (mWalletPayInfo.getTotalDiners() > mPaymentDetail.getPaymentAmount()) {
                                        final double extraFeeAmount = mWalletPayInfo.getTotalDiners() - mPaymentDetail.getPaymentAmount();
                                        mPaymentDetail.setExtraFeeAmount(extraFeeAmount);
                                    } else if (mWalletPayInfo.getTotalJcb() > mPaymentDetail.getPaymentAmount()) {
                                        final double extraFeeAmount = mWalletPayInfo.getTotalJcb() - mPaymentDetail.getPaymentAmount();
                                        mPaymentDetail.setExtraFeeAmount(extraFeeAmount);
                                    } else if (mWalletPayInfo.getTotalUnionPay() > mPaymentDetail.getPaymentAmount()) {
                                        final double extraFeeAmount = mWalletPayInfo.getTotalUnionPay() - mPaymentDetail.getPaymentAmount();
                                        mPaymentDetail.setExtraFeeAmount(extraFeeAmount);
                                    }
                                }
                            }
                            // With the fees known, the checkout page opens in the payment web view.
                            mWalletPayRedirectTask = new WalletPayRedirectTask(mCallback.initializeMasterpassPpCheckout());
                            // Runs in parallel on the thread pool, as the other steps do.
                            mWalletPayRedirectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while handling the result marks the info cancelled and cancels the
                // checkout on the server, so a half-set-up checkout is not left open.
                mWalletPayInfo.setWalletPayConfigRetrieved(false);
                mWalletPayInfo.setWalletPayCancelled(true);
                cancelWalletPay();
                Common.logException(e);
            } catch (Throwable e) {
                // Errors that are not Exceptions are handled the same way, so they too end in a
                // server-side cancel.
                mWalletPayInfo.setWalletPayConfigRetrieved(false);
                mWalletPayInfo.setWalletPayCancelled(true);
                cancelWalletPay();
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                mWalletPayInfo.setWalletPayConfigRetrieved(false);
                mWalletPayInfo.setWalletPayCancelled(true);
                cancelWalletPay();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Tells the service to drop the checkout. The detail it marks and hands back is the one passed
     * in by cancelWalletPay.
     */
    private class WalletPayCancelTask extends AsyncTask<Void, Void, Void> {
        private final PaymentWalletPayCancelWs mWebService = new PaymentWalletPayCancelWs();
        private final PaymentDetail mPaymentDetail;

        WalletPayCancelTask(final PaymentDetail paymentDetail) {
            mPaymentDetail = paymentDetail;
        }

        @Override
        protected void onPreExecute() {
            if (mProgressDialog != null &&
                    mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            mProgressDialog.setMessage(mActivity.getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sends the detail together with the current shared info, which identifies the
                // checkout being cancelled.
                mWebService.cancelWalletPay(mActivity, mPaymentDetail, mWalletPayInfo);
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
                // The dialog is touched only while the activity is alive, but the outcome below is
                // still handled.
                if (!mActivity.isFinishing()) {
                    if (mProgressDialog != null &&
                            mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(mActivity);
                } else {
                    if (mWebService.getErrorMessage().length() > 0) {
                        throw new RentCafeResidentException(mWebService.getErrorMessage());
                    } else {
                        // The order matters: the detail is flagged and stored before the host is
                        // told the checkout was cancelled.
                        mPaymentDetail.setIsCancelled(true);
                        setPaymentDetail(mPaymentDetail);
                        mCallback.onMasterpassCancelled();
                    }
                }
            } catch (RentCafeResidentException e) {
                // While the activity is finishing, errors are dropped without telling the host.
                if (!mActivity.isFinishing()) {
                    mCallback.onMasterpassErrorOccurred(e.getMessage());
                }
            } catch (Exception e) {
                if (!mActivity.isFinishing()) {
                    mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                }
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (!mActivity.isFinishing()) {
                    if (mProgressDialog != null &&
                            mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Final step after the checkout page returns a response: records the payment and copies the
     * receipt data into the detail.
     */
    private class WalletPayUpdateReceiptTask extends AsyncTask<Void, Void, Void> {
        private final PaymentWalletPayUpdateReceiptWs mWebService;
        private final PaymentDetail mPaymentDetail;

        WalletPayUpdateReceiptTask(final PaymentDetail paymentDetail) {
            mPaymentDetail = paymentDetail;
            // Built with the shared info when the task is created. onCheckoutReturned stores the
            // PpResponse before creating this task, so the service sees it.
            mWebService = new PaymentWalletPayUpdateReceiptWs(mWalletPayInfo, mPaymentDetail);
        }

        @Override
        protected void onPreExecute() {
            if (mProgressDialog != null &&
                    mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            mProgressDialog.setMessage(mActivity.getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // All inputs were given to the constructor, so only the context is passed here.
                mWebService.updateReceipt(mActivity);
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
                if (!mActivity.isFinishing()) {
                    if (mProgressDialog != null &&
                            mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(mActivity);
                } else {
                    if (mWebService.getErrorMessage().length() > 0) {
                        throw new RentCafeResidentException(mWebService.getErrorMessage());
                    } else {
                        // Every receipt field is copied before the detail is handed back, and the
                        // host is notified in every case. The host has to read the declined and
                        // in-progress flags itself to tell the outcomes apart.
                        mPaymentDetail.setReceiptId(mWebService.getPaymentReceiptId());
                        mPaymentDetail.setConfirmationCustomNarrative(mWebService.getCustomNarrative());
                        mPaymentDetail.setInProgress(mWebService.isInProgress());
                        mPaymentDetail.setIsDeclined(mWebService.wasPaymentDeclined());
                        mPaymentDetail.setSoftDescriptor(mWebService.getSoftDescription());
                        mPaymentDetail.setHasAutopaySetup(mWebService.hasAutopaySetup());
                        mPaymentDetail.setRentDueDay(mWebService.getRentDueDay());
                        setPaymentDetail(mPaymentDetail);
                        mCallback.onMasterpassReceiptUpdated();
                    }
                }
            } catch (RentCafeResidentException e) {
                if (!mActivity.isFinishing()) {
                    mCallback.onMasterpassErrorOccurred(e.getMessage());
                }
            } catch (Exception e) {
                if (!mActivity.isFinishing()) {
                    mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                }
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (!mActivity.isFinishing()) {
                    if (mProgressDialog != null &&
                            mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Third step: gets the checkout page from the service and loads it into the host's WebView
     * with a client that watches for the return.
     */
    private class WalletPayRedirectTask extends AsyncTask<Void, Void, Void> {
        private final PaymentWalletPayRedirectWs mWebService = new PaymentWalletPayRedirectWs();
        private final WebView mWebView;

        public WalletPayRedirectTask(final WebView webView) {
            mWebView = webView;
        }

        @Override
        protected void onPreExecute() {
            // Uses Common's progress dialog rather than the shared mProgressDialog, so hiding it
            // below does not touch the other tasks' dialog.
            Common.showProgressDialog(mActivity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Relies on the shared info as set by the config step.
                mWebService.getWalletPayRedirect(mActivity, mWalletPayInfo);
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
                Common.hideProgressDialog(mActivity);

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(mActivity);
                } else {
                    if (mWebService.getErrorMessage().length() > 0) {
                        throw new RentCafeResidentException(mWebService.getErrorMessage());
                    } else {
                        // A null response becomes an empty string, so the WebView gets an empty
                        // page instead of a NullPointerException.
                        final String ppResponse = mWebService.getPpResponse() != null ? mWebService.getPpResponse().trim() : "";

                        // The client is set before the page loads, so every navigation the page
                        // triggers goes through onCheckoutReturned. A false result lets the
                        // WebView load the URL as normal.
                        mWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                return onCheckoutReturned(Uri.parse(url));
                            }
                        });
                        mWebView.loadData(ppResponse.trim(), "text/html", null);
                    }
                }
            } catch (RentCafeResidentException e) {
                if (!mActivity.isFinishing()) {
                    mCallback.onMasterpassErrorOccurred(e.getMessage());
                }
            } catch (Exception e) {
                if (!mActivity.isFinishing()) {
                    mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                }
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // The dialog is hidden even while the activity is finishing. Only the error
                // callback depends on the activity being alive.
                Common.hideProgressDialog(mActivity);

                if (!mActivity.isFinishing()) {
                    mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * The checkout page ends by sending the browser back with the checkout's ResPayLogId and, once
     * paid, the processor's PpResponse, which the receipt update records as the payment. A return
     * without a response cancels the checkout. Any other page loads as usual.
     */
    private boolean onCheckoutReturned(final Uri uri) {
        // Only hierarchical URIs whose ResPayLogId query value equals the stored id count as the
        // return. For example, with a stored id of 12345, a URL with ResPayLogId=12345 is handled,
        // while a different id, no id, an opaque URI or a null stored id falls through to normal
        // loading.
        if (!uri.isHierarchical() || mWalletPayInfo.getResPayLogId() == null || !mWalletPayInfo.getResPayLogId().equals(uri.getQueryParameter("ResPayLogId"))) {
            return false;
        }
        final String ppResponse = uri.getQueryParameter("PpResponse");
        if (ppResponse == null || ppResponse.isEmpty()) {
            // Both branches return true, so the WebView never loads the return URL itself.
            cancelWalletPay();
        } else {
            // Stored before the receipt task is built, because that task's constructor hands the
            // shared info to its service.
            mWalletPayInfo.setPpResponse(ppResponse);
            mCallback.onMasterpassPaymentCompleted();
            mWalletPayUpdateReceiptTask = new WalletPayUpdateReceiptTask(getPaymentDetail());
            mWalletPayUpdateReceiptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return true;
    }

    /**
     * Lowercases the US URL and picks the first of the two fixed names when it contains either
     * host fragment, and the other name otherwise. The shorter fragment also matches any longer
     * host that starts with the same text.
     */
    public static String getWalletPayAppName(Context context) {
        if (WebServiceUtil.getUSUrl(context).toLowerCase().contains("rentcafe.co") || WebServiceUtil.getUSUrl(context).toLowerCase().contains("www.securecafe.co")) {
            return "RENTCAFE";
        }
        return "YARDIWALLET";
    }

    /**
     * Returns the sandbox endpoint unless the UK URL contains its fragment or the US URL contains
     * its fragment. If either matches, the production endpoint is returned.
     */
    private static String getMasterpassCheckoutUrl(Context context) {
        return !WebServiceUtil.getUKUrl().toLowerCase().contains("rentcafe.co.uk") && !WebServiceUtil.getUSUrl(context).toLowerCase().contains("securecafe.com") ? "https://sandbox.src.mastercard.com/srci/" : "https://src.mastercard.com/srci/";
    }
}
