/*
 * Runs a repeating BLE sync check for a client bound in the same process and reports each outcome
 * to a listener on the main thread. A client binds, takes the instance from LocalBinder, sets a
 * listener and calls startPolling. From then on a poll runnable on a main-looper Handler hands one
 * check to a single worker thread and reposts itself every 20 seconds, until stopPolling, unbind
 * or destroy clears mIsRunning. The worker asks HomeIQSDK's web service provider whether a sync is
 * required and posts either the result or the exception message back to the main thread.
 */
package com.norravia.sdk.homeiqrc.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.norravia.sdk.BLESyncCheckResult;
import com.norravia.sdk.HomeIQSDK;
import com.norravia.sdk.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BLESyncCheckService extends Service {

    private static final String TAG = "BLESyncCheckService";
    /**
     * The delay is counted from each post, not from the end of the previous check, so checks start
     * at about 0 s, 20 s and 40 s; a slow check makes the next one wait in the worker queue.
     */
    private static final long POLLING_INTERVAL_MS = 20000; // 20 seconds

    private final IBinder mBinder = new LocalBinder();
    private Handler mHandler;
    private ExecutorService mExecutor;
    /**
     * Gate for the repeat loop: startPolling sets it, stopPolling clears it, and both the poll
     * runnable and scheduleNextPoll read it before doing any work.
     */
    private boolean mIsRunning = false;
    private BLESyncCheckListener mListener;

    public interface BLESyncCheckListener {
        void onSyncCheckResult(boolean isSyncRequired, String displayMessage);
        void onSyncCheckError(String errorMessage);
    }

    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again here so that a run firing after polling has stopped neither checks nor
            // reposts itself.
            if (mIsRunning) {
                performSyncCheck();
                scheduleNextPoll();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "Service created");
        // Handler on the main looper, so poll timing and every listener callback run on the main
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
        // One worker thread, so checks run one at a time in the order they were submitted.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "Service started");
        // If the system kills a started instance it recreates it, but mIsRunning starts false
        // again, so polling resumes only when a client calls startPolling.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "Service bound");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "Service unbound");
        // Ends the loop once the client unbinds; a check already handed to the worker still runs
        // and may still call the listener.
        stopPolling();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "Service destroyed");
        stopPolling();
        // shutdown lets a submitted check finish but rejects new tasks, which is why polling is
        // stopped first.
        if (mExecutor != null && !mExecutor.isShutdown()) {
            mExecutor.shutdown();
        }
    }

    public class LocalBinder extends Binder {
        public BLESyncCheckService getService() {
            return BLESyncCheckService.this;
        }
    }

    public void setListener(BLESyncCheckListener listener) {
        this.mListener = listener;
    }

    public void startPolling() {
        if (mIsRunning) {
            Logger.d(TAG, "Polling already running");
            // Without this return, a second call would post a second chain of the same runnable
            // and double the check rate.
            return;
        }
        mIsRunning = true;
        Logger.d(TAG, "Starting BLE sync check polling (interval: " + POLLING_INTERVAL_MS + "ms)");

        // Perform first check immediately
        performSyncCheck();

        // Schedule subsequent checks
        scheduleNextPoll();
    }

    public void stopPolling() {
        mIsRunning = false;
        // Removes every pending delayed run of the poll runnable; work already submitted to the
        // executor is not cancelled.
        mHandler.removeCallbacks(mPollRunnable);
        Logger.d(TAG, "Stopped BLE sync check polling");
    }

    public void checkNow() {
        // One-off check outside the loop: it neither reads nor changes mIsRunning, so it works
        // while polling is stopped and does not shift the next scheduled poll.
        performSyncCheck();
    }

    private void scheduleNextPoll() {
        if (mIsRunning) {
            mHandler.postDelayed(mPollRunnable, POLLING_INTERVAL_MS);
        }
    }

    private void performSyncCheck() {
        Logger.d(TAG, "Performing BLE sync check...");

        mExecutor.execute(() -> {
            try {
                // Check if SDK is initialized
                if (!HomeIQSDK.isInitialized()) {
                    Logger.w(TAG, "HomeIQSDK not initialized, skipping sync check");
                    // Skipped silently: for this check the listener gets neither a result nor an
                    // error.
                    return;
                }

                // Perform the sync check through the SDK's WebServiceProvider
                BLESyncCheckResult result = HomeIQSDK.getWebServiceProvider()
                        .checkBLESyncRequired(getApplicationContext());

                Logger.d(TAG, "BLE sync check result: isSyncRequired=" + result.isSyncRequired() +
                        ", message=" + result.getDisplayMessage());

                // Notify listener on main thread
                if (mListener != null) {
                    mHandler.post(() -> {
                        // The listener is read again on the main thread, so one cleared by
                        // setListener(null) after the worker's check is not called.
                        BLESyncCheckListener listener = mListener;
                        if (listener != null) {
                            listener.onSyncCheckResult(
                                    result.isSyncRequired(),
                                    result.getDisplayMessage()
                            );
                        }
                    });
                }

            } catch (Exception e) {
                Logger.e(TAG, "Error during BLE sync check: " + e.getMessage());
                if (mListener != null) {
                    mHandler.post(() -> {
                        BLESyncCheckListener listener = mListener;
                        if (listener != null) {
                            // getMessage() can return null, so listeners may receive a null error
                            // text.
                            listener.onSyncCheckError(e.getMessage());
                        }
                    });
                }
            }
        });
    }
}
