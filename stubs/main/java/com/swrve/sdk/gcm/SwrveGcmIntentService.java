// Stand-in for the Swrve SDK (not Swrve's code): the service GcmBroadcastReceiver routes Swrve pushes
// to; it hands the push extras to the listener set with SwrveSDK.setPushNotificationListener.
package com.swrve.sdk.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.swrve.sdk.SwrveSDK;

public class SwrveGcmIntentService extends IntentService {
    public SwrveGcmIntentService() {
        super("SwrveGcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ISwrvePushNotificationListener listener = SwrveSDK.getPushNotificationListener();
            if (listener != null && intent.getExtras() != null) {
                listener.onPushNotification(intent.getExtras());
            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
