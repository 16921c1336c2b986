// Stand-in for the Salesforce Marketing Cloud SDK (not Salesforce's code): spots Marketing Cloud pushes.
package com.salesforce.marketingcloud.messages.push;

import java.util.Map;

public final class PushMessageManager {
    // Marketing Cloud marks its pushes with "_sid" = "SFMC".
    public static boolean isMarketingCloudPush(Map<String, String> payload) {
        return payload != null && "SFMC".equals(payload.get("_sid"));
    }
}
