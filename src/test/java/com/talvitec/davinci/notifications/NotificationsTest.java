/*
 * Robolectric tests of push notifications: registration with GCM, routing of incoming RECEIVE
 * broadcasts, handling in GcmIntentService, and notifications held as pending when MainActivity is
 * opened from one. Two shadows replace the native side. Engine records each JSON string sent to
 * native code in engine, and Answers records each registration result in answers. Registration
 * answers can arrive from another thread, so await polls while idling the main looper. launch,
 * receive and handle each wrap one step of activity start, broadcast delivery or service work.
 */
package com.talvitec.davinci.notifications;

import static org.junit.Assert.*;
import static com.salesforce.marketingcloud.notifications.NotificationManager.EXTRA_MESSAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.swrve.sdk.SwrveSDK;
import com.talvitec.davinci.MainActivity;
import com.talvitec.davinci.host.Launch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NotificationsTest.Engine.class, NotificationsTest.Answers.class})
public class NotificationsTest {
    // Both lists are static so the shadows can reach them; setUp clears them before each test.
    static final List<String> engine = new ArrayList<>(), answers = new ArrayList<>();

    @Implements(NotificationsAPI.class)
    public static class Engine {
        @Implementation protected static void sendNativeNotification(String json) { engine.add(json); }
    }

    @Implements(NotificationRegisterCallback.class)
    public static class Answers {
        /**
         * Prefixes let one list keep successes and failures in the order they arrived.
         */
        @Implementation protected void onRegistrationComplete(String token) { answers.add("ok " + token); }
        @Implementation protected void onRegistrationFailed(String error) { answers.add("failed " + error); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    // One callback instance is reused for every register call in a test.
    private final NotificationRegisterCallback cb = new NotificationRegisterCallback();

    @Before
    public void setUp() {
        engine.clear();
        answers.clear();
        Launch.bindStore(app);
    }

    // setAvailability is static, so a test that sets SERVICE_MISSING would otherwise leave later
    // tests without Play Services.
    @After
    public void playServicesBack() {
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
    }

    // Clears the services started during launch, so that receive's getNextStartedService returns
    // the one the broadcast started. A null intent launches the activity normally.
    private NotificationsAPI launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(app).clearStartedServices();
        return controller.get().getDaVinci().getNotifications();
    }

    // Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper so that results
    // posted back to it are delivered. It then asserts the exact size, so extra answers fail as
    // well as missing ones.
    private static void await(List<String> list, int size) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < size; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(size, list.size());
    }

    // Extras go in as key/value pairs. push("title", "T", "message", "M") sets title=T and
    // message=M. An odd argument count throws at kv[i + 1].
    private static Intent push(String... kv) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < kv.length; i += 2) push.putExtra(kv[i], kv[i + 1]);
        return push;
    }

    private Intent receive(Intent push) {
        app.sendOrderedBroadcast(push, null);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        // The wakelockid extra is the marker the support library's wakeful service start adds, so
        // its presence shows the service was started that way.
        assertNotNull(started.getExtras().get("android.support.content.wakelockid"));
        return started;
    }

    private void handle(Intent push) {
        // onHandleIntent is called directly on the test thread after create. The looper is then
        // idled for any work the handler posted.
        Robolectric.buildIntentService(GcmIntentService.class, push).create().get().onHandleIntent(push);
        ShadowLooper.idleMainLooper();
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void registrationAsksGcmOnceForTheSenderAndAnswersFromTheKeptTokenUntilUnregistered() throws Exception {
        NotificationsAPI api = launch(null);
        api.register(cb);
        assertTrue(answers.isEmpty());
        // The first register answers only after background work, which is why answers is empty
        // just before.
        await(answers, 1);
        // Registering again for the same sender is expected to give the same token, so it can be
        // compared with the first answer.
        String token = GoogleCloudMessaging.getInstance(app).register("000000000000");
        assertEquals("ok " + token, answers.get(0));
        assertEquals(token, api.getRegistrationId());

        // Registering again answers at once from the kept token, with no await.
        api.register(cb);
        assertEquals("ok " + token, answers.get(1));

        api.unregister();
        api.register(cb);
        // After unregister nothing is answered at once; the answer comes later and carries a
        // different token.
        assertEquals(2, answers.size());
        await(answers, 3);
        assertNotEquals(answers.get(0), answers.get(2));
    }

    @Test
    public void aTokenKeptByAnOlderAppVersionIsAskedForAgain() throws Exception {
        NotificationsAPI api = launch(null);
        api.register(cb);
        await(answers, 1);
        // Raising the installed versionCode makes the kept token count as stale, so registration
        // goes back to GCM and answers later. The token it gets back is the same.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode++;
        api.register(cb);
        assertEquals(1, answers.size());
        await(answers, 2);
        assertEquals(answers.get(0), answers.get(1));
    }

    @Test
    public void aRefusedRegistrationFailsAndMissingPlayServicesAreReportedOnResume() throws Exception {
        // With the SenderId meta-data removed, GCM refuses the registration with INVALID_SENDER.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.talvitec.davinci.notifications.SenderId");
        NotificationsAPI api = launch(null);
        api.register(cb);
        await(answers, 1);
        assertEquals("failed Error :INVALID_SENDER", answers.get(0));

        GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
        // Resuming with Play Services missing shows an error dialog. A later register then fails
        // right away with the no-APK message.
        controller.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        api.register(cb);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("failed Error :INVALID_SENDER", "failed No valid Google Play Services APK found."), answers);
    }

    @Test
    public void swrvePushesGoToSwrveWithASessionForTheKeptUserAndOthersToGcmIntentService() {
        // The listener is reset first, so the assertion below shows that receiving a Swrve push
        // installs one.
        SwrveSDK.setPushNotificationListener(null);
        assertEquals(GcmIntentService.class.getName(), receive(push("message", "hi")).getComponent().getClassName());
        // A push carrying "_p" goes to the Swrve service; one without it goes to GcmIntentService.
        assertEquals("com.swrve.sdk.gcm.SwrveGcmIntentService", receive(push("_p", "1")).getComponent().getClassName());
        assertNotNull(SwrveSDK.getPushNotificationListener());

        // A user id kept in davinci_preferences under swrve_user_id becomes the Swrve session's
        // userId when the next Swrve push arrives.
        app.getSharedPreferences("davinci_preferences", 0).edit().putString("swrve_user_id", "kept-user").commit();
        receive(push("_p", "2"));
        assertEquals("kept-user", SwrveSDK.getState().optString("userId"));
    }

    @Test
    public void aMessageWhileTheAppRunsReachesTheEngineAndIsAlsoShownWithoutFocus() throws Exception {
        launch(null);
        handle(receive(push("title", "T", "message", "M")));
        assertEquals("M", new JSONObject(engine.get(0)).getString("message"));
        // While the activity has window focus, the message reaches only the engine and no
        // notification is shown.
        assertTrue(shown().isEmpty());

        // After focus is lost, the next message goes to the engine and is also shown.
        controller.get().onWindowFocusChanged(false);
        handle(receive(push("title", "T2", "message", "M2")));
        assertEquals("M2", new JSONObject(engine.get(1)).getString("message"));
        assertEquals("T2", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aSendErrorReachesTheEngineAsAnErrorAndDeletedMessagesAreIgnored() throws Exception {
        launch(null);
        handle(push("message_type", "send_error", "error", "TIMEOUT"));
        // A deleted_messages push produces nothing, so engine keeps its single send_error entry.
        handle(push("message_type", "deleted_messages", "total_deleted", "3"));
        assertEquals(1, engine.size());
        assertTrue(new JSONObject(engine.get(0)).getString("error").contains("TIMEOUT"));
        assertTrue(shown().isEmpty());
    }

    // Handles one payload and returns the first entry of the notification list afterwards.
    private Notification shownFor(String... payload) {
        handle(push(payload));
        return shown().get(0);
    }

    private static void assertShows(Notification n, String title, String text, String sound) {
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        // Compares the sound as a string, with null meaning the notification has no sound.
        assertEquals(sound, n.sound == null ? null : n.sound.toString());
    }

    @Test
    public void withoutTheAppEachPayloadKindIsShownAndASilentOneIsNot() {
        // Clearing the static instance makes the handler behave as if the app were not running, so
        // nothing goes to engine.
        ReflectionHelpers.setStaticField(NotificationsAPI.class, "instance", null);
        // Payloads with content-available, or with silent set to 1, must not show a notification.
        handle(push("aps", "{\"alert\":{\"title\":\"sT\"},\"content-available\":1}"));
        handle(push("title", "Sync", "message", "Background refresh", "silent", "1"));
        assertTrue(shown().isEmpty());
        assertShows(shownFor("aps", "{\"alert\":{\"title\":\"iT\",\"body\":\"iB\"},\"sound\":\"bell\"}"), "iT", "iB", "bell");
        // In the contentTitle/contentText form a sound of "x" gives no sound, while the other two
        // forms keep theirs.
        assertShows(shownFor("contentTitle", "aT", "contentText", "aB", "sound", "x"), "aT", "aB", null);
        assertShows(shownFor("title", "pT", "message", "pB", "sound", "ding"), "pT", "pB", "ding");
        assertTrue(engine.isEmpty());
    }

    @Test
    public void theAppOpenedFromANotificationHoldsItAsPending() throws Exception {
        ReflectionHelpers.setStaticField(NotificationsAPI.class, "instance", null);
        Notification tapped = shownFor("title", "pT", "message", "pB");
        // Tapping is simulated by launching with the intent saved in the notification's content
        // PendingIntent; its message comes back as pending JSON.
        NotificationsAPI api = launch(shadowOf(tapped.contentIntent).getSavedIntent());
        assertEquals("pB", new JSONObject(api.getPendingNotification()).getString("message"));

        Bundle swrve = new Bundle();
        swrve.putString("_p", "7");
        // A Swrve bundle under "notification" comes back as exactly its fields in JSON.
        assertEquals("{\"_p\":\"7\"}", launch(new Intent().putExtra("notification", swrve)).getPendingNotification());

        Bundle mc = new Bundle();
        mc.putString("_sid", "SFMC");
        mc.putString("alert", "hello");
        JSONObject pending = new JSONObject(launch(new Intent().putExtra(EXTRA_MESSAGE, mc)).getPendingNotification());
        assertEquals("hello", pending.getString("alert"));

        // An intent carrying none of the known extras leaves nothing pending.
        assertFalse(launch(new Intent().putExtra("other", "x")).isPendingNotification());
    }
}
