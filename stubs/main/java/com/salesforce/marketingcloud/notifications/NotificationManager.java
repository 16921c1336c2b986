// Stand-in for the Salesforce Marketing Cloud SDK (not Salesforce's code). An Intent carries a
// message as a Bundle of payload strings under EXTRA_MESSAGE.
package com.salesforce.marketingcloud.notifications;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class NotificationManager {
    public static final String EXTRA_MESSAGE = "com.salesforce.marketingcloud.notifications.EXTRA_MESSAGE";

    public static NotificationMessage extractMessage(Intent intent) {
        Bundle bundle = intent == null ? null : intent.getBundleExtra(EXTRA_MESSAGE);
        if (bundle == null) {
            return null;
        }
        Map<String, String> payload = new HashMap<>();
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (value != null) {
                payload.put(key, value);
            }
        }
        return new NotificationMessage(payload);
    }
}
