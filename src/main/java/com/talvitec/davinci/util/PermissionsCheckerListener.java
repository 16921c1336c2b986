/*
 * Callback that receives the raw permission names and grant results of one permission request.
 */
package com.talvitec.davinci.util;

public interface PermissionsCheckerListener {
  public void handleRequestPermissionsResult(String[] permissions, int[] grantResults);
}
