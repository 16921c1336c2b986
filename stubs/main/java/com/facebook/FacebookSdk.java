// Stand-in for the Facebook SDK (not Facebook's code): holds the application id, read at sdkInitialize from the
// manifest meta-data "com.facebook.sdk.ApplicationId" unless one was set.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class FacebookSdk {

    private static volatile boolean initialized;
    private static volatile String applicationId;

    public static void sdkInitialize(Context context) {
        if (applicationId == null) {
            try {
                Bundle metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                applicationId = metaData == null ? null : metaData.getString("com.facebook.sdk.ApplicationId");
            } catch (PackageManager.NameNotFoundException e) {
                applicationId = null;
            }
        }
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }
}
