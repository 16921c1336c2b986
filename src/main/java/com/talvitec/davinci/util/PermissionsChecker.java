/*
 * Tracks Android runtime permissions by index in two parallel static lists, one of names and one
 * of status flags (denied, waiting, granted). Callers first turn a name into an index with
 * getIndexForPermissionName, which registers unknown names, and then query or request by index.
 * Each request gets a new request code mapped to its listener. The activity must pass the OS
 * result to handleRequestPermissionsResult, which updates the flags and then fires and drops the
 * matching listener. All state is static, so every instance shares it and uses the activity last
 * passed to a constructor.
 */
package com.talvitec.davinci.util;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.talvitec.davinci.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PermissionsChecker {
  private static final String TAG = "PermissionsChecker";

  public static final int PERMISSION_DENIED = 0;
  public static final int PERMISSION_WAITING = 1;
  public static final int PERMISSION_GRANTED = 2;

  /**
   * Request codes start at 100 and grow by one per request.
   */
  private static int globalRequestCode = 100;

  /**
   * Parallel to permissionFlags: index i in both lists refers to the same permission.
   * addPermission is the only place that appends, which keeps the two lengths equal.
   */
  private static ArrayList<String> permissionNames = new ArrayList<String>();
  private static ArrayList<Integer> permissionFlags = new ArrayList<Integer>();
  private static Map<Integer, PermissionsCheckerListener> permissionRequestCallbacks = new HashMap<Integer, PermissionsCheckerListener>();

  private static MainActivity mainActivity;

  public PermissionsChecker(MainActivity activity) {
    mainActivity = activity;
  }


  /**
   * Linear search; a name not yet seen is appended and gets the old size as its index, e.g. with
   * two names known, a third name returns 2.
   */
  public int getIndexForPermissionName(String permissionName) {
    int index = -1;
    if (!permissionNames.isEmpty()) {
      int numPermissions = permissionNames.size();
      for (int i = 0; i < numPermissions; i++) {
        if (permissionNames.get(i).equals(permissionName)) {
          index = i;
          break;
        }
      }

      if (index < 0) {
        index = numPermissions;
        addPermission(permissionName);
      }
    } else {
      index = 0;
      addPermission(permissionName);
    }

    return index;
  }

  public int checkPermission(int permissionIndex) {
    String permissionName = permissionNames.get(permissionIndex);

    int permissionStatus;
    // Before Android 6.0 permissions are granted at install, so GRANTED is returned without
    // reading or updating the flags.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      permissionStatus = PERMISSION_GRANTED;
      Log.d(TAG, "Returning PERMISSION_GRANTED for '" + permissionName + "' due to older Android Version");
    } else {
      permissionStatus = permissionFlags.get(permissionIndex);
      // Only non-granted flags are rechecked with the OS, and only ever upgraded to GRANTED; a
      // cached GRANTED is returned as it is.
      if (permissionStatus < PERMISSION_GRANTED) {
        //update the permissions in case they changed from the OS-level
        if (ContextCompat.checkSelfPermission(mainActivity, permissionName) == PackageManager.PERMISSION_GRANTED) {
          permissionStatus = PERMISSION_GRANTED;
          permissionFlags.set(permissionIndex, permissionStatus);
        }
      }
      Log.d(TAG, "Permission status for " + permissionName + ": " + permissionStatus);
    }

    return permissionStatus;
  }

  public void requestPermissions(int[] permissionIndexList, PermissionsCheckerListener callback) {
    int numPermissions = permissionIndexList.length;
    String[] permissionsToRequest = new String[numPermissions];
    for (int i = 0; i < numPermissions; i++) {
      // Indices must come from getIndexForPermissionName; an unregistered index throws
      // IndexOutOfBoundsException.
      permissionFlags.set(permissionIndexList[i], PERMISSION_WAITING);
      permissionsToRequest[i] = permissionNames.get(permissionIndexList[i]);
    }

    int requestCode = globalRequestCode++;
    permissionRequestCallbacks.put(requestCode, callback);

    Log.d(TAG, "Request permissions with " + requestCode + " code: " + Arrays.toString(permissionsToRequest));
    ActivityCompat.requestPermissions(mainActivity, permissionsToRequest, requestCode);
  }

  public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Log.d(TAG, "Request permissions result: " + requestCode + ", " + Arrays.toString(permissions) + ", " + Arrays.toString(grantResults));
    int permLen = permissions.length;

    // Flags change only when the OS returns non-empty arrays of equal length; the listener below
    // still runs otherwise.
    if (permLen > 0 && permLen == grantResults.length) {
      for (int i = 0; i < permLen; i++) {
        int permNamesLen = permissionNames.size();
        for (int j = 0; j < permNamesLen; j++) {
          if (permissions[i].equals(permissionNames.get(j))) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
              permissionFlags.set(j, PERMISSION_GRANTED);
            } else {
              permissionFlags.set(j, PERMISSION_DENIED);
            }
          }
        }
      }
    }

    // remove makes each listener fire at most once; an unknown request code yields null, and
    // nothing is called.
    PermissionsCheckerListener callback = permissionRequestCallbacks.remove(requestCode);
    if (callback != null) {
      callback.handleRequestPermissionsResult(permissions, grantResults);
    }
  }

  private void addPermission(String permissionName) {
    permissionNames.add(permissionName);
    permissionFlags.add(PERMISSION_DENIED);
  }
}
