/*
 * Wraps the Kochava tracker for the engine. It creates the tracker in onCreate from the app GUID
 * in the manifest meta-data, reports purchase results from onActivityResult with their receipts,
 * and exposes event logging and identity linking. If creating the tracker fails, it stays null,
 * and every call that needs it logs and does nothing.
 */
package com.talvitec.davinci.kochava;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;
import com.kochava.android.tracker.Feature;

import java.util.HashMap;

public class KochavaAPI extends ActivityService {

    private static final String TAG = "KochavaAPI";

    private final DaVinci davinci;
    private final Activity mainActivity;
    /**
     * Stays null until onCreate succeeds, so logEvent, identityLink and onActivityResult each
     * check it before use.
     */
    private Feature kochavaTracker;


    public KochavaAPI(final DaVinci daVinci) {
        this.davinci = daVinci;
        this.mainActivity = daVinci.getMainActivity();

        this.kochavaTracker = null;

        nativeKochavaInit();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The tracker is created with attribution requests and debug mode turned on.
        try {
            HashMap<String, Object> datamap = new HashMap<String, Object>();
            // The app GUID comes from the manifest meta-data
            String guid = davinci.getMetaData().getString("com.kochava.android.KochavaAppGUID");
            Log.e(TAG, "Init Kochava with GUID:" + guid);
            datamap.put("kochava_app_id", guid);
            datamap.put("request_attribution", true);
            datamap.put("debug", true);
            this.kochavaTracker = new Feature(mainActivity, datamap);
        }
        catch (final NullPointerException e) {
            // A NullPointerException thrown while reading the meta-data or creating the tracker
            // leaves kochavaTracker null. It does not propagate out of onCreate.
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only in-app purchase results are reported to Kochava.
        if (1001 != requestCode || data == null) {
            return;
        }
        // Extract required information from the activity return.
        data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Only RESULT_OK sends an event. It is named "Purchase", has an empty value, and its
        // receipt map holds the purchase data and signature extras, which may be null if the
        // intent lacks them.
        if (resultCode == Activity.RESULT_OK) {
            String eventName = "Purchase";
            String valueString = "";
            HashMap<String, String> receiptObject = new HashMap<String, String>();
            receiptObject.put("purchaseData", purchaseData);
            receiptObject.put("dataSignature", dataSignature);
            if (kochavaTracker != null)
                kochavaTracker.eventWithReceipt(eventName, valueString, receiptObject);
        }
    }
    
    /**
     * Takes the event name and value as given. Before onCreate has set up the tracker, the event
     * is dropped after a log line.
     */
    public void logEvent(final String eventName, final String value) {
        if (kochavaTracker != null) {
            Log.e(TAG, "Log event:" + eventName + " -> " + value);
            kochavaTracker.event(eventName, value);
        } else {
            Log.e(TAG, "Failed to log event with null SDK: " + eventName);
        }
    }

    /*
        Links the given key/value pair to this device and user.
    */

    public void identityLink(final String key, final String value)
    {
        if (kochavaTracker != null) {
            Log.e(TAG, "identity link" + key+ " -> " + value);
            // A one-entry map is built for each call, so every call links exactly one key/value
            // pair.
            HashMap<String, String> data = new HashMap<>();
            data.put(key, value);
            kochavaTracker.linkIdentity(data);
        } else {
            Log.e(TAG, "Failed to link identity with null SDK: " + key);
        }
    }

    /*
        Returns the Kochava attribution data.
    */

    public String getAttributionData()
    {
        // Calls Feature statically and never checks kochavaTracker, so it runs even when tracker
        // creation failed.
        return Feature.getAttributionData();
    }

    private native static void nativeKochavaInit();
}
