/*
 * Holds a nativeId handle; request results reach native code through onResult.
 */
package com.talvitec.davinci.social;

public class FacebookRequestCallback {
    private long nativeId;

    public native void onResult(boolean success, String message);
}
