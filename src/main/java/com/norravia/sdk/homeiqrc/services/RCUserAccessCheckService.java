/*
 * Polls the SDK for the user's unit access from a service bound in the same process and passes
 * each answer to a listener on the main thread. A bound client takes the instance from
 * LocalBinder, registers a listener and calls startPolling. A poll runnable on a main-looper
 * Handler then hands one access check to a single worker thread and reposts itself every 20
 * seconds. The worker calls HomeIQSDK's web service provider with the application context and
 * posts either the active flag with its display message or the exception message back to the main
 * thread. mIsRunning is the shared gate: startPolling sets it, while stopPolling, onUnbind and
 * onDestroy clear it and remove the pending run.
 */
package com.norravia.sdk.homeiqrc.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.norravia.sdk.HomeIQSDK;
import com.norravia.sdk.UserAccessCheckResult;
import com.norravia.sdk.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background service for polling user access checks.
 * Periodically checks if the user still has active access to the unit.
 */
public class RCUserAccessCheckService extends Service {

    private static final String TAG = "RCUserAccessCheckService";
    /**
     * The timer is measured from each post: with a 20000 ms delay, checks start near 0 s, 20 s and
     * 40 s whether or not the previous network call has finished; unfinished ones queue on the
     * worker instead of being skipped.
     */
    private static final long POLLING_INTERVAL_MS = 20000; // 20 seconds

    private final IBinder mBinder = new LocalBinder();
    private Handler mHandler;
    private ExecutorService mExecutor;
    /**
     * Read by the poll runnable and by scheduleNextPoll, so clearing it ends the repeat chain even
     * when a run has already been dispatched.
     */
    private boolean mIsRunning = false;
    private RCUserAccessCheckListener mListener;

    public interface RCUserAccessCheckListener {
        void onUserAccessCheckResult(boolean isUserActive, String displayMessage);
        void onUserAccessCheckError(String errorMessage);
    }

    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            // A run that fires after stopPolling returns here without checking or rescheduling.
            if (mIsRunning) {
                performAccessCheck();
                scheduleNextPoll();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "Service created");
        // Results are posted through this handler, so listener methods always run on the main
        // thread, never on the worker.
        mHandler = new Handler(Looper.getMainLooper());
        // A single thread keeps checks serial, so two results never arrive out of submission
        // order.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "Service started");
        // A restarted instance does not resume polling by itself; mIsRunning begins false until
        // startPolling is called.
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
        // Stopping here means no new checks are scheduled after the client goes away, although an
        // in-flight check can still report.
        stopPolling();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "Service destroyed");
        stopPolling();
        // Called after stopPolling so no further checks are queued; shutdown still lets the
        // running one complete.
        if (mExecutor != null && !mExecutor.isShutdown()) {
            mExecutor.shutdown();
        }
    }

    public class LocalBinder extends Binder {
        public RCUserAccessCheckService getService() {
            // Hands back the service object itself, which a client can only receive this way when
            // it runs in the same process.
            return RCUserAccessCheckService.this;
        }
    }

    public void setListener(RCUserAccessCheckListener listener) {
        this.mListener = listener;
    }

    /**
     * Start polling for user access checks.
     */
    public void startPolling() {
        if (mIsRunning) {
            // Prevents a second runnable chain, which would double the check rate that stopPolling
            // would then have to cancel.
            Logger.d(TAG, "Polling already running");
            return;
        }
        mIsRunning = true;
        Logger.d(TAG, "Starting user access check polling (interval: " + POLLING_INTERVAL_MS + "ms)");

        // Perform first check immediately
        performAccessCheck();

        // Schedule subsequent checks
        scheduleNextPoll();
    }

    /**
     * Stop polling for user access checks.
     */
    public void stopPolling() {
        mIsRunning = false;
        // Clears all pending posts of the runnable; the executor task already running is left to
        // finish.
        mHandler.removeCallbacks(mPollRunnable);
        Logger.d(TAG, "Stopped user access check polling");
    }

    /**
     * Perform an immediate access check.
     */
    public void checkNow() {
        // Independent of the loop: it runs even when polling is stopped and does not reset the
        // 20-second timer.
        performAccessCheck();
    }

    private void scheduleNextPoll() {
        if (mIsRunning) {
            // Reposting only while running is what lets stopPolling end the chain.
            mHandler.postDelayed(mPollRunnable, POLLING_INTERVAL_MS);
        }
    }

    private void performAccessCheck() {
        Logger.d(TAG, "Performing user access check...");

        mExecutor.execute(() -> {
            try {
                // Check if SDK is initialized
                if (!HomeIQSDK.isInitialized()) {
                    Logger.w(TAG, "HomeIQSDK not initialized, skipping access check");
                    // No callback is posted here, so a listener cannot tell an uninitialised SDK
                    // from a missing poll.
                    return;
                }

                // Perform the access check through the SDK's WebServiceProvider
                UserAccessCheckResult result = HomeIQSDK.getWebServiceProvider()
                        .checkUserHasUnitAccess(getApplicationContext());

                Logger.d(TAG, "User access check result: isUserActive=" + result.isUserActive() +
                        ", message=" + result.getDisplayMessage());

                // Notify listener on main thread
                if (mListener != null) {
                    mHandler.post(() -> {
                        // Re-read on the main thread so a listener replaced or cleared via
                        // setListener while the worker was busy receives nothing.
                        RCUserAccessCheckListener listener = mListener;
                        if (listener != null) {
                            listener.onUserAccessCheckResult(
                                    result.isUserActive(),
                                    result.getDisplayMessage()
                            );
                        }
                    });
                }

            } catch (Exception e) {
                Logger.e(TAG, "Error during user access check: " + e.getMessage());
                if (mListener != null) {
                    mHandler.post(() -> {
                        RCUserAccessCheckListener listener = mListener;
                        if (listener != null) {
                            // The message may be null for exceptions created without one.
                            listener.onUserAccessCheckError(e.getMessage());
                        }
                    });
                }
            }
        });
    }
}
