/*
 * Drives the Play Store in-app billing service (API version 3) for native code. onCreate binds to
 * the service, and the ServiceConnection sets or clears mService, so the billing calls only work
 * once the bind has completed. onClientReady reports owned purchases, onQueryItems returns product
 * details as a JSON array, and onPurchase launches the buy flow. The result of the buy flow
 * arrives in onActivityResult. Outcomes reach native code through nativeCompletePurchase, where an
 * empty code and message mark success. onConsumePurchase consumes a purchase by its token.
 */
package com.talvitec.davinci.payments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;
import com.talvitec.davinci.util.JSONUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class PaymentsAPI extends ActivityService {
    private static final String TAG = "PaymentsAPI";

    private final Activity activity;
    private final DaVinci davinci;


    /**
     * Null until onServiceConnected runs and again after a disconnect. Every billing call
     * dereferences it inside a try, so a call made before the connection ends in a caught, logged
     * exception.
     */
    IInAppBillingService mService;
    private final int nAppVersion = 3;
    /**
     * Request code that onActivityResult matches to recognise the purchase activity's result.
     */
    private final int PURCHASE_REQ_CODE = 1001;
    private final String szHash = "g6Ra9GyXod9orTJkOVzTzJt8T6Q";

    // tracks the binding to the in-app billing service
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    public PaymentsAPI(Activity activity, DaVinci davinci) {
        this.activity = activity;
        this.davinci = davinci;

        nativePaymentInit();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        // setPackage limits the bind to the Play Store package; newer Android versions reject
        // implicit service intents.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // Unbinds only while a service is connected.
        if (mService != null) {
            activity.unbindService(mServiceConn);
        }
    }

    @SuppressWarnings("unused")
    public void onClientReady() {
        Log.d(TAG, "onClientReady()");
        onQueryPurchases();
    }

    @SuppressWarnings("unused")
    public String onQueryItems(ArrayList<String> skuList) {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        ArrayList<String> responseList = new ArrayList<>();
        ArrayList<JSONObject> results = new ArrayList<JSONObject>();
        Bundle skuDetails;
        Log.d(TAG, "onQueryItems() get sku details. package:" + activity.getPackageName());
        for (String sku : skuList) {
            Log.d(TAG, "get details for sku:" + sku);
        }
        try {
            // A missing RESPONSE_CODE defaults to -1 and is treated as a failure.
            skuDetails = mService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE", -1);
            if (response == 0) {
                responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                Log.d(TAG, "getSkuDetails response OK. product/sku count:" + responseList.size());
                for (String thisResponse : responseList) {
                    // A malformed detail string throws out of the loop, so only the objects parsed
                    // before it are returned.
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    Log.d(TAG, "Product SKU from getSkuDetails:" + sku);

                    results.add(object);
                }
            } else {
                Log.d(TAG, "Bad response from getSkuDetails:" + response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return JSONUtil.wrap(results).toString();
    }

    @SuppressWarnings("unused")
    public void onPurchase(String szSKU, String devMetadata) {
        try {
            Log.d(TAG, "Initiate purchase request for sku:" + szSKU);
            Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(), szSKU, "inapp", devMetadata);
            int response = buyIntentBundle.getInt("RESPONSE_CODE", -1);
            if (response == 0) {
                Log.d(TAG, "getBuyIntent OK");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                if (pendingIntent == null) {
                    Log.e(TAG, "unable to get pendingIntent. purchase failed.");
                } else {
                    // Uses PURCHASE_REQ_CODE so the outcome is routed to onActivityResult, with an
                    // empty fill-in intent and zero flags.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQ_CODE, new Intent(),Integer.valueOf(0), Integer.valueOf(0),Integer.valueOf(0));
                }
            } else {
                Log.e(TAG, "Failed call to getBuyIntent. Response code:" + response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    this.davinci.onWindowFocusChanged(true); // re-focus the window after the purchase activity returns

    	if (requestCode == PURCHASE_REQ_CODE) {
            if (data == null) {
                Log.e(TAG, "Null data in IAB activity result.");
            } else {
                int responseCode = data.getExtras().getInt("RESPONSE_CODE", -1);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                // Cancellation is reported with the result code as text; RESULT_CANCELED is 0, so
                // the code is "0". Purchase data and signature are passed through even when null.
                if (resultCode == Activity.RESULT_CANCELED) {
                    //handle canceled
                    Log.d(TAG, "Purchase canceled - Response: " + responseCode);
                    nativeCompletePurchase(resultCode + "", "User cancelled", purchaseData, dataSignature,"");
                } else if (purchaseData != null && dataSignature != null) {
                    String jsonProductId = "";
                    // Unescapes \" to " before parsing; productId stays empty if parsing fails.
                    purchaseData = purchaseData.replace("\\\"", "\"");
                    try {
                        JSONObject object = new JSONObject(purchaseData);
                        jsonProductId = object.getString("productId");
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to extract productId for purchase");
                    }

                    // Success is reported with an empty code and message together with the
                    // purchase data and signature.
                    if (resultCode == Activity.RESULT_OK && responseCode == 0) {
                        Log.d(TAG, "Successful resultcode from purchase activity.");
                        Log.d(TAG, "Purchase data: " + purchaseData);
                        Log.d(TAG, "Data signature: " + dataSignature);
                        Log.d(TAG, "Extras: " + data.getExtras());
                        Log.d(TAG, "Expected item type: " + "inapp");

                        try {
                            nativeCompletePurchase("", "", purchaseData, dataSignature,jsonProductId);
                        } catch (Exception e) {
                            nativeCompletePurchase("0", "Cannot parse response JSON - this is bad!", "", "",jsonProductId);
                        }
                    } else if (resultCode == Activity.RESULT_OK) {
                        Log.d(TAG, "Result code was OK but in-app billing response was not OK: " + responseCode);
                        nativeCompletePurchase(resultCode + "", "Problem purchasing item", "", "",jsonProductId);
                    } else {
                        Log.e(TAG, "Purchase failed. Result code: " + Integer.toString(resultCode)
                                + ". Response: " + responseCode);
                        nativeCompletePurchase(resultCode + "", "Purchase failed", "", "",jsonProductId);
                    }
                } else {
                    // When the purchase data or signature is missing, the failure is reported with
                    // empty data and an empty productId.
                    Log.e(TAG, "BUG: either purchaseData or dataSignature is null.");
                    Log.d(TAG, "Extras: " + data.getExtras().toString());
                    nativeCompletePurchase(resultCode + "", "Bad data from purchase! - this is bad!", "", "","");
                }
            }
        }
    }

	@SuppressWarnings("unused")
	public void onQueryPurchases() {
		try {
			Log.d(TAG, "onQueryPurchases()");
			Bundle OwnedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);

			int response = OwnedItems.getInt("RESPONSE_CODE", -1);
			if (response == 0) {
				Log.d(TAG, "onQueryPurchases reponse OK");
				ArrayList<String> ownedSkus = OwnedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = OwnedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = OwnedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				OwnedItems.getString("INAPP_CONTINUATION_TOKEN");

					for (int i = 0; i < purchaseDataList.size(); ++i) {
						if (purchaseDataList != null) {

							String purchaseData = purchaseDataList.get(i);
							String dataSignature = signatureList.get(i);
							String productId = ownedSkus.get(i);
							Log.d(TAG, "purchaseData:" + purchaseData + " signature:" + dataSignature + " productId:" + productId);
							try {
								nativeCompletePurchase("","", purchaseData, dataSignature,productId);
							} catch (Exception e) {
								nativeCompletePurchase("0", "Cannot parse response JSON - this is bad!", "", "","");
							}
						}
						if (signatureList != null) {
							String signature = signatureList.get(i);
							Log.d(TAG, "signature:" + signature);
						}
						if (ownedSkus != null) {
							String sku = ownedSkus.get(i);
							Log.d(TAG, "sku:" + sku);
						}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	public boolean onConsumePurchase(String purchaseData) {
	try {
		Log.d(TAG, "Consuming token from data: " + purchaseData);
	    // Applies the same \" unescaping as onActivityResult before parsing.
	    purchaseData = purchaseData.replace("\\\"", "\"");
		Log.d(TAG, "cleaned up data: " + purchaseData);
		JSONObject object = new JSONObject(purchaseData);
		String szToken = object.getString("purchaseToken");

		Log.d(TAG, "Consuming token: " + szToken);
		int response = mService.consumePurchase(3, activity.getPackageName(), szToken);
		if (response == 0) {
			Log.d(TAG, "Consume token OK.");
			return true;
		}
		Log.d(TAG, "Consume token FAILED:" + response);
	} catch (Exception e) {
		Log.e(TAG, "unable to consume token." + e);
	}
	return false;
}

	/**
	 * code is empty on success, otherwise a result code as text or "0"; message explains a
	 * failure; productID may be empty when it could not be read.
	 */
	private static native void nativeCompletePurchase(String code, String message, String purchaseData, String dataSignature,String productID);

	/**
	 * Initializes billing native code
	 */
	private static native void nativePaymentInit();
}
