/*
 * Starts a Swrve session from resource values. The user and sender ids go into the config, the
 * production app id and key create the SDK instance, and a push listener routes incoming pushes.
 * It then sets the static session flag that SwrveAPI checks before any SDK call, and stores the
 * user id in shared preferences.
 */
package com.talvitec.davinci.swrve;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.talvitec.davinci.MainActivity;
import com.talvitec.davinci.R;
import com.talvitec.davinci.notifications.NotificationsAPI;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.gcm.ISwrvePushNotificationListener;

public class SwrveInitializer {
  private static final String TAG = "SwrveInitializer";

  /**
   * Starts false; only beginSwrveSession sets it, to true, and nothing here sets it back.
   */
  private static Boolean sessionInProgress = false;

  public static void beginSwrveSession(Context context, String userID) {
    Resources resources = context.getResources();
    String senderId = resources.getString(R.string.notification_sender_id);

    // Integer.parseInt throws NumberFormatException if the resource string is not a plain integer,
    // which aborts the method before any SDK setup.
    int appId = Integer.parseInt(resources.getString(R.string.swrve_app_id_production));
    String apiKey = resources.getString(R.string.swrve_api_key_production);

    SwrveConfig sConfig = new SwrveConfig();
    sConfig.setUserId(userID);
    sConfig.setSenderId(senderId);

    Log.d(TAG, "Swrve session starting with userID " + userID + " and senderID " + senderId + " in app with ID " + appId);

    SwrveSDK.createInstance(context, appId, apiKey, sConfig);

    Log.d(TAG, "set push notification listener");
    SwrveSDK.setPushNotificationListener(new ISwrvePushNotificationListener() {
            @Override
            public void onPushNotification(Bundle bundle) {
                Log.d(TAG, "Processing Swrve Push!");
                NotificationsAPI notesApi = NotificationsAPI.getInstance();
                // A null NotificationsAPI instance is taken to mean the app is not active.
                boolean appActive = notesApi != null;

                if (appActive)
                {
                    Log.d(TAG, "app is active, send notification");
                    notesApi.sendNotification(bundle);
                }
                else
                {
                    Log.d(TAG, "app is inactive, display notification");
                    // Adds silent=1 to the bundle, then displays it through the static path, which
                    // needs only the captured context.
                    bundle.putInt("silent",1);
                    NotificationsAPI.displayNotification(context, MainActivity.class, bundle);
                }
            }
        }
    );

    // Set only after createInstance and the listener registration return, so an exception above
    // leaves all logging disabled.
    sessionInProgress = true;

    Log.d(TAG, "get shared prefs");
    SharedPreferences preferences = context.getSharedPreferences(resources.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit ();
    Log.d(TAG, "set shared prefs");
    editor.putString(resources.getString(R.string.swrve_user_id_key), userID);
    // apply writes the preference asynchronously and does not report failure.
    editor.apply();

    Log.d(TAG, "Swrve init complete");
  }

  public static Boolean CheckSessionInProgess()
  {
    return sessionInProgress;
  }
}
