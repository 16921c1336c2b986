/*
 * Runs FacebookAPI from a launched MainActivity against the stubbed Facebook SDK and checks what
 * reaches the engine. The two shadows replace the engine-facing calls of FacebookAPI and
 * FacebookRequestCallback, and each call is recorded as a string in the shared engine list, which
 * every test compares. Login, share and invite dialogs appear as intents started for a result. The
 * tests answer those intents through receiveResult and then idle the main looper so that callbacks
 * posted there run. setUp waits for the executor's two startup tasks before any test runs.
 */
package com.talvitec.davinci.social;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.talvitec.davinci.MainActivity;
import com.talvitec.davinci.host.Launch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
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
@Config(shadows = {FacebookTest.ShadowFacebookAPI.class, FacebookTest.ShadowRequestCallback.class})
public class FacebookTest {

    // The list is static because Robolectric, not the test, creates the shadow instances, so they
    // can reach only static state. setUp clears it last, so it holds only what the current test
    // caused.
    static final List<String> engine = new ArrayList<>();

    // Each of the three replaced methods records its arguments, for example "state 2", "error
    // LoginCancelled" or "invites true [7, 8]", in the format of Arrays.toString.
    @Implements(FacebookAPI.class)
    public static class ShadowFacebookAPI {
        @Implementation
        protected void dispatchStateChange(int state) {
            engine.add("state " + state);
        }

        @Implementation
        protected void dispatchError(String message) {
            engine.add("error " + message);
        }

        @Implementation
        protected void appInvitesComplete(boolean success, String[] recipients) {
            engine.add("invites " + success + " " + Arrays.toString(recipients));
        }
    }

    @Implements(FacebookRequestCallback.class)
    public static class ShadowRequestCallback {
        /**
         * Records "success message", for example "true {\"postId\":\"p1\"}". Because this method
         * is shadowed, the shared callback never runs its real body.
         */
        @Implementation
        protected void onResult(boolean success, String message) {
            engine.add(success + " " + message);
        }
    }

    private static final String URL = "https://example.com/win";
    private final FacebookRequestCallback callback = new FacebookRequestCallback();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FacebookAPI fb;

    @Before
    public void setUp() throws Exception {
        // The AccessToken stub keeps the current token in a static field, so a token left by an
        // earlier test would otherwise reach the new activity's startup tasks.
        AccessToken.setCurrentAccessToken(null);
        Launch.bindStore(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fb = activity.getDaVinci().getFacebook();
        // Two tasks are counted here, so the later resume calls pass cumulative totals (3, 4, 5,
        // 6). Clearing the list afterwards drops whatever those startup tasks dispatched.
        awaitTasks(2);
        engine.clear();
    }

    /** Waits until DaVinci's executor has run this many tasks (FacebookAPI's onCreate and onResume), then runs what they posted. */
    private void awaitTasks(long count) throws InterruptedException {
        // getCompletedTaskCount is cumulative for the life of the executor. The cast assumes
        // getExecutorService returns a ThreadPoolExecutor.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) activity.getDaVinci().getExecutorService();
        // Polls for up to 500 × 10 ms, about five seconds. The exact assertEquals below fails when
        // too few tasks have finished, and also when too many have.
        for (int i = 0; i < 500 && executor.getCompletedTaskCount() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, executor.getCompletedTaskCount());
        // Runs whatever the finished tasks posted to the main thread, so that their dispatches are
        // recorded before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void resume(long tasksRun) throws InterruptedException {
        // Each pause/resume cycle adds one executor task, so the caller passes the previous total
        // plus one.
        controller.pause().resume();
        awaitTasks(tasksRun);
    }

    private Intent started(String action, int requestCode) {
        // Takes the oldest intent that was started for a result and not yet consumed. Checking
        // both the action and the request code ties it to one specific dialog.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, next.intent.getAction());
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    private void answer(Intent request, int resultCode, Intent data) {
        // Delivers the result through the activity's onActivityResult, then runs anything posted
        // to the main looper.
        shadowOf(activity).receiveResult(request, resultCode, data);
        ShadowLooper.idleMainLooper();
    }

    // When sent with RESULT_OK, this extra makes the CallbackManager stub call onError with
    // exactly this message.
    private static Intent error(String message) {
        return new Intent().putExtra(CallbackManager.EXTRA_ERROR, message);
    }

    @Test
    public void grantedLoginLogsInAndHandsEngineTheState() {
        fb.login(Arrays.asList("public_profile", "email"));
        Intent request = started(LoginManager.ACTION_LOGIN, LoginManager.REQUEST_CODE);
        assertEquals(Arrays.asList("public_profile", "email"), request.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));

        answer(request, RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "tok").putExtra(LoginManager.EXTRA_USER_ID, "42"));

        // A login that is granted is dispatched as state 2. Compare logout, which is dispatched as
        // state 0.
        assertEquals(Arrays.asList("state 2"), engine);
        assertEquals("tok", fb.getAccessToken());
        assertEquals("42", fb.getUserId());
        assertEquals(FacebookSessionState.LOGGED_IN, fb.getSessionState());
    }

    @Test
    public void cancelledOrFailedLoginHandsEngineTheError() {
        fb.requestWritePermission(Arrays.asList("publish_actions"));
        answer(started(LoginManager.ACTION_LOGIN, LoginManager.REQUEST_CODE), RESULT_CANCELED, null);
        fb.login(Arrays.asList("email"));
        answer(started(LoginManager.ACTION_LOGIN, LoginManager.REQUEST_CODE), RESULT_OK, error("Permission denied"));

        // The cancelled write-permission request is reported as "LoginCancelled". The error
        // message is passed through word for word. When logged out, the token reads as an empty
        // string, not null.
        assertEquals(Arrays.asList("error LoginCancelled", "error Permission denied"), engine);
        assertEquals("", fb.getAccessToken());
        assertEquals(FacebookSessionState.LOGGED_OUT, fb.getSessionState());
    }

    @Test
    public void logoutDropsTokenAndHandsEngineTheState() {
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "42", null));
        fb.logout();
        ShadowLooper.idleMainLooper();

        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(Arrays.asList("state 0"), engine);
    }

    @Test
    public void loadMeAnswersTheUsersFieldsOrTheErrorWithoutToken() throws Exception {
        // Runs with no token, so it produces the first, failing entry. The stub answers requests
        // in the order they were posted, once the looper idles.
        fb.loadMe(Arrays.asList("name"), callback);
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "43", null));
        GraphRequest.put("43", new JSONObject().put("name", "Ann").put("email", "ann@example.com").put("birthday", "01/01"));
        fb.loadMe(Arrays.asList("name", "email"), callback);
        ShadowLooper.idleMainLooper();

        // birthday is dropped because it was not requested. "id" is added because the path
        // resolves to the token's user id.
        assertEquals(Arrays.asList("false An active access token must be used",
                "true {\"name\":\"Ann\",\"email\":\"ann@example.com\",\"id\":\"43\"}"), engine);
    }

    @Test
    public void graphRequestAnswersRawResponseOrError() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "44", null));
        GraphRequest.put("page44", new JSONObject().put("a", "1").put("b", "2"));
        // Only "a" comes back, because the fields parameter is honoured. The next call's leading
        // slash is stripped and its empty parameters return every field. Method 99 still gets an
        // answer. The third call fails and quotes the unknown path.
        fb.graphRequest("page44", "{\"fields\":\"a\"}", 1, callback);
        fb.graphRequest("/page44", "", 99, callback);
        fb.graphRequest("nothing44", null, 0, callback);
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("true {\"a\":\"1\"}", "true {\"a\":\"1\",\"b\":\"2\"}",
                "false Unknown path: nothing44"), engine);
    }

    @Test
    public void graphRequestWithBadJsonParametersAnswersErrorWithoutRequest() {
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "44", null));
        // Malformed JSON is rejected before any request is posted, so exactly one entry appears.
        // Only the prefix is checked, because the rest is the parser's own text.
        fb.graphRequest("me", "{fields:", 0, callback);
        ShadowLooper.idleMainLooper();

        assertEquals(1, engine.size());
        assertTrue(engine.get(0), engine.get(0).startsWith("false Failed to parse jsonParameters: "));
    }

    @Test
    public void shareAnswersThePostId() {
        fb.share(URL, callback);
        Intent request = started(ShareDialog.ACTION_SHARE, ShareDialog.REQUEST_CODE);
        // The URL travels as a parcelable Uri, not as a string.
        assertEquals(Uri.parse(URL), request.getParcelableExtra(ShareDialog.EXTRA_CONTENT_URL));

        answer(request, RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "p1"));

        assertEquals(Arrays.asList("true {\"postId\":\"p1\"}"), engine);
    }

    @Test
    public void cancelledOrFailedShareAnswersFailure() {
        fb.share(URL, callback);
        answer(started(ShareDialog.ACTION_SHARE, ShareDialog.REQUEST_CODE), RESULT_CANCELED, null);
        fb.share(URL, callback);
        answer(started(ShareDialog.ACTION_SHARE, ShareDialog.REQUEST_CODE), RESULT_OK, error("Network down"));

        // A cancel becomes the fixed text "Share canceled". An error's message is passed through
        // unchanged.
        assertEquals(Arrays.asList("false Share canceled", "false Network down"), engine);
    }

    @Test
    public void appInvitesHandEngineTheRecipientsOrFailure() {
        fb.appInvites("Join me", "Spin with me");
        Intent request = started(GameRequestDialog.ACTION_GAME_REQUEST, GameRequestDialog.REQUEST_CODE);
        assertEquals("Join me", request.getStringExtra(GameRequestDialog.EXTRA_TITLE));
        assertEquals("Spin with me", request.getStringExtra(GameRequestDialog.EXTRA_MESSAGE));
        // The filter is sent as the enum's name, by the GameRequestDialog stub's show.
        assertEquals("APP_NON_USERS", request.getStringExtra(GameRequestDialog.EXTRA_FILTERS));

        answer(request, RESULT_OK, new Intent().putExtra(GameRequestDialog.EXTRA_REQUEST_ID, "r1")
                .putStringArrayListExtra(GameRequestDialog.EXTRA_RECIPIENTS, new ArrayList<>(Arrays.asList("7", "8"))));
        fb.appInvites("Join me", "Spin with me");
        answer(started(GameRequestDialog.ACTION_GAME_REQUEST, GameRequestDialog.REQUEST_CODE), RESULT_CANCELED, null);

        // A cancelled invite reports an empty recipient list, not null.
        assertEquals(Arrays.asList("invites true [7, 8]", "invites false []"), engine);
    }

    @Test
    public void sessionStateFollowsTokenAndItsExpiry() {
        // This value is the application id read at startup. Setting a new id writes through to
        // FacebookSdk.
        assertEquals("000000000000000", fb.getApplicationId());
        fb.setApplicationId("1234");
        assertEquals("1234", FacebookSdk.getApplicationId());
        assertEquals("", fb.getUserId());
        assertEquals(FacebookSessionState.LOGGED_OUT, fb.getSessionState());

        // Date(1000) is one second after the epoch, so the stub's isExpired is true and the
        // session reads as logged out even though a token is present.
        AccessToken.setCurrentAccessToken(new AccessToken("old", "45", new Date(1000)));
        assertEquals(FacebookSessionState.LOGGED_OUT, fb.getSessionState());
        AccessToken.setCurrentAccessToken(new AccessToken("new", "45", null));
        assertEquals(FacebookSessionState.LOGGED_IN, fb.getSessionState());
    }

    @Test
    public void resumeSyncsStateWithTokenAndTellsEngineOfChanges() throws Exception {
        // The expired token leaves the state logged out, so resume(3) dispatches nothing.
        // resume(4) sees the new valid token and sends "state 2". resume(5) finds no change and
        // sends nothing. resume(6) sees the cleared token and sends "state 0". Only changes are
        // dispatched.
        AccessToken.setCurrentAccessToken(new AccessToken("old", "46", new Date(1000)));
        resume(3);
        assertTrue(engine.isEmpty());
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "46", null));
        resume(4);
        resume(5);
        AccessToken.setCurrentAccessToken(null);
        resume(6);

        assertEquals(Arrays.asList("state 2", "state 0"), engine);
    }
}
