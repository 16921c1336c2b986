// Stand-in for the Salesforce Marketing Cloud SDK (not Salesforce's code). Keeps the registration
// (device id, contact key, attributes) in SharedPreferences; commit tells the listeners.
package com.salesforce.marketingcloud.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.salesforce.marketingcloud.MarketingCloudSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class RegistrationManager {
    public interface RegistrationEventListener {
        void onRegistrationReceived(Registration registration);
    }

    private final SharedPreferences prefs;
    private final CopyOnWriteArraySet<RegistrationEventListener> listeners = new CopyOnWriteArraySet<>();

    public RegistrationManager(Context context) {
        prefs = context.getSharedPreferences("mcsdk_registration", Context.MODE_PRIVATE);
        if (!prefs.contains("deviceId")) {
            prefs.edit().putString("deviceId", UUID.randomUUID().toString()).commit();
        }
    }

    public void registerForRegistrationEvents(RegistrationEventListener listener) {
        listeners.add(listener);
    }

    // Attributes are kept under "attr." keys. There is no push service here, so no system token.
    public Registration getRegistration() {
        Map<String, String> attributes = new HashMap<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getKey().startsWith("attr.")) {
                attributes.put(e.getKey().substring(5), String.valueOf(e.getValue()));
            }
        }
        return new Registration(prefs.getString("deviceId", null), null, prefs.getString("contactKey", null), attributes);
    }

    public Editor edit() {
        return new Editor();
    }

    public class Editor {
        private final SharedPreferences.Editor changes = prefs.edit();

        public Editor setContactKey(String contactKey) {
            changes.putString("contactKey", contactKey);
            return this;
        }

        public Editor setAttribute(String key, String value) {
            changes.putString("attr." + key, value);
            return this;
        }

        public boolean commit() {
            if (!changes.commit()) {
                return false;
            }
            Registration registration = getRegistration();
            MarketingCloudSdk.log(Log.DEBUG, "registration sent", null);
            // Listeners are called here, synchronously inside commit, and nothing is sent over the
            // network; the real Marketing Cloud SDK sends the registration to its servers in the
            // background and calls listeners later.
            for (RegistrationEventListener listener : listeners) {
                listener.onRegistrationReceived(registration);
            }
            return true;
        }
    }
}
