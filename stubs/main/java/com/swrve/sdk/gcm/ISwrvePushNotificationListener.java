// Stand-in for the Swrve SDK (not Swrve's code): told of each Swrve push with its extras.
package com.swrve.sdk.gcm;

import android.os.Bundle;

public interface ISwrvePushNotificationListener {
    void onPushNotification(Bundle bundle);
}
