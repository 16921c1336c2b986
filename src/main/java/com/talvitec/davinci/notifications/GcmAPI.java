/*
 * Registers the device for GCM push and reports the outcome to a NotificationRegisterCallback.
 * register first checks Google Play Services, then reuses a registration ID cached in
 * SharedPreferences if it was stored under the current app version code. Otherwise it registers on
 * an AsyncTask, stores the new ID and posts the result back to the caller's looper. unregister
 * drops the cached ID and version, so the next register requests a fresh ID.
 */
package com.talvitec.davinci.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talvitec.davinci.DaVinci;

import java.io.IOException;

public class GcmAPI {
    private static final String TAG = "GcmAPI";

    /**
     * These are the preference keys for the cached ID and for the version code it was stored
     * under.
     */
    private static final String GcmRegistrationId = "registration_id";
    private static final String ApplicationVersion = "appVersion";

    private final DaVinci daVinci;
    private final Activity activity;

    /**
     * This is created lazily by register, unregister or the background task, whichever runs first.
     */
    private GoogleCloudMessaging gcm;
    private Context context;

    /**
     * Null until register runs. It is then set from the cache on the calling thread, or from the
     * background task after a fresh registration.
     */
    private String registrationId;
    private String senderId;

    /**
     * The request code handed to the Play Services error dialog. The result comes back to the
     * activity with this code.
     */
    private static final int GooglePlayServicesResolutionRequest = 9000;

    /**
     * result holds the registration ID when success is true, and the error message when it is
     * false.
     */
    private static class RegistrationResult {
        public static RegistrationResult registerSuccess(final String regId) {
            return new RegistrationResult(true, regId);
        }

        public static RegistrationResult registerFailed(final String error) {
            return new RegistrationResult(false, error);
        }

        public RegistrationResult(final boolean success, final String result) {
            this.success = success;
            this.result = result;
        }

        public final boolean success;
        public final String result;
    }

    public GcmAPI(final DaVinci daVinci, final String senderId) {
        this.daVinci = daVinci;
        this.activity = daVinci.getMainActivity();
        this.context = activity.getApplicationContext();
        this.senderId = senderId;
    }

    /**
     * For a cached ID or missing Play Services, the callback runs on the calling thread before
     * register returns. Only a fresh registration completes later.
     */
    public void register(final NotificationRegisterCallback registerCallback) {
        if (isPlayServiceAvailable()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            registrationId = getRegistrationId(context);
            Log.d(TAG, "Registration ID: " + registrationId);

            // An empty ID means nothing was cached or the app version has changed since it was
            // stored.
            if (registrationId.isEmpty()) {
                registerAsync(registerCallback);
            } else {
                executeCallback(registerCallback, RegistrationResult.registerSuccess(registrationId));
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
            executeCallback(registerCallback, RegistrationResult.registerFailed("No valid Google Play Services APK found."));
        }
    }

    /**
     * A failed unregister is only logged. The stored ID and version are cleared either way, so the
     * next register always registers again.
     */
    public void unregister() {
        if (gcm == null)
            gcm = GoogleCloudMessaging.getInstance(context);

        try {
            gcm.unregister();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        clearStoredGcmData(context);
    }

    /**
     * Any result other than SUCCESS returns false. For user-recoverable errors it also posts an
     * error dialog to the UI thread, so callers on other threads can trigger it too.
     */
    public boolean isPlayServiceAvailable() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean result = true;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                            GooglePlayServicesResolutionRequest).show();
                    };
                });
            } else {
                Log.d(TAG, "This device is not supported.");
            }
            result = false;
        }

        return result;
    }

    /**
     * Saves the ID together with the current version code, so an app update makes
     * getRegistrationId treat it as stale. commit writes synchronously, and this is called from
     * the background task.
     */
    private void storeRegistrationId(final Context context, final String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        final int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GcmRegistrationId, regId);
        editor.putInt(ApplicationVersion, appVersion);
        editor.commit();
    }

    private void clearStoredGcmData(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(GcmRegistrationId);
        editor.remove(ApplicationVersion);
        editor.commit();
    }

    /**
     * Example: an ID stored with version 12 while the app is now at 13 returns "". A missing
     * version defaults to Integer.MIN_VALUE, so an ID stored without a version is treated as
     * stale.
     */
    private String getRegistrationId(final Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(GcmRegistrationId, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            registrationId = "";
        } else {
            final int registeredVersion = prefs.getInt(ApplicationVersion, Integer.MIN_VALUE);
            final int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                registrationId = "";
            }
        }

        return registrationId;
    }

    /**
     * The caller's looper is captured before the task starts because onPostExecute runs on the
     * main thread. The result is then re-posted to the caller's looper, or to daVinci when the
     * caller has none.
     */
    private void registerAsync(final NotificationRegisterCallback registerCallback) {
        final Looper callingLooper = Looper.myLooper();
        new AsyncTask<Void, Void, RegistrationResult>() {
            protected RegistrationResult doInBackground(Void... params) {
                RegistrationResult result;
                try {

                    if (gcm == null)
                        gcm = GoogleCloudMessaging.getInstance(context);

                    // This is a blocking network call, which is why it runs inside doInBackground.
                    registrationId = gcm.register(senderId);

                    storeRegistrationId(context, registrationId);

                    result = new RegistrationResult(true, registrationId);

                } catch (IOException e) {
                    // An IOException becomes a failed result whose message starts with "Error :".
                    // The callback's onRegistrationFailed receives that text.
                    result = new RegistrationResult(false, "Error :" + e.getMessage());
                }

                return result;
            }

            protected void onPostExecute(RegistrationResult result) {
                Log.d(TAG, result.result);
                executeCallback(callingLooper, new ResultRunnable(registerCallback, result));
            }
        }.execute(null, null, null);
    }

    private void executeCallback(final NotificationRegisterCallback callback, final RegistrationResult result) {
        executeCallback(new ResultRunnable(callback, result));
    }

    private void executeCallback(final ResultRunnable resultRunnable) {
        resultRunnable.run();
    }

    /**
     * Threads without a looper, where Looper.myLooper() returned null, get their callback through
     * daVinci.post instead of a Handler.
     */
    private void executeCallback(final Looper looper, final ResultRunnable resultRunnable) {
        if (looper == null) {
            daVinci.post(resultRunnable);
        } else {
            new Handler(looper).post(resultRunnable);
        }
    }

    /**
     * Dispatches to exactly one of the callback's two methods, chosen by result.success, and
     * passes result.result as the argument.
     */
    private static class ResultRunnable implements Runnable {
        private final NotificationRegisterCallback registerCallback;
        private final RegistrationResult result;

        public ResultRunnable(final NotificationRegisterCallback registerCallback, final RegistrationResult result) {
            this.registerCallback = registerCallback;
            this.result = result;
        }

        public void run() {
            if (result.success) {
                registerCallback.onRegistrationComplete(result.result);
            } else {
                registerCallback.onRegistrationFailed(result.result);
            }
        }
    }

    /**
     * A NameNotFoundException for the app's own package is rethrown unchecked, so it escapes from
     * register or storeRegistrationId.
     */
    private static int getAppVersion(final Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The context argument is not used. The preference file is named after the activity's simple
     * class name, so renaming that class loses the cached ID and forces a new registration.
     */
    private SharedPreferences getGcmPreferences(final Context context) {
        return activity.getSharedPreferences(activity.getClass().getSimpleName(), Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
