/*
 * Robolectric tests that launch MainActivity and drive its DaVinci object through view switches,
 * the web bridge, touches, keys, soft-keyboard text and frame draws. The native entry points are
 * replaced by the nested shadow classes. Each shadow appends one text line to the shared calls
 * list instead of reaching native code. Tests then compare that list, in order, against the lines
 * expected. setUp clears the list once the launch has settled, so each test sees only the calls
 * its own steps cause.
 */
package com.talvitec.davinci;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.talvitec.davinci.chimera.Chimera;
import com.talvitec.davinci.engine.ShadowDaVinci;
import com.talvitec.davinci.host.Launch;
import com.talvitec.davinci.util.PlatformInfoAPI;
import com.talvitec.davinci.v10.V10Adapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ViewInputTest.Engine.class, ViewInputTest.Gl.class, ViewInputTest.V10.class,
        ViewInputTest.Chim.class, ViewInputTest.Info.class})
public class ViewInputTest {
    // Static because the shadow methods, many of them static, have to reach it. Lines take forms
    // such as "touch 0 2 11,201", which is pointer id, action code, then x,y cut to whole numbers
    // by the int casts.
    static final List<String> calls = new ArrayList<>();

    // Each method here stands in for one DaVinci engine call and records its arguments. Float
    // coordinates are cast to int, so 10.7f would be logged as 10.
    @Implements(DaVinci.class)
    public static class Engine extends ShadowDaVinci {
        @Implementation protected static void NativeOnTouch(int id, int action, float x, float y) { calls.add("touch " + id + " " + action + " " + (int) x + "," + (int) y); }
        @Implementation protected static void NativeOnTouchMouse(int action, float x, float y) { calls.add("mouse " + action + " " + (int) x + "," + (int) y); }
        @Implementation protected static void NativeOnKey(boolean down, int code) { calls.add("key " + down + " " + code); }
        /**
         * The int is cast back to a char, so 97 logs as "char a" and a newline logs as "char "
         * followed by a real line break.
         */
        @Implementation protected static void NativeOnChar(int ch) { calls.add("char " + (char) ch); }
        @Implementation protected void onAS3InitCompleteHandler() { calls.add("as3Init"); }
        @Implementation protected void onWebInitCompleteHandler() { calls.add("webInit"); }
        @Implementation protected void executeAS3Command(String c) { calls.add("as3 " + c); }
    }

    // Records only that a frame was drawn, so frame order can be checked against the preRender
    // lines that V10 writes.
    @Implements(GLView.class)
    public static class Gl extends ShadowGLSurfaceView {
        @Implementation protected static void nativeOnDrawFrame() { calls.add("frame"); }
    }

    @Implements(V10Adapter.class)
    public static class V10 {
        @Implementation protected void nativeV10Init() { calls.add("v10Init"); }
        @Implementation protected void nativeOnPreRender() { calls.add("preRender"); }
    }

    @Implements(Chimera.class)
    public static class Chim {
        @Implementation protected void onCreateNative(String name) { calls.add("chimera " + name); }
    }

    // Records the virtual-keyboard open and close notices that the keyboard tests expect around
    // the typed characters.
    @Implements(PlatformInfoAPI.class)
    public static class Info {
        @Implementation protected static void nativeOnVirtualKeyboardOpened() { calls.add("kbOpened"); }
        @Implementation protected static void nativeOnVirtualKeyboardClosed() { calls.add("kbClosed"); }
    }

    private MainActivity activity;
    private DaVinci daVinci;
    private GLView render;
    private WebView web;

    // The first clear drops lines left by the previous test, since the list is static. The looper
    // is idled so that work posted during launch runs now. The second clear then discards
    // everything launch produced.
    @Before
    public void setUp() {
        calls.clear();
        // Runs before the activity is built; PaymentsTest shows the returned store becoming the
        // payments service.
        Launch.bindStore(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        daVinci = activity.getDaVinci();
        render = daVinci.getRenderView();
        web = daVinci.getWebView();
        calls.clear();
    }

    // Writes straight into the activity's live Configuration, so it must run before
    // OpenVirtualKeyboard reads it. HARDKEYBOARDHIDDEN_YES means no hardware keyboard is exposed.
    private void keyboard(int hidden) {
        activity.getResources().getConfiguration().hardKeyboardHidden = hidden;
    }

    private boolean softInputShown() {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    // Pairs the flat arguments as x,y per pointer, with pointer i given id i. touch(ACTION_DOWN,
    // 10, 200) makes one pointer, id 0, at 10,200. Four values make pointers 0 and 1. A trailing
    // odd value is ignored because n rounds down.
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // The remaining arguments are metaState 0, buttonState 0, x/y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void renderViewDismissesSplashAndTellsEngine() {
        assertEquals(DaVinci.VIEW.SPLASH, daVinci.getCurrentView());
        daVinci.showRenderView();
        // Fragment transactions commit on the main looper, so the splash is only gone after
        // idling.
        ShadowLooper.idleMainLooper();
        assertNull(activity.getFragmentManager().findFragmentByTag("SplashScreenFragment"));
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(render.hasFocus());
        // Exactly one as3Init is expected, so showing the render view notifies the engine once.
        assertEquals(Arrays.asList("as3Init"), calls);
        assertEquals(DaVinci.VIEW.RENDER, daVinci.getCurrentView());
    }

    @Test
    public void webViewShowsPageAndTellsEngine() {
        daVinci.showWebView("https://example.com/lobby");
        ShadowLooper.idleMainLooper();
        assertNull(activity.getFragmentManager().findFragmentByTag("SplashScreenFragment"));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://example.com/lobby", shadowOf(web).getLastLoadedUrl());
        assertEquals(DaVinci.VIEW.WEB, daVinci.getCurrentView());
        daVinci.showRenderView();
        // The no-argument form returns to the web view already loaded. The expected list holds one
        // line for each handler across the three switches.
        daVinci.showWebView();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(Arrays.asList("as3Init", "webInit"), calls);
        assertEquals(DaVinci.VIEW.WEB, daVinci.getCurrentView());
    }

    @Test
    public void webPageAndGameTalkThroughBridge() {
        daVinci.loadUrl("https://example.com/a");
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());
        // executeJSCode is checked without idling, so it evaluates at once. evaluateWebViewJS
        // below needs the looper run first.
        daVinci.executeJSCode("f(1)");
        assertEquals("f(1)", shadowOf(web).getLastEvaluatedJavascript());
        daVinci.evaluateWebViewJS("g(2)");
        ShadowLooper.idleMainLooper();
        assertEquals("g(2)", shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The page-side interface named "DaVinci" is the same DaVinci object, so page calls land
        // in the shadowed handlers.
        DaVinci page = (DaVinci) shadowOf(web).getJavascriptInterface("DaVinci");
        assertSame(daVinci, page);
        page.executeAS3Command("spin");
        page.onWebInitCompleteHandler();
        assertEquals(Arrays.asList("as3 spin", "webInit"), calls);
    }

    @Test
    public void touchesReachEngine() {
        // Marks the renderer ready; the next test shows that touches before this are dropped.
        render.onSurfaceCreated(null, null);
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 200));
        // Pointer index 1 is packed into the action, so this is the second finger going down. It
        // is logged as "touch 1 0", a plain down, with no mouse line.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 200, 30, 240));
        MotionEvent move = touch(MotionEvent.ACTION_MOVE, 11, 201, 31, 241);
        PointerCoords a = new PointerCoords(), b = new PointerCoords();
        a.x = 12; a.y = 202; b.x = 32; b.y = 242;
        // addBatch moves 11,201 and 31,241 into history and makes 12,202 and 32,242 current. The
        // expected list sends both history samples before the current ones, then one mouse line
        // for pointer 0's latest position.
        move.addBatch(SystemClock.uptimeMillis(), new PointerCoords[] {a, b}, 0);
        activity.dispatchTouchEvent(move);
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 12, 202, 32, 242));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 202));
        // Action codes are 0 down, 1 up and 2 move. Only pointer 0 also produces mouse lines, and
        // a pointer-up for index 1 is logged as a plain up for id 1.
        assertEquals(Arrays.asList("touch 0 0 10,200", "mouse 0 10,200", "touch 1 0 30,240",
                "touch 0 2 11,201", "touch 1 2 31,241", "touch 0 2 12,202", "touch 1 2 32,242", "mouse 2 12,202",
                "touch 1 1 32,242", "touch 0 1 12,202", "mouse 1 12,202"), calls);
    }

    @Test
    public void touchesBeforeRendererReadyAreDropped() {
        // The event is still reported as consumed even though nothing reaches the engine.
        assertTrue(activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 200)));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void keysReachEngineExceptBackAndVolume() {
        for (int code : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_MENU}) {
            // KEYCODE_A (29) arrives unchanged, while KEYCODE_MENU (82) is expected at the engine
            // as 19.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        for (int code : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
            // Only down events are sent here, and none of the three may appear in the list.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        assertEquals(Arrays.asList("key true 29", "key false 29", "key true 19", "key false 19"), calls);
    }

    @Test
    public void softKeyboardOpensTypesAndCloses() {
        keyboard(Configuration.HARDKEYBOARDHIDDEN_YES);
        daVinci.OpenVirtualKeyboard(false);
        assertTrue(softInputShown());
        EditorInfo info = new EditorInfo();
        InputConnection input = render.onCreateInputConnection(info);
        // Passing false leaves the editor single-line, so the multi-line flag must be clear.
        assertEquals(0, info.inputType & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
        // The newline is dropped on single-line input, giving only "char a" and "char b".
        input.commitText("a\nb", 1);
        // Deleting one character before the cursor reaches the engine as a down and up of
        // KEYCODE_DEL (67).
        input.deleteSurroundingText(1, 0);
        daVinci.CloseVirtualKeyboard();
        assertFalse(softInputShown());
        assertEquals(Arrays.asList("kbOpened", "char a", "char b", "key true 67", "key false 67", "kbClosed"), calls);
    }

    @Test
    public void multilineInputKeepsLineBreaks() {
        keyboard(Configuration.HARDKEYBOARDHIDDEN_YES);
        daVinci.OpenVirtualKeyboard(true);
        EditorInfo info = new EditorInfo();
        render.onCreateInputConnection(info).commitText("a\nb", 1);
        assertNotEquals(0, info.inputType & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
        // With multi-line requested, the newline reaches the engine as its own char line.
        assertEquals(Arrays.asList("kbOpened", "char a", "char \n", "char b"), calls);
    }

    @Test
    public void hardwareKeyboardOutKeepsSoftInputHidden() {
        // With a hardware keyboard exposed, the soft keyboard stays hidden, yet kbOpened and
        // kbClosed are still reported. The newline is dropped even though true was passed.
        keyboard(Configuration.HARDKEYBOARDHIDDEN_NO);
        daVinci.OpenVirtualKeyboard(true);
        assertFalse(softInputShown());
        render.onCreateInputConnection(new EditorInfo()).commitText("a\nb", 1);
        daVinci.CloseVirtualKeyboard();
        assertEquals(Arrays.asList("kbOpened", "char a", "char b", "kbClosed"), calls);
    }

    @Test
    public void v10RunsBeforeEachFrameAndStartsChimera() {
        assertNotNull(daVinci.getV10());
        // Each draw must log preRender before frame.
        render.onDrawFrame(null);
        render.onDrawFrame(null);
        // onV10Init is expected to start Chimera with the extension name from the string resource.
        // The v10Init shadow line is not expected here.
        daVinci.getV10().onV10Init();
        assertEquals(Arrays.asList("preRender", "frame", "preRender", "frame",
                "chimera " + activity.getString(R.string.thundersnow_extension)), calls);
    }
}
