/*
 * Answers device queries: clock time and time zone, advertising id, network type and cellular
 * generation, and battery percentage. It also controls orientation and the status bar, handles
 * runtime permissions and shows an exit confirmation dialog. Permission calls map script-side
 * names to Android permission strings and delegate to the activity's PermissionsChecker, reporting
 * back through a PlatformRequestCallback posted via DaVinci. The advertising id is fetched on a
 * background thread at construction and reads as an empty string until it arrives. UI changes are
 * posted to the UI thread with runOnUiThread.
 */
package com.talvitec.davinci.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.talvitec.davinci.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class PlatformInfoAPI {
  private static final String TAG = "DaVinci";
  private static final String NETWORK_TYPE_NONE = "none";
  private static final String NETWORK_TYPE_UNKNOWN = "unknown";
  private static final String NETWORK_TYPE_WIFI = "wifi";
  private static final String NETWORK_TYPE_DATA = "data";

  private static final String NETWORK_SUBTYPE_2G = "2G";
  private static final String NETWORK_SUBTYPE_3G = "3G";
  private static final String NETWORK_SUBTYPE_4G = "4G";

  private MainActivity mainActivity;
  private Calendar calendar;
  private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
  /**
   * Written by the lookup thread and read by callers on other threads; volatile makes the finished
   * value visible to them.
   */
  private volatile String ADID;

  public PlatformInfoAPI(Activity mainActivity) {
    // The cast throws ClassCastException unless the activity is a MainActivity, whose permission
    // checker and DaVinci accessors are used below.
    this.mainActivity = (MainActivity) mainActivity;

    // Set before the thread starts, so getADID returns an empty string rather than null while the
    // lookup runs or if it fails.
    ADID = "";
    // the advertising id is looked up off the calling thread
    new Thread(new Runnable() {
      public void run() {
        ADID = retrieveADID();
      }
    }).start();

    nativePlatformInfoInit();
  }

  public void initTime() {
  }

  /**
   * Formats the current time in the default time zone as 24-hour HH:mm:ss, e.g. 14:05:09 for
   * 2:05:09 pm.
   */
  public String getTime() {
    return dateFormat.format(Calendar.getInstance().getTime());
  }

  public String getTimeZoneId() {
    return TimeZone.getDefault().getID();
  }

  public String getADID() {
    return ADID;
  }

  public String getNetworkType() {
    ConnectivityManager cm = (ConnectivityManager) mainActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

    String returnType = NETWORK_TYPE_UNKNOWN;
    // No active network, or one that is neither connected nor connecting, reports "none";
    // connected types other than Wi-Fi and mobile stay "unknown".
    boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    if (!isConnected) {
      returnType = NETWORK_TYPE_NONE;
    } else {
      if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
        returnType = NETWORK_TYPE_WIFI;
      }

      if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
        returnType = NETWORK_TYPE_DATA;
      }
    }

    return returnType;
  }

  public String getNetworkSubtype() {
    ConnectivityManager cm = (ConnectivityManager) mainActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

    String returnType = NETWORK_TYPE_UNKNOWN;

    // Without an active network the result is "unknown", not "none" as in getNetworkType.
    if (activeNetwork == null) {
      return returnType;
    }

    // Cellular subtypes map to a generation; a subtype not listed, such as that of a Wi-Fi
    // connection, falls through and stays "unknown".
    switch (activeNetwork.getSubtype()) {
      case TelephonyManager.NETWORK_TYPE_1xRTT:
        returnType = NETWORK_SUBTYPE_2G;
        break;
      case TelephonyManager.NETWORK_TYPE_CDMA:
        returnType = NETWORK_SUBTYPE_2G;
        break;
      case TelephonyManager.NETWORK_TYPE_EDGE:
        returnType = NETWORK_SUBTYPE_2G;
        break;
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
        returnType = NETWORK_SUBTYPE_3G;
        break;
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
        returnType = NETWORK_SUBTYPE_3G;
        break;
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
        returnType = NETWORK_SUBTYPE_3G;
        break;
      case TelephonyManager.NETWORK_TYPE_IDEN:
        returnType = NETWORK_SUBTYPE_3G;
        break;
      case TelephonyManager.NETWORK_TYPE_HSDPA:
        returnType = NETWORK_SUBTYPE_3G;
        break;
      case TelephonyManager.NETWORK_TYPE_HSPA:
        returnType = NETWORK_SUBTYPE_3G;
        break;
      case TelephonyManager.NETWORK_TYPE_HSUPA:
        returnType = NETWORK_SUBTYPE_3G;
        break;
      case TelephonyManager.NETWORK_TYPE_UMTS:
        returnType = NETWORK_SUBTYPE_3G;
        break;
      case TelephonyManager.NETWORK_TYPE_EHRPD:
        returnType = NETWORK_SUBTYPE_3G;
        break;
      case TelephonyManager.NETWORK_TYPE_GPRS:
        returnType = NETWORK_SUBTYPE_2G;
        break;
      case TelephonyManager.NETWORK_TYPE_HSPAP:
        returnType = NETWORK_SUBTYPE_3G;
        break;
      case TelephonyManager.NETWORK_TYPE_LTE:
        returnType = NETWORK_SUBTYPE_4G;
        break;
    }

    return returnType;
  }

  public float getBatteryCharge() {
    Context context = mainActivity.getApplicationContext();
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    // A null receiver registers nothing and just returns the last sticky battery broadcast.
    Intent batteryStatus = context.registerReceiver(null, ifilter);

    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    // Level over scale as a percentage, e.g. level 45 on scale 100 gives 45.0, and level 3 on
    // scale 4 gives 75.0.
    return (float)level / (float)scale * 100.0f;
  }

  private String retrieveADID() {
    String result = "";

    try {
      Context ctx = mainActivity.getApplicationContext();
      // This lookup blocks, which is why it runs on the constructor's background thread; any
      // exception leaves the result empty.
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
      result = adInfo.getId();
    }
    catch (Exception e) {
      // Do nothing
    }

    return result;
  }

  public void setOrientation(int orientation) {
    int mainActivityOrientation;

    // 1 means landscape and 2 means portrait, both following the sensor; any other value lets the
    // user and sensor pick freely.
    switch(orientation) {
      case 1:
        mainActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        break;
      case 2:
        mainActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        break;
      default:
        mainActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
        break;
    }

    mainActivity.setRequestedOrientation(mainActivityOrientation);
  }

  public void showStatusBar(final boolean show) {
    // Window flags must change on the UI thread, so the toggle is posted there; setting
    // FLAG_FULLSCREEN hides the status bar, and clearing it shows the bar.
    mainActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (show) {
          mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
          mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
      }
    });
  }

  /**
   * Unrecognized names return false without touching the checker; known names are registered if
   * new, then checked against the OS.
   */
  public boolean checkPermission(String as3PermissionName) {
    boolean result = false;
    String permissionName = convertPermissionNameFromAs3(as3PermissionName);
    if (permissionName != null) {
      PermissionsChecker permissionsChecker = mainActivity.getPermissionsChecker();
      int permissionIndex = permissionsChecker.getIndexForPermissionName(permissionName);
      int permissionStatus = permissionsChecker.checkPermission(permissionIndex);
      result = permissionStatus == PermissionsChecker.PERMISSION_GRANTED;
    }

    return result;
  }

  /**
   * Only permissions not yet granted are requested, and unrecognized names are skipped. With none
   * left, the callback gets false and "All permissions already approved."; otherwise it gets true
   * once the OS answers, whatever the grant results.
   */
  public void requestPermissions(final PlatformRequestCallback callback, List<String> as3PermissionNames) {
    PermissionsChecker permissionsChecker = mainActivity.getPermissionsChecker();

    ArrayList<Integer> neededPermissons = new ArrayList<Integer>();
    int numPermissions = as3PermissionNames.size();
    for (int i = 0; i < numPermissions; i++) {
      String permissionName = convertPermissionNameFromAs3(as3PermissionNames.get(i));
      if (permissionName != null) {
        int permissionIndex = permissionsChecker.getIndexForPermissionName(permissionName);
        int permissionStatus = permissionsChecker.checkPermission(permissionIndex);

        if (permissionStatus < PermissionsChecker.PERMISSION_GRANTED) {
          neededPermissons.add(permissionIndex);
        }
      }
    }

    if (neededPermissons.isEmpty()) {
      executeCallback(callback, false, "All permissions already approved.");
    } else {
      numPermissions = neededPermissons.size();
      int[] permArray = new int[numPermissions];
      for (int i = 0; i < numPermissions; i++) {
        permArray[i] = neededPermissons.get(i);
      }

      permissionsChecker.requestPermissions(permArray, new PermissionsCheckerListener() {
        @Override
        public void handleRequestPermissionsResult(String[] permissions, int[] grantResults) {
          executeCallback(callback, true, "Permissions requested.");
        }
      });
    }
  }

  public void onVirtualKeyboardOpened() {
    nativeOnVirtualKeyboardOpened();
  }

  public void onVirtualKeyboardClosed() {
    nativeOnVirtualKeyboardClosed();
  }

  public void closeApp(final PlatformRequestCallback callback, final String confirmationMsg, final String ok, final String cancel) {
    // Holds copies of the dialog texts so the dialog can be built later on the UI thread.
    class CloseAppRunable implements Runnable {
      String confirmationMsg;
      String ok;
      String cancel;

      CloseAppRunable(String confirmationMsg, String ok, String cancel) {
        this.confirmationMsg = confirmationMsg;
        this.ok = ok;
        this.cancel = cancel;
      }

      public void run() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setMessage(confirmationMsg);
        alertDialogBuilder.setPositiveButton(ok,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Finishes the activity and then ends the whole process with exit status 0.
              mainActivity.finish();
              System.exit(0);
            }
        });

        // A null listener just dismisses the dialog, leaving the app running.
        alertDialogBuilder.setNegativeButton(cancel, null);

        try {
          // A failure to show the dialog is logged, and the app keeps running.
          alertDialogBuilder.show();
        } catch (Exception ex) {
          Log.e(TAG, "Failed to show alertDialog: " + ex.getMessage());
        }
      }
    }

    mainActivity.runOnUiThread(new CloseAppRunable(confirmationMsg, ok, cancel));
  }

  private String convertPermissionNameFromAs3(String as3PermissionName) {
    String permissionName = null;
    // Only the two storage permission names are recognized; any other name returns null and logs
    // an error. A null name throws NullPointerException from the string switch.
    switch (as3PermissionName) {
      case "READ_EXTERNAL_STORAGE":
        permissionName = Manifest.permission.READ_EXTERNAL_STORAGE;
        break;
      case "WRITE_EXTERNAL_STORAGE":
        permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        break;
    }

    if (permissionName == null) {
      Log.e(TAG, "AS3 permission constant not found: " + as3PermissionName);
    }

    return permissionName;
  }

  private void executeCallback(final PlatformRequestCallback callback, final boolean success, final String message) {
    // The result goes through DaVinci's post rather than being invoked directly on the calling
    // thread.
    mainActivity.getDaVinci().post(new Runnable() {
      @Override
      public void run() {
        callback.onResult(success, message);
      }
    });
  }

  //************************************************************************************************
  // NATIVE METHODS
  //************************************************************************************************

  private static native void nativePlatformInfoInit();
  private static native void nativeOnVirtualKeyboardOpened();
  private static native void nativeOnVirtualKeyboardClosed();
}
