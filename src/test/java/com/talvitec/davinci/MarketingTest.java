/*
 * Exercises the marketing, analytics, crash-report and deep-link integrations through a launched
 * MainActivity. The two native entry points are shadowed so pushes and links land as JSON strings
 * in pushes and links. setUp clears both lists, resets the queued tracker features and binds the
 * store. Play Services availability is set back to success after each test, since one test marks
 * it missing. Most tests launch the activity with an optional intent, call the engine-facing API,
 * then inspect the library state or the system services.
 */
package com.talvitec.davinci;

import static com.salesforce.marketingcloud.notifications.NotificationManager.EXTRA_MESSAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.common.*;
import com.kochava.android.tracker.Feature;
import com.salesforce.marketingcloud.*;
import com.salesforce.marketingcloud.registration.Registration;
import com.swrve.sdk.SwrveSDK;
import com.talvitec.davinci.deepLink.DeepLinkAPI;
import com.talvitec.davinci.fabric.FabricAPI;
import com.talvitec.davinci.host.Launch;
import com.talvitec.davinci.kochava.KochavaAPI;
import com.talvitec.davinci.notifications.NotificationsAPI;
import com.talvitec.davinci.salesforce.SalesForceAPI;
import com.talvitec.davinci.swrve.*;

import io.fabric.sdk.android.Fabric;

import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MarketingTest.Pushes.class, MarketingTest.Links.class})
public class MarketingTest {
    // Each entry is one JSON string exactly as it was handed to the engine, or an empty string
    // when a link could not be parsed.
    static final List<String> pushes = new ArrayList<>(), links = new ArrayList<>();

    @Implements(NotificationsAPI.class)
    public static class Pushes {
        @Implementation protected static void sendNativeNotification(String json) { pushes.add(json); }
    }

    @Implements(DeepLinkAPI.class)
    public static class Links {
        @Implementation protected static void NativeOnNewIntent(String json) { links.add(json); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // Unique per test, so log and registration checks can search for it without matching values
    // left by earlier tests.
    private final String id = "u" + System.nanoTime();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        pushes.clear();
        links.clear();
        Feature.reset();
        Launch.bindStore(app);
    }

    @After
    public void playServicesBack() {
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
    }

    // Builds the activity through full setup with the given intent, which may be null, and idles
    // so posted startup work runs before the engine object is returned.
    private DaVinci launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get().getDaVinci();
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Returns the first log item under tag with exactly this level and message, and fails the test
    // otherwise.
    private static ShadowLog.LogItem logged(String tag, int type, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == type && item.msg.equals(msg)) return item;
        }
        throw new AssertionError(tag + ": " + msg + " not logged");
    }

    // Polls up to 500 times, 10 ms apart, idling the main looper each time, then requires exactly
    // size entries, so extra deliveries fail as well.
    private static void await(List<String> list, int size) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < size; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(size, list.size());
    }

    // Builds an intent whose message bundle carries the given alert and _sid, stored under the
    // marketing SDK's notification extra.
    private static Intent marketingPush(String alert, String sid) {
        Bundle message = new Bundle();
        message.putString("_sid", sid);
        message.putString("alert", alert);
        return new Intent().putExtra(EXTRA_MESSAGE, message);
    }

    // Application start must configure the SDK with the app id and record a ReadyAimFireCompleted
    // page view first. It must also log the SDK state at verbose level under the app's tag and
    // leave the SDK's own tag without log entries.
    @Test
    public void marketingCloudStartsWithTheAppsKeysTracksTheStartAndKeepsItsInfoOutOfTheReleaseLog() {
        MarketingCloudSdk sdk = MarketingCloudSdk.getInstance();
        assertEquals("placeholder-salesforce-app-id", sdk.getSdkState().optString("applicationId"));
        assertEquals("data://ReadyAimFireCompleted", sdk.getAnalyticsManager().getTrackedPageViews().get(0).optString("url"));
        logged("DaVinciApplication", Log.VERBOSE, "SDKState Information: " + sdk.getSdkState());
        assertTrue(ShadowLog.getLogsForTag("MarketingCloudSdk").isEmpty());
    }

    // With Play Services missing, initialization posts the availability notification. A config
    // built with no id or token makes the SDK log "init FAILED", and the app logs an error
    // carrying an IllegalArgumentException.
    @Test
    public void degradedStartAsksForPlayServicesAndAConfigWithoutKeysIsNotUsable() {
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
        MarketingCloudSdk.init(app, MarketingCloudConfig.builder().setApplicationId("a").setAccessToken("t").build(app),
                (DaVinciApplication) app);
        assertNotNull(shadowOf(nm()).getNotification(GoogleApiAvailability.NOTIFICATION_ID));

        MarketingCloudSdk.init(app, MarketingCloudConfig.builder().build(app), (DaVinciApplication) app);
        logged("MarketingCloudSdk", Log.ERROR, "init FAILED");
        assertTrue(logged("DaVinciApplication", Log.ERROR, "Salesforce initialization is not usable").throwable
                instanceof IllegalArgumentException);
    }

    // The subscriber key becomes the registration's contact key, the attribute is stored, and a
    // RegistrationEvent becomes the second page view. No app log line may start with "Device" or
    // contain the id.
    @Test
    public void subscriberKeyAndAttributesAreRegisteredAndKeptOutOfTheReleaseLog() {
        SalesForceAPI salesForce = launch(null).getSalesForce();
        salesForce.setSubscriberKey(id);
        assertTrue(salesForce.setAttribute("tier", "gold"));

        MarketingCloudSdk sdk = MarketingCloudSdk.getInstance();
        Registration r = sdk.getRegistrationManager().getRegistration();
        assertEquals(id, r.contactKey());
        assertEquals("gold", r.attributes().get("tier"));
        assertEquals("data://RegistrationEvent", sdk.getAnalyticsManager().getTrackedPageViews().get(1).optString("url"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DaVinciApplication")) {
            assertFalse(item.msg, item.msg.startsWith("Device") || item.msg.contains(id));
        }
    }

    // None of these reaches the engine: the push at launch, the same push again as a new intent,
    // or a push with a different _sid. Only the later SFMC push arrives, as JSON holding its
    // alert.
    @Test
    public void aMarketingCloudPushReachesTheRunningAppUnlessItIsPending() throws Exception {
        launch(marketingPush("first", "SFMC"));
        controller.newIntent(marketingPush("first", "SFMC"));
        controller.newIntent(marketingPush("other", "other"));
        ShadowLooper.idleMainLooper();
        assertTrue(pushes.isEmpty());

        controller.newIntent(marketingPush("second", "SFMC"));
        ShadowLooper.idleMainLooper();
        assertEquals("second", new JSONObject(pushes.get(0)).getString("alert"));
    }

    // startSession configures the SDK with app id 0, the app's API key and the user id, and stores
    // that id under swrve_user_id in the app preferences.
    @Test
    public void aSwrveSessionTakesTheEventsAndTheActivitysLifecycle() throws Exception {
        SwrveAPI swrve = launch(null).getSwrve();
        swrve.startSession(id);
        JSONObject state = SwrveSDK.getState();
        assertEquals("0 placeholder-swrve-api-key " + id,
                state.getInt("appId") + " " + state.getString("apiKey") + " " + state.getString("userId"));
        assertEquals(id, app.getSharedPreferences("davinci_preferences", 0).getString("swrve_user_id", null));

        swrve.registerIAP("gems", 1, 0.99, "USD", "coins", 100, "data", "sig");
        swrve.registerEvent("spin", null);
        swrve.registerEvent("win", Map.of("amount", "5"));
        swrve.updateUserProperties(Map.of("level", "3"));
        swrve.registerCurrencyReward("coins", 10);
        swrve.registerCurrencySpent("coins", "hat", 5, 2);
        // The six calls queue after session_start in call order. The iap event at index 1 carries
        // the 100-coin reward, and index 3 is the win event with its payload.
        List<JSONObject> events = SwrveSDK.getQueuedEvents(id);
        String types = "";
        for (JSONObject e : events) types += e.getString("type") + " ";
        assertEquals("session_start iap event event user currency_given purchase ", types);
        assertEquals(100, events.get(1).getJSONObject("rewards").getJSONObject("coins").getInt("amount"));
        assertEquals("5", events.get(3).getJSONObject("payload").getString("amount"));

        // Pause and resume toggle the SDK's paused flag, and destroying the activity ends the
        // session.
        controller.pause();
        assertTrue(SwrveSDK.getState().getBoolean("paused"));
        controller.resume();
        assertFalse(SwrveSDK.getState().getBoolean("paused"));
        controller.pause().stop().destroy();
        assertFalse(SwrveSDK.getState().getBoolean("started"));
    }

    @Test
    public void swrveCallsBeforeASessionAreDropped() {
        // The static flag is cleared before launch so no session counts as running. None of the
        // five calls that follow may then add to the user's event queue.
        ReflectionHelpers.setStaticField(SwrveInitializer.class, "sessionInProgress", false);
        SwrveAPI swrve = launch(null).getSwrve();
        String user = SwrveSDK.getState().optString("userId");
        int queued = SwrveSDK.getQueuedEvents(user).size();
        swrve.registerIAP("gems", 1, 0.99, "USD", null, 0, "data", "sig");
        swrve.registerEvent("spin", null);
        swrve.updateUserProperties(Map.of("level", "3"));
        swrve.registerCurrencyReward("coins", 10);
        swrve.registerCurrencySpent("coins", "hat", 5, 2);
        assertEquals(queued, SwrveSDK.getQueuedEvents(user).size());
    }

    // A push reaches the engine as JSON with its _p value while the notifications instance exists.
    // With that instance cleared, a second push neither reaches the engine nor posts a system
    // notification.
    @Test
    public void swrvePushesReachTheRunningAppElseStaySilent() throws Exception {
        launch(null).getSwrve().startSession(id);
        Bundle push = new Bundle();
        push.putString("_p", "9");
        SwrveSDK.getPushNotificationListener().onPushNotification(push);
        ShadowLooper.idleMainLooper();
        assertEquals("9", new JSONObject(pushes.get(0)).getString("_p"));

        ReflectionHelpers.setStaticField(NotificationsAPI.class, "instance", null);
        SwrveSDK.getPushNotificationListener().onPushNotification(push);
        ShadowLooper.idleMainLooper();
        assertEquals(1, pushes.size());
        assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
    }

    // A logged event, an identity link and a purchase result with request code 1001 and response
    // code 0 must queue three items. Each is tagged with the app GUID from the manifest meta-data,
    // and the last is a Purchase carrying the purchase data and signature. Attribution received
    // later comes back as the raw JSON string.
    @Test
    public void kochavaSendsEventsIdentityAndPurchaseReceiptsUnderTheManifestGuid() throws Exception {
        KochavaAPI kochava = launch(null).getKochava();
        kochava.logEvent("level_up", "5");
        kochava.identityLink("email", "a@b.c");
        controller.get().onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems\"}").putExtra("INAPP_DATA_SIGNATURE", "sig"));

        List<JSONObject> sent = Feature.getQueued();
        assertEquals(3, sent.size());
        for (JSONObject item : sent) assertEquals("placeholder-kochava-guid", item.getString("kochava_app_id"));
        assertEquals("5", sent.get(0).getString("value"));
        assertEquals("a@b.c", sent.get(1).getJSONObject("identity").getString("email"));
        assertEquals("Purchase", sent.get(2).getString("name"));
        JSONObject receipt = sent.get(2).getJSONObject("receipt");
        assertEquals("{\"productId\":\"gems\"} sig", receipt.get("purchaseData") + " " + receipt.get("dataSignature"));

        Feature.receiveAttribution("{\"network\":\"ads\"}");
        assertEquals("{\"network\":\"ads\"}", kochava.getAttributionData());
    }

    @Test
    public void withoutAGuidKochavaSendsNothing() {
        // Removing the GUID meta-data before launch leaves the tracker without an id, so nothing
        // is queued.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.kochava.android.KochavaAppGUID");
        KochavaAPI kochava = launch(null).getKochava();
        kochava.logEvent("level_up", "5");
        kochava.identityLink("email", "a@b.c");
        assertTrue(Feature.getQueued().isEmpty());
    }

    // Fabric is reset so logs and keys come only from this test. The log line gets a level letter
    // and tag, for instance "W/Game", and every custom key is stored in its string form, so true
    // becomes "true".
    @Test
    public void crashReportDetailsReachTheCrashlyticsMainActivityStarted() {
        Fabric.reset();
        FabricAPI fabric = launch(null).getFabric();
        fabric.log(Log.WARN, "Game", id);
        fabric.setString("s", id);
        fabric.setBool("b", true);
        fabric.setInt("i", 3);
        fabric.setDouble("d", 1.5);
        fabric.setFloat("f", 2.5f);
        fabric.setUserIdentifier(id);
        fabric.setUserName("name" + id);
        fabric.setUserEmail(id + "@mail");

        CrashlyticsCore core = Crashlytics.getInstance().core;
        assertEquals(List.of("W/Game " + id), core.getLogLines());
        assertEquals(Map.of("s", id, "b", "true", "i", "3", "d", "1.5", "f", "2.5"), core.getKeys());
        assertEquals(List.of(id, "name" + id, id + "@mail"),
                List.of(core.getUserIdentifier(), core.getUserName(), core.getUserEmail()));
    }

    // Returns the first delivered link whose params contain key, failing with the whole list
    // otherwise. This lets the test find each launch link without relying on the order they arrive
    // in.
    private JSONObject linkWith(String key) throws Exception {
        for (String json : links) {
            JSONObject link = new JSONObject(json);
            if (link.getJSONObject("params").has(key)) return link;
        }
        throw new AssertionError(key + " not in " + links);
    }

    // Opening by URI must deliver two links. One is parsed from the URI into scheme, host, path,
    // port and query params. The other carries the +clicked_branch_link flag with the same URI and
    // the query params merged in.
    @Test
    public void aLinkOpeningTheAppReachesTheEngineWithBranchParamsMerged() throws Exception {
        String uri = "ggc://play.example.com:8080/slots/goddess?bonus=50&src=" + id;
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        await(links, 2);
        JSONObject link = linkWith("src");
        assertEquals(uri, link.getString("uri"));
        assertEquals("ggc play.example.com /slots/goddess 8080 50", link.getString("scheme") + " " + link.getString("host")
                + " " + link.getString("path") + " " + link.getInt("port") + " " + link.getJSONObject("params").get("bonus"));
        JSONObject branch = linkWith("+clicked_branch_link");
        assertEquals(uri, branch.getString("uri"));
        assertEquals(id, branch.getJSONObject("params").getString("src"));

        // A later view intent adds a third link with its own params. A URI containing a space
        // yields an empty string instead of JSON.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ggc://reopen/?src=again")));
        await(links, 3);
        assertEquals("again", new JSONObject(links.get(2)).getJSONObject("params").getString("src"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ggc://reopen/not parsed")));
        await(links, 4);
        assertEquals("", links.get(3));
    }

    // Without activity checks, the market URI is started as it is. Once checks are on and only the
    // web URL has a resolver, the market intent cannot resolve, so the web store page is started
    // instead.
    @Test
    public void theStorePageOpensInTheMarketElseOnTheWeb() {
        DeepLinkAPI deepLink = launch(null).getDeepLink();
        String pkg = "id=" + app.getPackageName();
        deepLink.openAppStorePage();
        assertEquals("market://details?" + pkg, shadowOf(app).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?" + pkg;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        deepLink.openAppStorePage();
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
