// Stand-in for the Salesforce Marketing Cloud SDK (not Salesforce's code): the settings given to init.
package com.salesforce.marketingcloud;

import android.content.Context;

import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;

public final class MarketingCloudConfig {
    String applicationId, accessToken, senderId;
    boolean analyticsEnabled;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final MarketingCloudConfig c = new MarketingCloudConfig();

        public Builder setApplicationId(String id) { c.applicationId = id; return this; }
        public Builder setAccessToken(String token) { c.accessToken = token; return this; }
        public Builder setSenderId(String id) { c.senderId = id; return this; }
        public Builder setAnalyticsEnabled(boolean on) { c.analyticsEnabled = on; return this; }
        // This stand-in has no geofencing, PI analytics, inbox, proximity nor notifications to draw.
        public Builder setGeofencingEnabled(boolean on) { return this; }
        public Builder setPiAnalyticsEnabled(boolean on) { return this; }
        public Builder setInboxEnabled(boolean on) { return this; }
        public Builder setProximityEnabled(boolean on) { return this; }
        public Builder setNotificationCustomizationOptions(NotificationCustomizationOptions o) { return this; }

        // init, not build, reports a missing id or token.
        public MarketingCloudConfig build(Context context) {
            return c;
        }
    }
}
