// Stand-in for the Play Store's billing service (not Google's code), for the host to bind in tests.
// It sells nothing until a test adds a product or a purchase; purchase data is signed
// (SHA256withRSA) with a key made per store.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInStore extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    /** Action of the intent behind BUY_INTENT; extras "sku" and "developerPayload". */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final KeyPair key;
    private final Map<String, String> products = new LinkedHashMap<>();
    // purchase token -> {sku, purchase data, signature}
    private final Map<String, String[]> purchases = new LinkedHashMap<>();

    public StandInStore(Context context) {
        this.context = context;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            key = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Details hold only productId, type, price and title, while the Play Store also gives a
     * description, price_amount_micros and price_currency_code.
     */
    public synchronized void addProduct(String sku, String title, String price) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("productId", sku);
        details.put("type", "inapp");
        details.put("price", price);
        details.put("title", title);
        products.put(sku, new JSONObject(details).toString());
    }

    /**
     * Purchase data lacks the orderId and developerPayload fields that the Play Store puts in it.
     */
    public synchronized void addPurchase(String sku, String purchaseToken) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("packageName", context.getPackageName());
        data.put("productId", sku);
        data.put("purchaseTime", System.currentTimeMillis());
        data.put("purchaseState", 0);
        data.put("purchaseToken", purchaseToken);
        String json = new JSONObject(data).toString();
        purchases.put(purchaseToken, new String[] {sku, json, sign(json)});
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle answer(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if ("inapp".equals(type) && products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle bundle = answer(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!"inapp".equals(type) || !products.containsKey(sku)) {
            return answer(RESULT_ITEM_UNAVAILABLE);
        }
        for (String[] purchase : purchases.values()) {
            if (purchase[0].equals(sku)) {
                return answer(RESULT_ITEM_ALREADY_OWNED);
            }
        }
        Intent flow = new Intent(ACTION_PURCHASE)
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle bundle = answer(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, flow,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    /**
     * The continuation token is ignored, and every purchase held comes back in one answer with no
     * INAPP_CONTINUATION_TOKEN, while the Play Store pages long lists. Only "inapp" is served, so
     * "subs" gives empty lists.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (String[] purchase : purchases.values()) {
                skus.add(purchase[0]);
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle bundle = answer(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchases.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
