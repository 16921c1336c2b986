/*
 * Robolectric tests of PaymentsAPI against the StandInStore that Launch.bindStore returns. They
 * cover binding and unbinding with the activity lifecycle, SKU queries, the purchase flow through
 * onActivityResult, handing over owned purchases, consuming, and calls made when no store is
 * bound. The Engine shadow records each nativeCompletePurchase call as a five-item list of code,
 * message, data, signature and productId. Tests compare those lists in order.
 */
package com.talvitec.davinci.payments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.StandInStore;
import com.talvitec.davinci.MainActivity;
import com.talvitec.davinci.host.Launch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaymentsTest.Engine.class)
public class PaymentsTest {
    static final List<List<String>> completed = new ArrayList<>();

    @Implements(PaymentsAPI.class)
    public static class Engine {
        @Implementation
        protected static void nativeCompletePurchase(String code, String message, String data, String signature, String productId) {
            completed.add(Arrays.asList(code, message, data, signature, productId));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInStore store;
    private ActivityController<MainActivity> controller;
    private PaymentsAPI payments;

    @Before
    public void setUp() {
        completed.clear();
    }

    /**
     * With bindStore false, Launch.bindStore is never called, so store is null and payments has no
     * service.
     */
    private void launch(boolean bindStore) {
        store = bindStore ? Launch.bindStore(app) : null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        payments = controller.get().getDaVinci().getPayments();
    }

    /**
     * Adds the purchase, then reads it back through getPurchases (version 3, "inapp") to get the
     * data and signature the store produced. The sku's index in the item list picks the matching
     * entries from the two parallel lists.
     */
    private String[] owned(String sku, String token) throws Exception {
        store.addPurchase(sku, token);
        Bundle owned = store.getPurchases(3, app.getPackageName(), "inapp", null);
        int i = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").indexOf(sku);
        return new String[] {owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(i),
                owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(i)};
    }

    /**
     * Builds the data intent a purchase result carries, using the keys the payments code reads.
     */
    private static Intent result(int response, String data, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", response)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void bindsStoreOnCreateAndUnbindsOnDestroy() {
        launch(true);
        // The payments service is the very store object returned by bindStore.
        assertSame(store, payments.mService);
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(payments.mServiceConn));
        controller.pause().stop().destroy();
        // Destroying the activity must unbind the same connection that create bound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(payments.mServiceConn));
    }

    @Test
    public void queryItemsAnswersStoreDetails() throws Exception {
        launch(true);
        store.addProduct("gold", "Gold", "$1.99");
        JSONArray items = new JSONArray(payments.onQueryItems(new ArrayList<>(Arrays.asList("gold", "silver"))));
        // Unknown SKUs are left out, so asking for gold and silver yields one item.
        assertEquals(1, items.length());
        assertEquals("gold", items.getJSONObject(0).getString("productId"));
        assertEquals("$1.99", items.getJSONObject(0).getString("price"));
        assertEquals("[]", payments.onQueryItems(new ArrayList<>(Arrays.asList("silver"))));
        // The subclass keeps the store's normal details but forces RESPONSE_CODE 6. A known SKU
        // then answers "[]" too, showing that a non-zero code discards the details.
        payments.mService = new StandInStore(app) {
            @Override
            public Bundle getSkuDetails(int version, String pkg, String type, Bundle skus) {
                Bundle answer = super.getSkuDetails(version, pkg, type, skus);
                answer.putInt("RESPONSE_CODE", 6);
                return answer;
            }
        };
        assertEquals("[]", payments.onQueryItems(new ArrayList<>(Arrays.asList("gold"))));
    }

    @Test
    public void purchaseStartsBuyIntentAndHandsEnginePaidResult() throws Exception {
        launch(true);
        store.addProduct("gold", "Gold", "$1.99");
        payments.onPurchase("gold", "payload-1");
        ShadowActivity.IntentSenderRequest request = shadowOf(controller.get()).getLastIntentSenderRequest();
        // Sending the captured request starts the store's purchase activity, whose extras carry
        // the SKU and payload.
        request.send();
        Intent flow = shadowOf(app).getNextStartedActivity();
        assertEquals(StandInStore.ACTION_PURCHASE, flow.getAction());
        assertEquals("gold", flow.getStringExtra("sku"));
        assertEquals("payload-1", flow.getStringExtra("developerPayload"));
        String[] paid = owned("gold", "tok-1");
        // A RESULT_OK with code 0 and valid data passes empty code and message, the store's data
        // and signature, and "gold" to the engine.
        shadowOf(controller.get()).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result(0, paid[0], paid[1]));
        assertEquals(Arrays.asList(Arrays.asList("", "", paid[0], paid[1], "gold")), completed);
    }

    @Test
    public void unpaidPurchaseResultsTellEngineWhy() throws Exception {
        launch(true);
        String[] paid = owned("gold", "tok-2");
        MainActivity activity = controller.get();
        // Request code 1001 is used without a prior onPurchase. Each result below maps to one
        // expected list, in order.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, result(1, null, null));
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, result(6, paid[0], paid[1]));
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_FIRST_USER, result(0, paid[0], paid[1]));
        // Code 0 with a missing signature is reported as bad data with an empty productId.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, result(0, paid[0], null));
        // A cancelled result with no data intent adds no entry, so five results give four lists.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(
                Arrays.asList("0", "User cancelled", null, null, ""),
                Arrays.asList("-1", "Problem purchasing item", "", "", "gold"),
                Arrays.asList("1", "Purchase failed", "", "", "gold"),
                Arrays.asList("-1", "Bad data from purchase! - this is bad!", "", "", "")), completed);
    }

    @Test
    public void clientReadyHandsEngineOwnedPurchases() throws Exception {
        launch(true);
        String[] gold = owned("gold", "tok-3");
        String[] gems = owned("gems", "tok-4");
        // Each owned purchase is passed to the engine in the order added, with empty code and
        // message.
        payments.onClientReady();
        assertEquals(Arrays.asList(Arrays.asList("", "", gold[0], gold[1], "gold"),
                Arrays.asList("", "", gems[0], gems[1], "gems")), completed);
    }

    @Test
    public void consumeIsTrueOnlyForHeldTokenInJson() throws Exception {
        launch(true);
        String data = owned("gold", "tok-5")[0];
        // Each quote in the data is escaped as a backslash and quote; this form consumes and
        // returns true. The raw form afterwards and non-JSON text both return false.
        assertTrue(payments.onConsumePurchase(data.replace("\"", "\\\"")));
        assertFalse(payments.onConsumePurchase(data));
        assertFalse(payments.onConsumePurchase("not json"));
    }

    @Test
    public void callsBeforeStoreIsBoundAnswerEmpty() {
        launch(false);
        assertNull(payments.mService);
        assertEquals("[]", payments.onQueryItems(new ArrayList<>(Arrays.asList("gold"))));
        // With no service, purchase and query calls start nothing and report nothing to the
        // engine.
        payments.onPurchase("gold", "");
        payments.onQueryPurchases();
        assertFalse(payments.onConsumePurchase("{\"purchaseToken\":\"t\"}"));
        assertNull(shadowOf(controller.get()).getLastIntentSenderRequest());
        assertTrue(completed.isEmpty());
        controller.pause().stop().destroy();
        // A connection that was never bound is not unbound on destroy.
        assertFalse(shadowOf(app).getUnboundServiceConnections().contains(payments.mServiceConn));
    }
}
