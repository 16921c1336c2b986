// Stand-in for the Salesforce Marketing Cloud SDK (not Salesforce's code): a push message's payload.
package com.salesforce.marketingcloud.notifications;

import java.util.Collections;
import java.util.Map;

public final class NotificationMessage {
    private final Map<String, String> payload;

    NotificationMessage(Map<String, String> payload) {
        this.payload = Collections.unmodifiableMap(payload);
    }

    public Map<String, String> payload() {
        return payload;
    }
}
