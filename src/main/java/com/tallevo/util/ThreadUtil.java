/*
 * Runs work on the Android main thread, on a shared scheduled pool created on first use, or on a
 * separate single-thread BLE executor. Background futures are stored in a map keyed by the
 * submitted Runnable, so cancel can find them along with any main-thread posts of that same
 * Runnable. One-shot tasks drop their entry when they finish or start, while fixed-rate tasks stay
 * in the map until cancelled.
 */
package com.tallevo.util;

import android.os.Handler;
import android.os.Looper;

import com.tallevo.Logger;
import com.tallevo.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ThreadUtil.class);

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Pool size is CPU count minus one, clamped to 2..4; for example 8 cores gives min(7, 4) = 4
     * and 2 cores gives max(2, 1) = 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static ScheduledExecutorService scheduledExecutor;
    /**
     * Submitting the same Runnable again replaces its earlier entry, so cancel reaches only the
     * most recent future for it.
     */
    private static final Map<Runnable, Future<?>> futureMap = new ConcurrentHashMap<>();
    private static final Handler mainLoopHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means BLE operations run one at a time, in the order they are submitted.
     */
    private static final ScheduledExecutorService bleExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Synchronized so that two threads calling this for the first time at once create only one
     * pool.
     */
    private static synchronized ScheduledExecutorService getScheduledExecutor() {
        if (scheduledExecutor == null) {
            scheduledExecutor = Executors.newScheduledThreadPool(CORE_POOL_SIZE);
        }
        return scheduledExecutor;
    }

    public static boolean isThisTheMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runNowOnMainThread(Runnable runnable) {
        if (isThisTheMainThread()) {
            runnable.run();
        } else {
            mainLoopHandler.post(runnable);
        }
    }

    /**
     * Blocks the caller until the runnable has run after a 50 ms delay; it must not be called from
     * a task already on the BLE executor, because that single thread would then be waiting on
     * itself.
     */
    public static void runNowOnBleExecutorBlocking(Runnable runnable, String serialNumber) {
        CountDownLatch latch = new CountDownLatch(1);
        bleExecutor.schedule(() -> {
            try {
                LOG.debug("test debug runNowOnBleExecutorBlocking " + serialNumber + " before");
                runnable.run();  // Run operation
                LOG.debug("test debug runNowOnBleExecutorBlocking " + serialNumber + " after");
            } finally {
                // Counting down in finally releases the waiting caller even if the runnable
                // throws.
                latch.countDown();  // Unblock after completion
            }
        }, 50, TimeUnit.MILLISECONDS);  // Run with a slight delay

        try {
            latch.await();  // Block until the operation completes
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting, so the scheduled operation
            // may still run afterwards.
            Thread.currentThread().interrupt();
            LOG.error("runNowOnBleExecutorBlocking failed", e);
        }
    }

    public static Future runNowInBackground(Runnable runnable) {
        final FutureTask<Void> future = new FutureTask<Void>(runnable, null) {
            @Override
            protected void done() {
                // The two-argument remove deletes the entry only if it still maps to this future,
                // so a newer submission of the same Runnable is kept.
                futureMap.remove(runnable, this);
            }
        };
        futureMap.put(runnable, future);
        getScheduledExecutor().execute(future);
        return future;
    }

    public static void runLaterOnMainThread(Runnable runnable, long delayMillis) {
        if (!mainLoopHandler.postDelayed(runnable, delayMillis)) {
            LOG.warn("Could not schedule {} on main thread", runnable);
        }
    }

    public static void runLaterOnMainThread(Runnable runnable) {
        if (!mainLoopHandler.post(runnable)) {
            LOG.warn("Could not schedule {} on main thread", runnable);
        }
    }

    public static ScheduledFuture<?> runLaterInBackground(Runnable runnable, long delayMillis) {
        final ScheduledFuture<?> future = getScheduledExecutor().schedule(() -> {
            // The entry is removed as the task starts, so cancel called after this point finds
            // nothing and does not interrupt the running task.
            futureMap.remove(runnable);
            runnable.run();
        }, delayMillis, TimeUnit.MILLISECONDS);
        futureMap.put(runnable, future);

        return future;
    }

    public static ScheduledFuture<?> runLaterAtFixedRate(Runnable runnable, long initialDelayMillis, long periodMillis) {
        // This entry is removed only by cancel; if the runnable throws, the executor suppresses
        // all later runs.
        final ScheduledFuture<?> future = getScheduledExecutor().scheduleAtFixedRate(runnable, initialDelayMillis, periodMillis, TimeUnit.MILLISECONDS);
        futureMap.put(runnable, future);

        return future;
    }

    /**
     * Removes pending main-thread posts of this Runnable and cancels any tracked background
     * future, interrupting it if it is running.
     */
    public static void cancel(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        mainLoopHandler.removeCallbacks(runnable);
        final Future<?> future = futureMap.remove(runnable);
        if (future != null) {
            future.cancel(true);
        }
    }
}
