/*
 * Wraps Android's NsdManager for DNS-SD discovery and resolution, keeps a list of found services,
 * and relays events to native-backed callbacks. startDiscovery records the callback, the caller's
 * Looper and the service type, then starts discovery with the single discovery listener. That
 * listener keeps mServiceList current by service name and posts each event back to the recorded
 * Looper, or through DaVinci.post when the caller had none. resolveService looks the name up in
 * that list and resolves the match with a fresh resolve listener, which posts the host address and
 * port the same way. initializeNsd must run before startDiscovery, since the discovery listener is
 * only created there.
 */
package com.talvitec.davinci.discovery;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talvitec.davinci.DaVinci;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class for the DiscoveryAPI
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DiscoveryHelper {

    // TAG
    public static final String TAG = "DiscoveryHelper";

    NsdManager mNsdManager;
    /**
     * Replaced on every resolveService call, so the instance built by initializeNsd is not the one
     * handed to NsdManager.
     */
    NsdManager.ResolveListener mResolveListener;
    NsdManager.DiscoveryListener mDiscoveryListener;

    private String mServiceType;

    /**
     * Looper of the thread that last called startDiscovery; null when that thread has none, which
     * sends events through mDavinci.post instead.
     */
    Looper mDiscoveryLooper = null;
    /**
     * Same role for resolveService callers, kept separate so resolve results go to the thread that
     * asked for them.
     */
    Looper mResolvingLooper = null;

    private ServiceFoundCallback mServiceFoundCallback = null;
    private ServiceResolvedCallback mServiceResolvedCallback = null;

    /**
     * Services seen since the last startDiscovery, at most one entry per service name; written by
     * the discovery listener and read by resolveService to find the NsdServiceInfo to resolve.
     */
    List<NsdServiceInfo> mServiceList = new ArrayList<NsdServiceInfo>();

    DaVinci mDavinci;

    public DiscoveryHelper(DaVinci davinci) {
        mDavinci = davinci;
        // The NSD system service is fetched from the main activity once and reused for every
        // discovery, stop and resolve.
        mNsdManager  =(NsdManager) davinci.getMainActivity().getSystemService(Context.NSD_SERVICE);
    }

    public void initializeNsd() {
        initializeResolveListener();
        initializeDiscoveryListener();
    }

    public void initializeDiscoveryListener() {
        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "Service discovery started" + regType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d(TAG, "Service discovery success" + service);

                // before adding, see whether this service already exists in the
                // list or not.
                Iterator<NsdServiceInfo> iter = mServiceList.listIterator();
                // Removes every earlier entry with the same name so the list keeps only the newest
                // info; TextUtils.equals also treats two null names as equal.
                while(iter.hasNext()) {
                    NsdServiceInfo itrService = iter.next();
                    if(TextUtils.equals(itrService.getServiceName(), service.getServiceName())) {
                        Log.d(TAG,"Duplicate Service Found" + service.getServiceName());
                        iter.remove();
                    }
                }
                // Added before the type check, so a service of an unexpected type is still listed
                // and can still be resolved by name.
                mServiceList.add(service);

                // The expected type is the string passed to startDiscovery plus a trailing dot,
                // e.g. mServiceType "_foo._tcp" only matches a reported "_foo._tcp."; other types
                // are logged and not reported.
                if (!service.getServiceType().equals(mServiceType + ".")) {
                    Log.d(TAG, "Unknown Service Type: " + service.getServiceType());
                } else if (mServiceFoundCallback != null)  {
                    final String serviceName = service.getServiceName();
                    // Copied into finals so the posted Runnable uses the callback current at the
                    // time of the event, even if startDiscovery replaces the field before it runs.
                    final ServiceFoundCallback callback = mServiceFoundCallback;
                    if(mDiscoveryLooper == null) {
                        mDavinci.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onServiceFound(serviceName);
                            }});
                    } else {
                        // A new Handler on the recorded Looper makes the callback run on the
                        // thread that started discovery.
                        Handler handler = new Handler(mDiscoveryLooper);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onServiceFound(serviceName);
                            }});
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.e(TAG, "Service Lost" + service);

                // remove from our list
                Iterator<NsdServiceInfo> iter = mServiceList.listIterator();
                while(iter.hasNext()) {
                    NsdServiceInfo itrService = iter.next();
                    if(TextUtils.equals(itrService.getServiceName(), service.getServiceName())) {
                        iter.remove();
                    }
                }

                // Lost services are reported whatever their type, unlike found ones.
                if (mServiceFoundCallback != null) {
                    final String serviceName = service.getServiceName();
                    final ServiceFoundCallback callback = mServiceFoundCallback;
                    if(mDiscoveryLooper == null) {
                        mDavinci.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onServiceLost(serviceName);
                            }});
                    } else {
                        Handler handler = new Handler(mDiscoveryLooper);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onServiceLost(serviceName);
                            }});
                    }
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
                if (mServiceFoundCallback != null)  {
                    final ServiceFoundCallback callback = mServiceFoundCallback;
                    if(mDiscoveryLooper == null) {
                        mDavinci.post(new Runnable() {
                            @Override
                            public void run() {
                                // A normal stop is reported as code 0 through the same method the
                                // failure cases use.
                                callback.onDiscoveryStopped(0);
                            }});
                    } else {
                        Handler handler = new Handler(mDiscoveryLooper);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDiscoveryStopped(0);
                            }});
                    }
                }
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Start Discovery failed: Error code:" + errorCode);
                if (mServiceFoundCallback != null)  {
                    final ServiceFoundCallback callback = mServiceFoundCallback;
                    final int returnCode = errorCode;
                    if(mDiscoveryLooper == null) {
                        mDavinci.post(new Runnable() {
                            @Override
                            public void run() {
                                // A failed start is reported as onDiscoveryStopped with
                                // NsdManager's error code, since the callback has no separate
                                // failure method.
                                callback.onDiscoveryStopped(returnCode);
                            }});
                    } else {
                        Handler handler = new Handler(mDiscoveryLooper);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDiscoveryStopped(returnCode);
                            }});
                    }
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Stop Discovery failed: Error code:" + errorCode);
                if (mServiceFoundCallback != null)  {
                    final ServiceFoundCallback callback = mServiceFoundCallback;
                    final int returnCode = errorCode;
                    if(mDiscoveryLooper == null) {
                        mDavinci.post(new Runnable() {
                            @Override
                            public void run() {
                                // Same path as a failed start, so a failed stop also reaches the
                                // callback as a stop carrying the error code.
                                callback.onDiscoveryStopped(returnCode);
                            }});
                    } else {
                        Handler handler = new Handler(mDiscoveryLooper);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDiscoveryStopped(returnCode);
                            }});
                    }
                }
            }
        };
    }

    public void initializeResolveListener() {
        mResolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // Only logged: the resolve callback receives nothing when resolving fails.
                Log.e(TAG, "Resolve failed" + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.e(TAG, "Resolve Succeeded. " + serviceInfo);
                if (mServiceResolvedCallback != null) {
                    final String serviceName = serviceInfo.getServiceName();
                    // Name, textual host address and port are read here on the listener's thread
                    // and captured as finals for the posted Runnable.
                    final String ipAddr = serviceInfo.getHost().getHostAddress();
                    final int port = serviceInfo.getPort();
                    final ServiceResolvedCallback callback = mServiceResolvedCallback;
                    // Uses the Looper of the last resolveService caller, with the same DaVinci
                    // fallback as discovery.
                    if(mResolvingLooper == null) {
                        mDavinci.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onServiceResolved(serviceName,ipAddr,port);
                            }});
                    } else {
                        Handler handler = new Handler(mResolvingLooper);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onServiceResolved(serviceName,ipAddr,port);
                            }});
                    }
                }
            }
        };
    }

    public void startDiscovery(String serviceType, ServiceFoundCallback callback)
    {
        Log.i(TAG, "Discovery started: " + serviceType);
        // Clears results from any earlier run, so resolveService only finds services reported by
        // this discovery.
        mServiceList.clear();
        mServiceFoundCallback = callback;
        // The thread calling startDiscovery is the one that later receives events, through the
        // Looper captured here.
        mDiscoveryLooper = Looper.myLooper();
        mServiceType = serviceType;
        // The same mDiscoveryListener instance is passed every time, so stopDiscovery can name it
        // to NsdManager.
        mNsdManager.discoverServices(mServiceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    public void stopDiscovery()
    {
        // The discovery listener's onDiscoveryStopped or onStopDiscoveryFailed then reports the
        // outcome to the callback.
        mNsdManager.stopServiceDiscovery(mDiscoveryListener);
    }

    public void resolveService(String serviceToResolve, ServiceResolvedCallback callback)
    {
        Log.i(TAG, "Discovery resolveService: " + serviceToResolve);
        // As with discovery, a later call replaces this callback for any resolve still pending.
        mServiceResolvedCallback = callback;
        mResolvingLooper = Looper.myLooper();

        Iterator<NsdServiceInfo> iter = mServiceList.listIterator();
        while(iter.hasNext()) {
            NsdServiceInfo itrService = iter.next();
            // Only the first entry whose name equals the argument is resolved; with no match
            // nothing is resolved and no callback is made.
            if(itrService.getServiceName().equals(serviceToResolve))
            {
                try {
                    initializeResolveListener(); // a listener stays in use until its resolve answers
                    mNsdManager.resolveService(itrService, mResolveListener);
                }
                catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from resolveService is printed to stderr and no
                    // callback follows.
                    System.err.println("IllegalArgumentException: " + e.getMessage());
                }
                break;
            }
        }
    }

}
