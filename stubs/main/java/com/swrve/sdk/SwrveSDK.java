// Stand-in for the Swrve SDK (not Swrve's code). No analytics server here: the events it would send
// are kept per user as JSON objects with a "type" (getQueuedEvents); getState gives the rest.
package com.swrve.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.gcm.ISwrvePushNotificationListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SwrveSDK {
    private static int appId;
    private static String apiKey, userId;
    private static boolean started, paused;
    private static volatile ISwrvePushNotificationListener pushListener;
    private static final Map<String, List<JSONObject>> queues = new HashMap<>();

    // A later call replaces the app id, key and user; a new user starts with no session.
    // Without a user id, one is made once and kept.
    public static synchronized void createInstance(Context context, int appId, String apiKey, SwrveConfig config) {
        if (SwrveHelper.isNullOrEmpty(apiKey)) {
            throw new IllegalArgumentException("Swrve needs an API key");
        }
        String user = config.getUserId();
        if (SwrveHelper.isNullOrEmpty(user)) {
            SharedPreferences prefs = context.getSharedPreferences("swrve", Context.MODE_PRIVATE);
            user = prefs.getString("userId", UUID.randomUUID().toString());
            prefs.edit().putString("userId", user).apply();
        }
        if (!user.equals(userId)) {
            started = paused = false;
        }
        SwrveSDK.appId = appId;
        SwrveSDK.apiKey = apiKey;
        userId = user;
    }

    public static void setPushNotificationListener(ISwrvePushNotificationListener listener) {
        pushListener = listener;
    }

    public static ISwrvePushNotificationListener getPushNotificationListener() {
        return pushListener;
    }

    public static synchronized void onCreate(Activity activity) {
        if (!started) {
            queue("session_start");
            started = true;
        }
        paused = false;
    }

    public static void onResume(Activity activity) {
        onCreate(activity);
    }

    public static synchronized void onPause() {
        paused = true;
    }

    public static synchronized void onDestroy(Activity activity) {
        started = paused = false;
    }

    // The stand-in shows no notifications of its own, so no intent is one of its push engagements.
    public static void onNewIntent(Intent intent) {
    }

    public static void event(String name) {
        event(name, new HashMap<String, String>());
    }

    public static void event(String name, Map<String, String> payload) {
        queue("event", "name", name, "payload", payload);
    }

    public static void userUpdate(Map<String, String> attributes) {
        queue("user", "attributes", attributes);
    }

    public static void currencyGiven(String currency, int amount) {
        queue("currency_given", "given_currency", currency, "given_amount", amount);
    }

    public static void purchase(String item, String currency, int cost, int quantity) {
        queue("purchase", "item", item, "currency", currency, "cost", cost, "quantity", quantity);
    }

    public static void iapPlay(String productId, double price, String currency, SwrveIAPRewards rewards,
                               String receipt, String receiptSignature) {
        queue("iap", "product_id", productId, "cost", price, "local_currency", currency, "app_store", "google",
                "rewards", rewards.toMap(), "receipt", receipt, "receipt_signature", receiptSignature);
    }

    // {"appId", "apiKey", "userId", "started", "paused"}
    public static synchronized JSONObject getState() {
        Map<String, Object> state = new HashMap<>();
        state.put("appId", appId);
        state.put("apiKey", apiKey);
        state.put("userId", userId);
        state.put("started", started);
        state.put("paused", paused);
        return new JSONObject(state);
    }

    // A copy of the events queued for the user, oldest first.
    public static synchronized List<JSONObject> getQueuedEvents(String user) {
        List<JSONObject> events = queues.get(user);
        return events == null ? new ArrayList<JSONObject>() : new ArrayList<>(events);
    }

    private static synchronized void queue(String type, Object... fields) {
        if (userId == null) {
            throw new IllegalStateException("Call SwrveSDK.createInstance first");
        }
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        for (int i = 0; i < fields.length; i += 2) {
            event.put((String) fields[i], fields[i + 1]);
        }
        List<JSONObject> events = queues.get(userId);
        if (events == null) {
            queues.put(userId, events = new ArrayList<>());
        }
        events.add(new JSONObject(event));
    }
}
