/*
 * Static logging front end in which every level method sends its message to the registered
 * LoggerCallback if one is set, otherwise to android.util.Log. If the callback throws an
 * Exception, the same message goes to Log at the same level, and the failure is reported under the
 * tag "Logger", so the message is not lost. The callback is a single static field shared by all
 * callers, and setting it to null restores direct Log output.
 */
package com.norravia.sdk.utils;

import android.util.Log;

/**
 * Centralized logging utility.
 * Supports custom logging backends via {@link LoggerCallback}.
 */
public class Logger {

    /**
     * Read on every call, so a new callback takes effect from the next message.
     */
    private static LoggerCallback callback;

    public static void setCallback(LoggerCallback loggerCallback) {
        callback = loggerCallback;
    }

    public static LoggerCallback getCallback() {
        return callback;
    }

    public static void d(String tag, String message) {
        if (callback != null) {
            try {
                callback.logDebug(tag, message);
            } catch (Exception e) {
                Log.d(tag, message);
                Log.e("Logger", "Callback failed, falling back to Log", e);
            }
        } else {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (callback != null) {
            try {
                callback.logError(tag, message);
            } catch (Exception e) {
                Log.e(tag, message);
                Log.e("Logger", "Callback failed, falling back to Log", e);
            }
        } else {
            Log.e(tag, message);
        }
    }

    /**
     * The throwable reaches both the callback and the fallback, so the stack trace is kept either
     * way.
     */
    public static void e(String tag, String message, Throwable throwable) {
        if (callback != null) {
            try {
                callback.logError(tag, message, throwable);
            } catch (Exception e) {
                Log.e(tag, message, throwable);
                Log.e("Logger", "Callback failed, falling back to Log", e);
            }
        } else {
            Log.e(tag, message, throwable);
        }
    }

    public static void w(String tag, String message) {
        if (callback != null) {
            try {
                callback.logWarning(tag, message);
            } catch (Exception e) {
                Log.w(tag, message);
                Log.e("Logger", "Callback failed, falling back to Log", e);
            }
        } else {
            Log.w(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (callback != null) {
            try {
                callback.logInfo(tag, message);
            } catch (Exception e) {
                Log.i(tag, message);
                Log.e("Logger", "Callback failed, falling back to Log", e);
            }
        } else {
            Log.i(tag, message);
        }
    }
}
