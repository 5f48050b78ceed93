package com.evremex.systems.rentcafe.resident.utils;

import com.norravia.sdk.utils.LoggerCallback;

/**
 * Forwards each smart-home SDK log callback to the matching Common logger, passing the tag,
 * message and exception through unchanged.
 */
public class SmartHomeLoggerImpl implements LoggerCallback {
    @Override
    public void logDebug(String tag, String message) {
        Common.logDebug(tag, message);
    }

    @Override
    public void logError(String tag, String message) {
        Common.logError(tag, message);
    }

    @Override
    public void logError(String tag, String message, Throwable ex) {
        Common.logError(tag, message, ex);
    }

    @Override
    public void logWarning(String tag, String message) {
        Common.logWarning(tag, message);
    }

    @Override
    public void logInfo(String tag, String message) {
        Common.logInfo(tag, message);
    }

}
