/*
 * Handles each GCM intent forwarded by the broadcast receiver. Send errors and messages go to the
 * running NotificationsAPI instance, and messages arriving while the app isn't running are shown
 * as notifications that open MainActivity. Deleted-message notices are ignored. The wake lock
 * taken by the receiver is released at the end in every case.
 */
package com.talvitec.davinci.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talvitec.davinci.MainActivity;

public class GcmIntentService extends IntentService {

    private static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.d(TAG, "onHandleIntent: " + intent);
        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // A null instance is taken to mean the app is not running. In that case send errors are
        // dropped and messages are displayed directly.
        NotificationsAPI notesApi = NotificationsAPI.getInstance();

        /* if notesApi is active the APP is running */
        boolean isAppActive = (notesApi != null);

        Log.d(TAG, "App Is Active: " + isAppActive);
        Log.d(TAG, "MessageType: " + messageType);

        // Intents with empty extras skip dispatch entirely, but the wake lock below is still
        // released.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                if (isAppActive) {
                    notesApi.sendNotificationError(extras.toString());
                }
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // deleted messages are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                if (isAppActive) {
                    notesApi.sendNotification(this, extras);
                }else{
                    Log.d(TAG, "Sending Notification to Display Notification");
                    // MainActivity is passed as the activity for the notification to target.
                    NotificationsAPI.displayNotification(this, MainActivity.class, extras);
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
