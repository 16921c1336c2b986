/*
 * Exposes network service discovery and resolution to native code on Android 4.1 (Jelly Bean) and
 * later, handing the work to a DiscoveryHelper built in the constructor. Each public call stores
 * the caller's callback in a field. It then passes the helper a wrapping callback that logs and
 * forwards events to whatever callback that field holds when the event arrives. Below Jelly Bean
 * the helper is never created and every method does nothing, including the native initialization.
 */
package com.talvitec.davinci.discovery;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;

/**
 * Management API for the Service Discovery
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DiscoveryAPI extends ActivityService {

    // LOGTAG
    private static final String TAG = "DiscoveryAPI";

    // Helper class
    private DiscoveryHelper discoveryHelper;
    /**
     * Read by the wrappers when an event arrives, not when discovery starts, so a later
     * startDiscovery redirects events from an earlier one to the new callback.
     */
    private ServiceFoundCallback mServiceFoundCallback;
    private ServiceResolvedCallback mServiceResolvedCallback;

    public DiscoveryAPI(DaVinci davinci) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // The helper's NSD listeners must exist before startDiscovery hands them to
            // NsdManager, hence initializeNsd right after construction.
            discoveryHelper = new DiscoveryHelper(davinci);
            discoveryHelper.initializeNsd();
            Log.d(TAG,"DiscoveryHelper initialized");

            // Native-side initialization
            nativeDiscoveryInit();
        }
    }


    // Start Service Discovery
    public void startDiscovery(String serviceName, ServiceFoundCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mServiceFoundCallback = callback;
            discoveryHelper.startDiscovery(serviceName,new ServiceFoundCallback() {

                @Override
                public void onServiceFound(String ServiceName) {
                    Log.d(TAG,"DiscoveryAPI::startDiscovery::onServiceFound");
                    mServiceFoundCallback.onServiceFound(ServiceName);
                }

                @Override
                public void onServiceLost(String ServiceName) {
                    Log.d(TAG,"DiscoveryAPI::startDiscovery::onServiceLost");
                    mServiceFoundCallback.onServiceLost(ServiceName);
                }

                @Override
                public void onDiscoveryStopped(int errorCode) {
                    // Receives 0 on a normal stop, or the NsdManager error code when starting or
                    // stopping fails; unlike the other events it is not logged.
                    mServiceFoundCallback.onDiscoveryStopped(errorCode);
                }

            });
        }
    }

    // Stop Service Discovery
    public void stopDiscovery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            discoveryHelper.stopDiscovery();
        }
    }

    /**
     * Only services already reported by the current discovery can be resolved, because the helper
     * looks the name up in the list that discovery builds.
     */
    public void resolveService(String ServiceToResolve,ServiceResolvedCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mServiceResolvedCallback = callback;
            discoveryHelper.resolveService(ServiceToResolve, new ServiceResolvedCallback() {

                @Override
                public void onServiceResolved(String ServiceName,String IpAddr, int Port) {
                    Log.d(TAG,"DiscoveryAPI::resolveService::onServiceResolved");
                    mServiceResolvedCallback.onServiceResolved(ServiceName,IpAddr,Port);
                }
            });
        }
    }

    // JNI calls
    private native static void nativeDiscoveryInit();
}
