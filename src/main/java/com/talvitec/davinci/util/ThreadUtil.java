/*
 * Tells whether the caller runs on the main thread by comparing Looper instances.
 */
package com.talvitec.davinci.util;

import android.os.Looper;

public class ThreadUtil {
  public static boolean isMainThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }
}
