/*
 * Checks MainActivity startup and lifecycle forwarding, with the native engine hooks shadowed to
 * append their names to engine. launch() builds the activity through create only, adds a Recorder
 * service, then runs start, postCreate, resume and visible. The recorder therefore sees every
 * later lifecycle event, beginning with start. Tests inspect the content views and splash timing,
 * a recreated activity, the order of forwarded events, and which engine hooks stop and rotation
 * trigger.
 */
package com.talvitec.davinci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.talvitec.davinci.engine.ShadowDaVinci;
import com.talvitec.davinci.host.Launch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchTest.Engine.class)
public class LaunchTest {
    /**
     * Cleared in launch(), and again by a test that wants only the calls made after setup.
     */
    static final List<String> engine = new ArrayList<>();

    @Implements(DaVinci.class)
    public static class Engine extends ShadowDaVinci {
        @Implementation protected static void NativeOnCreate(Activity a) { engine.add("create"); }
        @Implementation protected void NativeCacheObject() { engine.add("cache"); }
        @Implementation protected void NativeClearObject() { engine.add("clear"); }
        @Implementation protected static void NativeOnOrientation(int rotation) { engine.add("orientation " + rotation); }
    }

    /**
     * Logs each forwarded callback as a short word, with the request code for activity results, so
     * one list shows the order across all callbacks.
     */
    static class Recorder extends ActivityService {
        final List<String> events = new ArrayList<>();
        @Override public void onStart() { events.add("start"); }
        @Override public void onResume() { events.add("resume"); }
        @Override public void onActivityResult(int req, int res, Intent data) { events.add("result " + req); }
        @Override public void onPause() { events.add("pause"); }
        @Override public void onStop() { events.add("stop"); }
        @Override public void onDestroy() { events.add("destroy"); }
        @Override public void onSaveInstanceState(Bundle out) { events.add("save"); }
        @Override public void onWindowFocusChanged(boolean focus) { events.add("focus " + focus); }
        @Override public void onNewIntent(Intent in) { events.add("intent"); }
        @Override public void onConfigurationChanged(Configuration c) { events.add("config"); }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Recorder recorder;

    @Before
    public void launch() {
        engine.clear();
        Launch.bindStore(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // Added after create but before start, so the recorder records nothing from creation.
        recorder = activity.getDaVinci().addService(new Recorder());
        controller.start().postCreate(null).resume().visible();
    }

    @Test
    public void launchPlacesTheViewsAndDismissesTheSplashAfterTwentySeconds() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DaVinciApplication);
        assertEquals("placeholder-salesforce-app-id",
                MarketingCloudSdk.getInstance().getSdkState().optString("applicationId"));
        // Setup must call the engine's create hook, then cache, and nothing else.
        assertEquals(List.of("create", "cache"), engine);

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Content holds exactly three children in drawing order: the GL surface first, a hidden
        // web view, then the splash image on top.
        assertEquals(3, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof GLView);
        assertTrue(content.getChildAt(1) instanceof WebView);
        assertEquals(View.GONE, content.getChildAt(1).getVisibility());
        ImageView splash = (ImageView) content.getChildAt(2);
        assertEquals(View.VISIBLE, splash.getVisibility());

        // The splash lasts twenty seconds. At 19 s the engine still reports the splash view, and
        // one more second hides it, removes its fragment and switches to render.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertEquals(DaVinci.VIEW.SPLASH, activity.getDaVinci().getCurrentView());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("SplashScreenFragment"));
        assertEquals(DaVinci.VIEW.RENDER, activity.getDaVinci().getCurrentView());
    }

    @Test
    public void recreatedActivityShowsTheRestoredSplashAndDismissesIt() {
        // The recreated activity finds the splash fragment restored by tag and still dismisses it
        // after twenty seconds.
        controller.recreate();
        MainActivity again = controller.get();
        ImageView splash = (ImageView) again.getFragmentManager().findFragmentByTag("SplashScreenFragment").getView();
        assertEquals(View.VISIBLE, splash.getVisibility());
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(null, again.getFragmentManager().findFragmentByTag("SplashScreenFragment"));
    }

    /**
     * Focus, new intent, configuration, result and teardown must each reach the service in order.
     * The expected list holds a second focus event right after the configuration change.
     */
    @Test
    public void everyLifecycleEventReachesTheServices() {
        controller.windowFocusChanged(true).newIntent(new Intent());
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        // onActivityResult is protected, so it is invoked by reflection, here with request code 7.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 7),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent()));
        controller.pause().saveInstanceState(new Bundle()).stop().destroy();

        assertEquals(List.of("start", "resume", "focus true", "intent", "config",
                "focus true", "result 7", "pause", "save", "stop", "destroy"), recorder.events);
    }

    @Test
    public void stopAndConfigurationChangeReachTheEngine() {
        // Only calls after clearing count. Rotation 1 reaches the engine on the configuration
        // change, stop clears the cached object, and pause sends no engine call.
        engine.clear();
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(1);
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        controller.pause().stop();
        assertEquals(List.of("orientation 1", "clear"), engine);
    }
}
