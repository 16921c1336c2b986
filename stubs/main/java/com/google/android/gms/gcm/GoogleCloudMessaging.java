// Stand-in for Google Play services' GoogleCloudMessaging (not Google's code). Registration
// answers a token made from the sender id and a per-install id kept in SharedPreferences;
// unregister drops that id, so the next registration gets a new token.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    public static final String ERROR_INVALID_SENDER = "INVALID_SENDER";
    private static final String INSTALL_ID = "gcm_install_id";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // Each call makes a new object, unlike Google's single instance, so synchronized register
        // and unregister calls on different objects do not exclude each other.
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public synchronized String register(String... senderIds) throws IOException {
        checkService();
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException(ERROR_INVALID_SENDER);
        }
        StringBuilder senders = new StringBuilder();
        for (String id : senderIds) {
            if (id == null || id.trim().isEmpty()) {
                throw new IOException(ERROR_INVALID_SENDER);
            }
            senders.append(id).append(',');
        }
        SharedPreferences prefs = prefs();
        String installId = prefs.getString(INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(INSTALL_ID, installId).commit();
        }
        // The token is worked out locally with no server: the same senders in the same order give
        // the same token until unregister.
        return installId + ":" + UUID.nameUUIDFromBytes((installId + "/" + senders).getBytes("UTF-8"));
    }

    public synchronized void unregister() throws IOException {
        checkService();
        prefs().edit().remove(INSTALL_ID).commit();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    private void checkService() throws IOException {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }
}
