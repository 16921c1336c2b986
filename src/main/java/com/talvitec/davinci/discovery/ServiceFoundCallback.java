package com.talvitec.davinci.discovery;

/**
 * A class reflecting the native ServiceFoundCallback class for upcalls
 */
public class ServiceFoundCallback {

    // Don't remove this unused variable as this stores the native object's
    // pointer for upcalls.
    private long nativeId;

    /**
     * Implemented in native code, which finds its object through nativeId.
     */
    public native void onServiceFound(String serviceName);
    public native void onServiceLost(String serviceName);
    public native void onDiscoveryStopped(int ErrorCode);
}
