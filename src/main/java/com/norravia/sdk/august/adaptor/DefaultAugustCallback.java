/*
 * Implements AugustCallback by formatting each progress message or completion result into a tagged
 * text line and passing it to Logger.i. It keeps no state and returns nothing to the caller.
 */
package com.norravia.sdk.august.adaptor;

import com.norravia.sdk.august.domain.AugustCallback;
import com.norravia.sdk.utils.Logger;

public class DefaultAugustCallback implements AugustCallback {

    private static final String TAG = "DefaultAugustCallback";

    public DefaultAugustCallback() {
    }

    @Override
    public void onOperationUpdate(String message) {
        Logger.i(TAG, String.format("Callback - Message: %s", message));
    }

    @Override
    public void onOperationComplete(boolean success, String response, String errorMessage) {
        Logger.i(TAG, String.format("Callback - Success: %s,  Response:%s, Message: %s", success, response, errorMessage));
    }
}
