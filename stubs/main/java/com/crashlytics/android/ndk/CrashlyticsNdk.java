// Stand-in for the Crashlytics NDK kit (not Fabric's code): no native crash handler is installed.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
