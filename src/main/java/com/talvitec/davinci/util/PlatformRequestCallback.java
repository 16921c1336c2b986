/*
 * Carries a native result handler: onResult is implemented natively, and no Java code here reads
 * or writes the nativeId field.
 */
package com.talvitec.davinci.util;

public class PlatformRequestCallback {
  private long nativeId;
  public PlatformRequestCallback() {
  }

  //************************************************************************************************
  // NATIVE METHODS
  //************************************************************************************************

  public native void onResult(boolean success, String message);
}
