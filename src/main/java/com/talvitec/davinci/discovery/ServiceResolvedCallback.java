package com.talvitec.davinci.discovery;

/**
 * A class reflecting the native ServiceResolvedCallback class for upcalls
 */
public class ServiceResolvedCallback {

    // Don't remove this unused variable as this stores the native object's
    // pointer for upcalls.
    private long nativeId;

    // Callback when a service is fully resolved.
    public native void onServiceResolved(String serviceName,String ipAddress,
                                         int Port);

}
