/*
 * Carries a GCM registration ID or failure message into native methods. The private nativeId field
 * has no Java accessor.
 */
package com.talvitec.davinci.notifications;

public class NotificationRegisterCallback {
    private long nativeId;

    public native void onRegistrationComplete(String registrationId);
    public native void onRegistrationFailed(String error);
}
