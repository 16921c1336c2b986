// Stand-in for the Kochava tracker's Feature (not Kochava's code). Nothing is sent: events and
// identity links are queued as the tracker would send them, readable through getQueued().
// Attribution only comes from the server, so getAttributionData() is "" until some is received.
package com.kochava.android.tracker;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Feature {
    private static final List<JSONObject> queue = new ArrayList<>();
    private static String attributionData = "";
    private final String appId;

    public Feature(Context context, HashMap<String, Object> datamap) {
        Object id = datamap.get("kochava_app_id");
        if (id == null || id.toString().isEmpty()) {
            throw new NullPointerException("kochava_app_id");
        }
        appId = id.toString();
    }

    public void event(String name, String value) {
        queue("event", name, value, null, null);
    }

    public void eventWithReceipt(String name, String value, HashMap<String, String> receipt) {
        queue("event", name, value, "receipt", receipt);
    }

    public void linkIdentity(HashMap<String, String> identity) {
        queue("identityLink", null, null, "identity", identity);
    }

    private void queue(String kind, String name, String value, String mapKey, Map<String, String> map) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("kind", kind);
        item.put("kochava_app_id", appId);
        if (name != null) {
            item.put("name", name);
            item.put("value", value == null ? "" : value);
        }
        if (mapKey != null) {
            item.put(mapKey, new JSONObject(map));
        }
        synchronized (queue) {
            queue.add(new JSONObject(item));
        }
    }

    public static synchronized String getAttributionData() {
        return attributionData;
    }

    /** For tests: what the tracker has queued to send, oldest first. */
    public static List<JSONObject> getQueued() {
        synchronized (queue) {
            return new ArrayList<>(queue);
        }
    }

    /** For tests playing the server: attribution data as the server would hand it over. */
    public static synchronized void receiveAttribution(String json) {
        attributionData = json == null ? "" : json;
    }

    /** For tests: forgets the queue and any attribution held. */
    public static synchronized void reset() {
        synchronized (queue) {
            queue.clear();
        }
        attributionData = "";
    }
}
