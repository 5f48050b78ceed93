package com.norravia.sdk.utils;

/**
 * Receives Logger output per level; if a method throws an Exception, Logger falls back to
 * android.util.Log.
 */
public interface LoggerCallback {

	void logDebug(String TAG, String message);

	void logError(String TAG, String message);

	void logError(String TAG, String message, Throwable throwable);

	void logWarning(String TAG, String message);

	void logInfo(String TAG, String message);
}
