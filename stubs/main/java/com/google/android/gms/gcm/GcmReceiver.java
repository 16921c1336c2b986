// Stand-in for Google Play services' GcmReceiver (not Google's code): the wakeful receiver base
// whose onReceive the project's GcmBroadcastReceiver implements.
package com.google.android.gms.gcm;

import android.support.v4.content.WakefulBroadcastReceiver;

public abstract class GcmReceiver extends WakefulBroadcastReceiver {
}
