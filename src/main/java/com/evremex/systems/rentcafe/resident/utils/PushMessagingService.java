package com.evremex.systems.rentcafe.resident.utils;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the app's push messages and hands each to the screen that is open, whose
 * CloudMessageBroadcastReceiver shows it. The title and text come from the notification, else from
 * the data fields "title" and "message".
 */
public class PushMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        String title = remoteMessage.getData().get(CloudMessageBroadcastReceiver.EXTRA_TITLE);
        String message = remoteMessage.getData().get(CloudMessageBroadcastReceiver.EXTRA_MESSAGE);
        if (remoteMessage.getNotification() != null)
        {
            if (remoteMessage.getNotification().getTitle() != null)
                title = remoteMessage.getNotification().getTitle();
            if (remoteMessage.getNotification().getBody() != null)
                message = remoteMessage.getNotification().getBody();
        }

        Intent intent = new Intent(CloudMessageBroadcastReceiver.ACTION);
        intent.putExtra(CloudMessageBroadcastReceiver.EXTRA_TITLE, title);
        intent.putExtra(CloudMessageBroadcastReceiver.EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
