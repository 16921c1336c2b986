// Stand-in for the Salesforce Marketing Cloud SDK (not Salesforce's code). There is no analytics
// server here: page views are kept in order as {"url", "title"} for getTrackedPageViews().
package com.salesforce.marketingcloud.analytics;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AnalyticsManager {
    private final boolean enabled;
    private final List<JSONObject> pageViews = new ArrayList<>();

    public AnalyticsManager(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void trackPageView(String url, String title) {
        if (enabled && url != null && !url.isEmpty()) {
            Map<String, String> view = new HashMap<>();
            view.put("url", url);
            view.put("title", title);
            pageViews.add(new JSONObject(view));
        }
    }

    public synchronized List<JSONObject> getTrackedPageViews() {
        return new ArrayList<>(pageViews);
    }
}
