package com.evremex.systems.rentcafe.resident.utils;

import com.norravia.sdk.utils.LoggerCallback;

/**
 * Forwards each smart-home SDK log callback to the matching Common logger, passing the message,
 * block and exception through unchanged.
 */
public class SmartHomeLoggerImpl implements LoggerCallback {
    @Override
    public void logDebug(String message, String block) {
        Common.logDebug(message, block);
    }

    @Override
    public void logError(String message, String block) {
        Common.logError(message, block);
    }

    @Override
    public void logError(String message, String block, Throwable ex) {
        Common.logError(message, block, ex);
    }

    @Override
    public void logWarning(String message, String block) {
        Common.logWarning(message, block);
    }

    @Override
    public void logInfo(String message, String block) {
        Common.logInfo(message, block);
    }

}
