// Stand-in for Google Play services' GooglePlayServicesUtil (not Google's code). On this host the
// stand-in services are present, so availability is SUCCESS unless a test sets another result.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private static volatile int availability = ConnectionResult.SUCCESS;

    /** For tests: the result isGooglePlayServicesAvailable answers from now on. */
    public static void setAvailability(int result) {
        availability = result;
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(message(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    static String message(int errorCode) {
        return "Google Play services is not available (error " + errorCode + ").";
    }
}
