package com.talvitec.davinci.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmReceiver;
import com.talvitec.davinci.R;
import com.talvitec.davinci.swrve.SwrveInitializer;
import com.swrve.sdk.SwrveHelper;

/**
 * Routes each incoming push either to Swrve's GCM intent service or to GcmIntentService, then
 * starts the chosen service while holding a wake lock.
 */
public class GcmBroadcastReceiver extends GcmReceiver {

    private static final String TAG = "GcmBroadcastReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "Received a Push");

        /* Marks whether the push is routed to Swrve */
        boolean isSendingToSwrve = false;

        /* Pushes carrying a Swrve tracking id are routed to Swrve */
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
        {
            Bundle receiveExtras = intent.getExtras();
            if (receiveExtras != null) {
                // Read with get and toString because the tracking value is not assumed to be
                // stored as a String.
                Object tracking = receiveExtras.get("_p");
                String trackingStr = (tracking != null) ? tracking.toString() : null;
                if (!SwrveHelper.isNullOrEmpty(trackingStr)) {

                    Log.d(TAG, "Swrve onReceive [context=" + context + ", intent=" + intent + "]");

                    // Handle intent from a Swrve Push Notification.
                    // Override the intent service to Swrve's implementation.
                    Resources res = context.getResources();
                    SharedPreferences preferences = context.getSharedPreferences(res.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);
                    // With the default "0", a missing stored id still starts a session as user
                    // "0"; only a stored empty string skips it.
                    String swrveUserId = preferences.getString(res.getString(R.string.swrve_user_id_key), "0");

                    if (!swrveUserId.isEmpty()) {
                        SwrveInitializer.beginSwrveSession(context, swrveUserId);
                    }
                    isSendingToSwrve = true;
                    // The target is named by string, so a service with this class name must be
                    // declared in this app's manifest.
                    ComponentName comp = new ComponentName(context.getPackageName(),
                            "com.swrve.sdk.gcm.SwrveGcmIntentService");
                    intent.setComponent(comp);
                }
            }
        }

        /* If not intercepted, the push is handled by GcmIntentService */
        if (!isSendingToSwrve) {
            Log.d(TAG, "onReceive [context=" + context + ", intent=" + intent + "]");
            // startWakefulService below holds a wake lock until GcmIntentService calls
            // completeWakefulIntent.
            ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
            // Set the class to start the intent service at.
            intent.setComponent(comp);
        }

        // Start the service.
        startWakefulService(context, intent);
        // Set this to Activity.RESULT_OK so the message can be processed.
        setResultCode(Activity.RESULT_OK);
	}
}
