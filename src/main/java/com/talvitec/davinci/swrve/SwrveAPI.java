/*
 * Forwards analytics calls (purchases, events, user properties, currency flows) and activity
 * lifecycle callbacks to the Swrve SDK. Each call first checks the session flag held by
 * SwrveInitializer. Calls made before startSession are logged and dropped, not queued.
 * startSession must therefore run first: it creates the SDK instance and then replays onCreate,
 * because the onCreate override forwarded nothing while no session existed. The constructor also
 * runs the native init hook once per instance.
 */
package com.talvitec.davinci.swrve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;
import com.swrve.sdk.SwrveIAPRewards;
import com.swrve.sdk.SwrveSDK;

import java.util.Map;

public class SwrveAPI extends ActivityService {
  private static final String TAG = "SwrveAPI";

  private final DaVinci daVinci;
  private Activity mainActivity;
  private boolean isDebug = false;

  public SwrveAPI(DaVinci daVinci) {
    Log.d(TAG, "Initializing SwrveAPI");

    this.daVinci = daVinci;
    // Cached at construction; startSession and every lifecycle override pass this activity to the
    // SDK, not the activity the callback belongs to.
    mainActivity = daVinci.getMainActivity();

    nativeSwrveInit();
  }

  public void startSession(String userID) {
    SwrveInitializer.beginSwrveSession(mainActivity.getApplicationContext(), userID);
    // The onCreate override does nothing until a session exists, so the SDK is sent onCreate here
    // once the session has begun.
    SwrveSDK.onCreate(mainActivity);
  }

  /**
   * True only after SwrveInitializer.beginSwrveSession has completed; every logging and lifecycle
   * method checks this first.
   */
  private boolean readyToLog() {
    return SwrveInitializer.CheckSessionInProgess();
  }

  public void registerIAP(String productID, int amount, double price, String localCurrency, String inAppCurrencyName, int inAppCurrencyAmount, String purchaseData, String dataSignature) {
    if (readyToLog()) {
      SwrveIAPRewards rewards = new SwrveIAPRewards();
      // The product is always recorded with its amount; in-app currency is added only when a
      // non-empty currency name is given.
      rewards.addItem(productID, amount);

      if (inAppCurrencyName != null && !inAppCurrencyName.isEmpty()) {
        rewards.addCurrency(inAppCurrencyName, inAppCurrencyAmount);
      }

      SwrveSDK.iapPlay(productID, price, localCurrency, rewards, purchaseData, dataSignature);
    } else {
      Log.d(TAG, "Swrve session not started, ignoring registerIAP request");
    }
  }

  public void registerEvent(String eventName, Map<String, String> props) {
    if (readyToLog()) {
      // Null or empty props use the payload-free overload, so the SDK never receives an empty map.
      if (props == null || props.isEmpty()) {
        SwrveSDK.event(eventName);
      } else {
        SwrveSDK.event(eventName, props);
      }
    } else {
      Log.d(TAG, "Swrve session not started, ignoring registerEvent request");
    }
  }

  public void updateUserProperties(Map<String, String> props) {
    if (readyToLog()) {
      SwrveSDK.userUpdate(props);
    } else {
      Log.d(TAG, "Swrve session not started, ignoring updateUserProperties request");
    }
  }

  public void registerCurrencyReward(String type, int quantity) {
    Log.d(TAG, "Logging reward of " + quantity + " " + type);

    if (readyToLog()) {
      SwrveSDK.currencyGiven(type, quantity);
    } else {
      Log.d(TAG, "Swrve session not started, ignoring registerCurrencyReward request");
    }
  }

  public void registerCurrencySpent(String type, String item, int price, int quantity) {
    Log.d(TAG, "Logging purchase of " + quantity + " " + item + "s for " + price + " " + type);

    if (readyToLog()) {
      // The SDK takes the item first and the currency type second, the reverse of this method's
      // parameter order.
      SwrveSDK.purchase(item, type, price, quantity);
    } else {
      Log.d(TAG, "Swrve session not started, ignoring registerCurrencySpent request");
    }
  }


  //************************************************************************************************
  // ActivityService OVERRIDES
  //************************************************************************************************

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (readyToLog()) {
      SwrveSDK.onCreate(mainActivity);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    if (readyToLog()) {
      SwrveSDK.onNewIntent(intent);
    }
  }

  @Override
  public void onPause() {
    if (readyToLog()) {
      SwrveSDK.onPause();
    }
  }

  @Override
  public void onResume() {
    if (readyToLog()) {
      SwrveSDK.onResume(mainActivity);
    }
  }

  @Override
  public void onDestroy() {
    if (readyToLog()) {
      SwrveSDK.onDestroy(mainActivity);
    }
  }

  //************************************************************************************************
  // NATIVE METHODS
  //************************************************************************************************

  private static native void nativeSwrveInit();
}
