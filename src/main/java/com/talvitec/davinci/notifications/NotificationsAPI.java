/*
 * Bridges push notifications between Android and native code through JNI. The constructor records
 * the object as the static instance, reads a sender ID from app metadata, builds a GcmAPI with it
 * and then runs native init. Incoming bundles are turned into JSON on the DaVinci thread and
 * passed to sendNativeNotification. When the window lacks focus they are also shown in the system
 * tray, and the tray's tap intent relaunches the main activity with the bundle. onCreate then
 * finds that bundle in the launch extras and caches it as JSON, which native code reads through
 * isPendingNotification and getPendingNotification.
 */
package com.talvitec.davinci.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;
import com.talvitec.davinci.R;
import com.talvitec.davinci.salesforce.SalesForceAPI;
import com.talvitec.davinci.util.JSONUtil;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class NotificationsAPI extends ActivityService {
    private static final String TAG = "NotificationAPI";
    private static final String SenderIdKey = "com.talvitec.davinci.notifications.SenderId";

    private static AtomicInteger notificationIds = new AtomicInteger(0);
    /**
     * Set by the most recently constructed object and returned by getInstance; it stays null until
     * one is built.
     */
    private static NotificationsAPI instance = null;

    /**
     * Extra key read in onCreate; displayNotification stores the bundle under this same key, so a
     * tapped tray notification comes back through onCreate.
     */
    public static final String PendingNotification = "pendingNotification";
    public static final String PendingSwrveNotification = "notification";

    private final DaVinci davinci;

    private final GcmAPI cloudMessaging;

    private final NotificationManager notificationManager;

    private final Class<?> mainClass;

    /**
     * JSON text of the bundle found at launch, or null when none was found or its conversion
     * failed.
     */
    private String pendingNotification;

    public NotificationsAPI(DaVinci davinci) {
        instance = this;
        this.davinci = davinci;
        this.pendingNotification = null;

        // Create cloud messaging
        Activity activity = davinci.getMainActivity();
        Bundle bundle = davinci.getMetaData();
        // Falls back to an empty sender ID when the metadata is missing or lacks the key.
        String senderId = (bundle != null && bundle.containsKey(SenderIdKey)) ? bundle.getString(SenderIdKey) : "";
        this.cloudMessaging = new GcmAPI(davinci, senderId);

        // Setup notifcations
        this.notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Class of the main activity, used as the target of tray notification intents built for
        // this object.
        this.mainClass = activity.getClass();

        // Native init runs last, after every field has been assigned.
        nativeNotificationsInit();
    }

    public void register(NotificationRegisterCallback cb) {
        this.cloudMessaging.register(cb);
    }

    public void unregister() {
        this.cloudMessaging.unregister();
    }

    public boolean isPendingNotification() {
        return this.pendingNotification != null;
    }

    public String getPendingNotification() {
        return this.pendingNotification;
    }

    /**
     * Native code receives the bundle in both branches; only when the DaVinci window lacks focus
     * is it also shown in the tray.
     */
    public void sendNotification(Context context, final Bundle bundle) {
        if (this.davinci.hasWindowFocus()) {
            sendNotification(bundle);
        } else {
            sendNotification(bundle);

            displayNotification(context, this.mainClass, bundle);
        }
    }

    /**
     * sends notification to native
     *
     * params: Bundle bundle
     */
    public void sendNotification(final Bundle bundle) {
        // Conversion and the native call run inside a Runnable handed to davinci.post, not on the
        // caller's thread; a JSONException is passed on through sendNotificationError.
        this.davinci.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = JSONUtil.jsonFromBundle(bundle);

                    sendNativeNotification(json.toString());
                } catch (JSONException e) {
                    sendNotificationError("Failed to convert Bundle to JSON: " + e.getMessage());
                }
            }
        });
    }

    // sends notification error to native
    // params: String message
    public void sendNotificationError(String message) {
        // Sends an object of the form {"error": message} through the same native channel; a
        // failure while building it is only printed.
        try {
            JSONObject json = new JSONObject();
            json.put("error", message);

            sendNativeNotification(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent extra = this.davinci.getMainActivity().getIntent();
        Bundle bundle = extra.getExtras();

        if (bundle == null) {
            Log.d(TAG, "onCreate() no extras - no pending push");
        } else {
            Log.d(TAG, "onCreate() check for pending notifications in extras:");
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                if (key != null) {
                    Log.d(TAG, key + " => " + bundle.get(key));
                }
            }
        }

        // The checks run in order and each match overwrites the previous one. Extras holding both
        // keys yield the "notification" bundle, and a non-null result from the helper below
        // overrides both.
        Bundle pendingNotification = null;
        if (bundle != null && bundle.containsKey(PendingNotification)) {
            pendingNotification = bundle.getBundle(PendingNotification);
            Log.d(TAG, "Pending GCM notification found: " + pendingNotification);
        }

        if (bundle != null && bundle.containsKey(PendingSwrveNotification)) {
            pendingNotification = bundle.getBundle(PendingSwrveNotification);
            Log.d(TAG, "Pending Swrve notification found: " + pendingNotification);
        }


        // The helper is only consulted when extras exist, and it receives the whole intent rather
        // than the extras.
        if (bundle != null) {
            bundle = SalesForceAPI.getMarkingCloudBundle(extra);
            if (bundle != null) {
                pendingNotification = bundle;
                Log.d(TAG, "Pending Salesforce notification found: " + pendingNotification);
            }
        }

        if (pendingNotification != null) {
            Log.d(TAG, "Pending notification found: " + pendingNotification);

            try {
                // Any exception during conversion leaves the field null, so isPendingNotification
                // then returns false.
                this.pendingNotification = JSONUtil.jsonFromBundle(pendingNotification).toString();
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing JSON from Bundle", e);
                this.pendingNotification = null;
            } catch (Exception e) {
                Log.e(TAG, "Error parsing JSON from Bundle", e);
                this.pendingNotification = null;
            }
            Log.d(TAG, "Pending Notification Parsed: " + this.pendingNotification);
        }
    }

    @Override
    public void onResume() {
        // The boolean result is ignored.
        this.cloudMessaging.isPlayServiceAvailable();
    }

    public String getRegistrationId() {
        return this.cloudMessaging.getRegistrationId();
    }

    public static NotificationsAPI getInstance() {
        return NotificationsAPI.instance;
    }

    /**
     * Silent payloads count as displayed without showing anything. Sound is passed only when
     * isSound is true; otherwise "" is passed, which skips setSound.
     */
    public static boolean displayNotification(Context context, Class<?> mainClass, final Bundle bundle) {
        NotificationPayload payload = NotificationPayload.parse(bundle);
        boolean displayed;

        if (payload.isSilent()) {
            displayed = true;
            Log.d(TAG, "Silent notification");
        } else {
            displayed = displayNotification(context, mainClass, R.drawable.icon, payload.getTitle(), payload.getBody(), payload.isSound() ? payload.getSound() : "", bundle);
        }

        return displayed;
    }

    /**
     * Display android notification drop down
     *
     * @param context      Context
     * @param mainClass    Class<?>
     * @param iconId       int
     * @param title        String
     * @param body         String
     * @param sound        String
     * @param pushParams   Bundle
     * @return true if display success
     */
    public static boolean displayNotification(Context context, Class<?> mainClass, int iconId, String title, String body, String sound, final Bundle pushParams) {
        boolean displayed = true;
        // The tap intent targets mainClass and carries pushParams under PendingNotification.
        Intent intent = new Intent(context, mainClass);

        intent.putExtra(PendingNotification, pushParams);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // replaces its extras with the latest bundle.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pIntent);

        // A null or empty sound leaves the builder without a sound.
        if (sound != null && !sound.equals("")) {
            Uri soundUri = Uri.parse(sound);
            notification.setSound(soundUri);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The fixed id 0 makes each new notification replace the previous one in the tray
            // instead of stacking.
            notificationManager.notify(0 /* int id */, notification.build());
        } else {
            // Display reports false only when no NotificationManager is available.
            displayed = false;
        }

        return displayed;
    }

    private static native void nativeNotificationsInit();

    private static native void sendNativeNotification(String payloadJson);
}
