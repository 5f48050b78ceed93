package com.evremex.systems.rentcafe.resident.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows a push message that arrives while a screen is open (local broadcast
 * "current_activity_intent_filter" with the extras "title" and "message") on that screen.
 */
public class CloudMessageBroadcastReceiver extends BroadcastReceiver
{
    public static final String ACTION = "current_activity_intent_filter";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";

    private final Activity mActivity;

    public CloudMessageBroadcastReceiver(Activity activity)
    {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null || mActivity == null || mActivity.isFinishing())
            return;
        String title = intent.getStringExtra(EXTRA_TITLE);
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        if (message == null || message.trim().isEmpty())
            return;
        Common.createInformationDialog(mActivity, title != null ? title : "", message);
    }
}
