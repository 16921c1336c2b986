/*
 * Connects the Marketing Cloud push SDK to the app. The constructor saves the main activity and
 * then calls the native init. setSubscriberKey and setAttribute write to the SDK registration
 * through an edit-then-commit chain. onNewIntent uses getMarkingCloudBundle to pull a Marketing
 * Cloud payload out of an incoming intent as a Bundle of strings. It forwards that Bundle to the
 * NotificationsAPI singleton, unless the singleton is absent or the same payload is already
 * pending.
 */
package com.talvitec.davinci.salesforce;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;
import com.talvitec.davinci.notifications.NotificationsAPI;
import com.talvitec.davinci.util.JSONUtil;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;

import java.util.Map;

import org.json.JSONException;

public class SalesForceAPI extends ActivityService {
    private final DaVinci daVinci;
    private static final String TAG = "SalesForceAPI";
    private Activity mainActivity;
    
    public static final boolean LOCATION_ENABLED  = false;
    public static final boolean PROXIMITY_ENABLED = false;
    public static final boolean PI_ENABLED        = false;
    public static final boolean INBOX_ENABLED     = false;
    public static final boolean ANALYTICS_ENABLED = true;

    /**
     * Both fields are set before nativeSalesForceInit runs, so the main activity is already saved
     * when the native side initializes.
     */
    public SalesForceAPI(DaVinci dv) {
        Log.d(TAG, "Initializing SalesForceAPI");
        daVinci = dv;
        mainActivity = daVinci.getMainActivity();
        nativeSalesForceInit();       
    }

    /**
     * Any exception from the SDK chain is logged and swallowed, so the caller gets no sign that
     * the contact key was not stored.
     */
    public void setSubscriberKey(String subscriberKey) {
        Log.d(TAG, "setSubscriberKey to " + subscriberKey);
        try {
            MarketingCloudSdk.getInstance().getRegistrationManager().edit()
                    .setContactKey(subscriberKey)
                    .commit();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Returns the result of commit, and false if any exception was thrown along the way.
     */
    public boolean setAttribute(String key, String value) {
        Log.d(TAG, "setAttribute [" + key + ":" + value + "]");
        boolean result = false;
        try {
            result = MarketingCloudSdk.getInstance().getRegistrationManager().edit()
                    .setAttribute(key, value)
                    .commit();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return result;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
    }

    /**
     * Only intents with extras that carry a Marketing Cloud push are handled. Any other intent
     * returns early after a log line.
     */
    @Override
    public void onNewIntent(Intent in) {

        Bundle extras = in.getExtras();

        // nothing to inspect without extras
        if (extras == null) {
            Log.d(TAG, "onNewIntent() no extras");
            return;
        }

        // check if the notification is for an marketing cloud's sdk, else ignore it
        Bundle payload = getMarkingCloudBundle(in);
        Log.d(TAG, "onNewIntent() check for payload in extras: " + (payload != null ? payload.toString() : null) );
        if (payload != null) {


            NotificationsAPI api = NotificationsAPI.getInstance();
            // A null singleton counts as the app being inactive. The payload is then only logged
            // and never delivered.
            boolean isAppActive = api != null;
            if (isAppActive) {

                // don't display duplicate pending notifications
                if (api.isPendingNotification()) {
                    // The incoming payload is turned into a JSON string and compared with the
                    // pending one as plain text. If the conversion throws, this value stays null
                    // and the comparison is made against null.
                    String strPendingPayload = null;

                    try {
                        strPendingPayload = JSONUtil.jsonFromBundle(payload).toString();
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing JSON from Bundle", e);

                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing JSON from Bundle", e);
                    }

                    if (api.getPendingNotification().equals(strPendingPayload)) {
                        Log.d(TAG, "Salesforce Push Notification is pending (match)");
                        return;
                    }
                }

                // Reached when no notification is pending or the pending one differs from this
                // payload.
                api.sendNotification(payload);
            } else {
                Log.d(TAG, "Salesforce Push Notification is pending (inactive)");
            }

        }
    }


    // check bundle for SalesForce payload
    public static Bundle getMarkingCloudBundle(Intent intent) {
        Bundle markingCloudPayload = null;
        if (intent != null) {
            NotificationMessage message = NotificationManager.extractMessage(intent);

            Map<String, String> payload = null;

            if (message != null) {
                payload = message.payload();
            }


            if (payload != null && PushMessageManager.isMarketingCloudPush(payload)) {
                markingCloudPayload = new Bundle();
                for (Map.Entry<String, String> entry : payload.entrySet()) {
                    markingCloudPayload.putString(entry.getKey(), entry.getValue());
                }
            }

        }

        return markingCloudPayload;
    }


    private static native void nativeSalesForceInit();
}
