// Stand-in for the Salesforce Marketing Cloud SDK (not Salesforce's code). init checks the config and
// Google Play services and makes the instance at once; log lines go to the MCLogListener.
package com.salesforce.marketingcloud;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.salesforce.marketingcloud.InitializationStatus.Status;
import com.salesforce.marketingcloud.analytics.AnalyticsManager;
import com.salesforce.marketingcloud.registration.Registration;
import com.salesforce.marketingcloud.registration.RegistrationManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketingCloudSdk {
    public interface InitializationListener {
        void complete(InitializationStatus status);
    }

    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }

    private static volatile int logLevel = Log.WARN;
    private static volatile MCLogListener logListener;
    private static MarketingCloudSdk instance;
    private static final List<WhenReadyListener> waiting = new ArrayList<>();

    private final String applicationId;
    private final AnalyticsManager analyticsManager;
    private final RegistrationManager registrationManager;

    private MarketingCloudSdk(Context context, MarketingCloudConfig config) {
        applicationId = config.applicationId;
        analyticsManager = new AnalyticsManager(config.analyticsEnabled);
        registrationManager = new RegistrationManager(context);
    }

    // The latest call replaces the instance; requestSdk's waiting listeners are told once it is usable.
    public static void init(Context context, MarketingCloudConfig config, InitializationListener listener) {
        InitializationStatus status;
        MarketingCloudSdk sdk = null;
        if (TextUtils.isEmpty(config.applicationId) || TextUtils.isEmpty(config.accessToken)) {
            status = new InitializationStatus(Status.FAILED, -1,
                    new IllegalArgumentException("An application id and an access token are required"));
        } else {
            int play = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            status = new InitializationStatus(play == ConnectionResult.SUCCESS ? Status.SUCCESS
                    : Status.COMPLETED_WITH_DEGRADED_FUNCTIONALITY, play, null);
            sdk = new MarketingCloudSdk(context.getApplicationContext(), config);
        }
        List<WhenReadyListener> ready = new ArrayList<>();
        synchronized (MarketingCloudSdk.class) {
            instance = sdk;
            if (sdk != null) {
                ready.addAll(waiting);
                waiting.clear();
            }
        }
        log(sdk != null ? Log.INFO : Log.ERROR, "init " + status.status(), status.unrecoverableException());
        // The listener is called on the caller's thread before init returns, whereas the real SDK
        // finishes initializing in the background and reports afterwards.
        if (listener != null) {
            listener.complete(status);
        }
        for (WhenReadyListener r : ready) {
            r.ready(sdk);
        }
    }

    public static void requestSdk(WhenReadyListener listener) {
        MarketingCloudSdk sdk;
        synchronized (MarketingCloudSdk.class) {
            sdk = instance;
            if (sdk == null) {
                waiting.add(listener);
                return;
            }
        }
        listener.ready(sdk);
    }

    public static synchronized MarketingCloudSdk getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MarketingCloudSdk is not initialised");
        }
        return instance;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogListener(MCLogListener listener) {
        logListener = listener;
    }

    // Stand-in plumbing for the SDK's parts.
    public static void log(int level, String message, Throwable throwable) {
        MCLogListener listener = logListener;
        if (listener != null && level >= logLevel) {
            listener.out(level, "MarketingCloudSdk", message, throwable);
        }
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    /**
     * Only these five keys are given, whereas the real SDK's state dump covers much more of its
     * internal state.
     */
    public JSONObject getSdkState() {
        Registration r = registrationManager.getRegistration();
        Map<String, Object> state = new HashMap<>();
        state.put("initialized", true);
        state.put("applicationId", applicationId);
        state.put("deviceId", r.deviceId());
        state.put("contactKey", r.contactKey());
        state.put("attributes", r.attributes());
        return new JSONObject(state);
    }
}
