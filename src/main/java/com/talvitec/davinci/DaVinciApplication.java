/*
 * Sets up the Marketing Cloud SDK when the process's Application object is created, and serves as
 * the SDK's listener for initialization results, device registration events and log output.
 * onCreate installs the log sink, reads IDs from string resources, starts initialization with this
 * object as the InitializationListener, then queues a ready callback that subscribes this object
 * to registration events. complete and onRegistrationReceived report through trackPageView and
 * Android logging, while out routes SDK log lines to Android Log by level.
 */
package com.talvitec.davinci;

import android.app.Application;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.salesforce.marketingcloud.InitializationStatus;
import com.salesforce.marketingcloud.MCLogListener;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;
import com.salesforce.marketingcloud.registration.Registration;
import com.salesforce.marketingcloud.registration.RegistrationManager;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

public class DaVinciApplication extends Application implements MCLogListener, RegistrationManager.RegistrationEventListener, MarketingCloudSdk.InitializationListener {
    /**
     * Public and static, and SimpleDateFormat is not thread-safe, so concurrent callers of this
     * one instance need their own synchronization. The quoted 'Z' is a literal character, so the
     * format does not convert times to UTC.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
    private static final String TAG = "DaVinciApplication";

    @Override
    public void onLowMemory() {
        Log.d(TAG, "Low on memory!");

        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");

        super.onTerminate();
    }


    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        super.onCreate();

        Resources resources = getResources();

        try {
            // BuildConfig.DEBUG is false in release builds, so this verbose SDK logging is skipped
            // there.
            if (BuildConfig.DEBUG) {
                MarketingCloudSdk.setLogLevel(Log.VERBOSE);
            }
            // Sends every SDK log line to out(); an exception here is logged and swallowed so
            // initialization still runs.
            MarketingCloudSdk.setLogListener(this);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        String senderID = resources.getString(R.string.notification_sender_id);

        String appID, accessToken;
        Log.e(TAG, "using PROD SalesForceAPI config");
        appID = resources.getString(R.string.salesforce_app_id_production);
        accessToken = resources.getString(R.string.salesforce_access_token_production);
        Log.e(TAG, "Salesforce appID:" + appID + " senderID:" + senderID);


        // Starts initialization, whose outcome is reported to complete(). Analytics is on;
        // geofencing, PI analytics, inbox and proximity are off, and notifications use the icon_w
        // drawable.
        MarketingCloudSdk.init(
                this,
                MarketingCloudConfig.builder()
                        .setApplicationId(appID)
                        .setAccessToken(accessToken)
                        .setSenderId(senderID)
                        .setAnalyticsEnabled(true)
                        .setGeofencingEnabled(false)
                        .setPiAnalyticsEnabled(false)
                        .setInboxEnabled(false)
                        .setProximityEnabled(false)
                        .setNotificationCustomizationOptions(NotificationCustomizationOptions.create(R.drawable.icon_w))
                        .build(this), this);
        // Register for registration events once the SDK is ready
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(MarketingCloudSdk marketingCloudSdk) {
                Log.d(TAG, "Salesforce SDK is ready");
                // DaVinciApplication.this is needed because plain this would be the anonymous
                // WhenReadyListener, which is not a RegistrationEventListener.
                marketingCloudSdk.getRegistrationManager().registerForRegistrationEvents(DaVinciApplication.this);
            }
        });
    }

    // MarketingCloudSdk.InitializationListener-------------------------------------------------------
    @Override
    public void complete(InitializationStatus status) {

        // Degraded completion still counts as usable and is checked below; only a non-usable
        // status logs the unrecoverable exception.
        if (status.isUsable()) {

            MarketingCloudSdk.getInstance().getAnalyticsManager().trackPageView("data://ReadyAimFireCompleted", "Marketing Cloud SDK Initialization Complete");

            Log.d(TAG, "Salesforce initialization is usable: " + status.status());

            Log.v(TAG, "SDKState Information: " + MarketingCloudSdk.getInstance().getSdkState().toString());

            if (status.status() == InitializationStatus.Status.COMPLETED_WITH_DEGRADED_FUNCTIONALITY) {

                // Only a Play services error the user can resolve produces a system notification.
                if (GoogleApiAvailability.getInstance().isUserResolvableError(status.playServicesStatus())) {

                    GoogleApiAvailability.getInstance().showErrorNotification(this, status.playServicesStatus());

                } else if (status.messagingPermissionError()) {


                } else if (status.sslProviderEnablementError()) {

                }

            }

        } else {

            Log.e(TAG,"Salesforce initialization is not usable", status.unrecoverableException());

        }
    }

    // RegistrationManager.RegistrationEventListener-------------------------------------------------------
    @Override
    public void onRegistrationReceived(final Registration registration) {

        MarketingCloudSdk.getInstance().getAnalyticsManager().trackPageView("data://RegistrationEvent", "Registration Event Completed");

        // Log.VERBOSE is 2 and Log.DEBUG is 3, so the verbose level set in debug builds passes
        // this check, while INFO (4) or higher skips the details.
        if (MarketingCloudSdk.getLogLevel() <= Log.DEBUG) {
            Log.d(TAG, "Marketing Cloud registration occurred.");
            Log.d(TAG, "Device ID:" + registration.deviceId());
            Log.d(TAG, "Device Token:" + registration.systemToken());
            Log.d(TAG, "Subscriber key:" + registration.contactKey());

            for (Map.Entry<String, String> kvp : registration.attributes().entrySet()) {
                Log.d(TAG, "Attribute " + kvp.getKey() + ": [" + kvp.getValue() + "]");
            }

            Log.d(TAG, "Tags: " + registration.tags());

            Log.d(TAG, "Language: " + registration.locale());

            // This is the current wall-clock time in milliseconds, not a value taken from the
            // registration.
            Log.d(TAG, String.format("Last sent: %1$d", System.currentTimeMillis()));
        }
    }

    //MCLogListener --------------------------------------------------------------------------------------
    @Override
    public void out(final int level, final String tag, final String message, @Nullable final Throwable throwable) {


        // ERROR and ASSERT keep their severity; every other level, including WARN and INFO, is
        // written as verbose. A null throwable is accepted by these Log methods.
        switch (level) {
            case Log.ERROR:
                Log.e(tag, message, throwable);
                break;
            case Log.ASSERT:
                Log.wtf(tag, message, throwable);
                // Reading SDK state can throw, so the failure is logged instead of escaping the
                // log callback.
                try {
                    Log.v("SDKState Information", MarketingCloudSdk.getInstance().getSdkState().toString());
                } catch (Exception e) {
                    Log.v("ErrorGettingSDKState", e.getMessage());
                }
                break;
            default:
                Log.v(tag, message, throwable);
                break;
        }

    }
}
