// Stand-in for the Salesforce Marketing Cloud SDK (not Salesforce's code): one registration of this device.
package com.salesforce.marketingcloud.registration;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Registration {
    private final String deviceId, systemToken, contactKey;
    private final Map<String, String> attributes;

    Registration(String deviceId, String systemToken, String contactKey, Map<String, String> attributes) {
        this.deviceId = deviceId;
        this.systemToken = systemToken;
        this.contactKey = contactKey;
        this.attributes = Collections.unmodifiableMap(attributes);
    }

    public String deviceId() {
        return deviceId;
    }

    public String systemToken() {
        return systemToken;
    }

    public String contactKey() {
        return contactKey;
    }

    public Map<String, String> attributes() {
        return attributes;
    }

    // The project adds no tags.
    public Set<String> tags() {
        return Collections.emptySet();
    }

    /**
     * Read afresh from the default Locale on each call, unlike the SDK's Registration, which holds
     * the locale it registered with.
     */
    public String locale() {
        return Locale.getDefault().toString();
    }
}
