/*
 * Bridges one Android activity to a native engine reached through JNI. The class initializer loads
 * the native libraries and configures the engine, and the constructor reports display, locale and
 * device facts to it. The owning activity then forwards each lifecycle call, key and touch here.
 * Lifecycle calls fan out to a list of ActivityService objects in the order they were added, so
 * the native communication service sees them before audio and the optional integrations. Screen
 * state moves from a splash fragment to either a GL render view or a WebView, with view work
 * posted to the UI thread. Nested controllers filter accelerometer and location updates per
 * registered id and push them to native code.
 */
package com.talvitec.davinci;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.talvitec.davinci.audio.AudioService;
import com.talvitec.davinci.chimera.Chimera;
import com.talvitec.davinci.deepLink.DeepLinkAPI;
import com.talvitec.davinci.discovery.DiscoveryAPI;
import com.talvitec.davinci.fabric.FabricAPI;
import com.talvitec.davinci.forkParticle.ForkParticleAPI;
import com.talvitec.davinci.kochava.KochavaAPI;
import com.talvitec.davinci.notifications.NotificationsAPI;
import com.talvitec.davinci.payments.PaymentsAPI;
import com.talvitec.davinci.salesforce.SalesForceAPI;
import com.talvitec.davinci.social.FacebookAPI;
import com.talvitec.davinci.swrve.SwrveAPI;
import com.talvitec.davinci.util.PlatformInfoAPI;
import com.talvitec.davinci.v10.V10Adapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the native engine's Java side for one activity; the most recently constructed instance is
 * published through getInstance, so code without a reference can reach it.
 */
public class DaVinci extends ActivityService
{
    private static final String TAG = "DaVinci";
    private static final String SplashScreenFragmentName = "SplashScreenFragment";
    /**
     * Runs once when the class is first used, before any instance exists; the required libraries
     * load in this order, and a missing required library ends class initialization with
     * UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("h5logger");
        System.loadLibrary("ugp-cpp-client");
        System.loadLibrary("thundersnow-protocol");
        System.loadLibrary("es-messages");
        System.loadLibrary("ce-messages");
        System.loadLibrary("sigma-messages");
        System.loadLibrary("thundersnow-cpp-client");

        System.loadLibrary("FxPlayerMobile");

        // The two optional libraries are probed separately; only their absence is tolerated, and
        // the flags set here decide later whether the constructor creates the matching services.
        try {
            System.loadLibrary("v10");
            isV10Enabled = true;
            log("** V10 Enabled **");
        }
        catch(UnsatisfiedLinkError e) {
            log("** V10 Disabled **");
        }

        try {
            System.loadLibrary("chimera-lib");
            isChimeraLibEnabled = true;
            log("** ChimeraLib Enabled **");
        }
        catch(UnsatisfiedLinkError e) {
            log("** ChimeraLib Disabled **");
        }
        // Called last, so native configuration happens only after every library, optional ones
        // included, has been tried.
        nativeInit(); // Initalize native application
    }

    /**
     * Tracks whether the activity window has focus; it is set true in onStart and then follows
     * onWindowFocusChanged.
     */
    private boolean windowFocus;
    private Activity mainActivity;
    private WebView webView;
    private GLView renderView;
    private SplashScreenFragment splashScreenFragment;
    public enum VIEW { SPLASH, RENDER, WEB };
    /**
     * Starts at SPLASH; dismissSplashScreen, showRenderView and showWebView move it to RENDER or
     * WEB, and nothing moves it back to SPLASH, which is what makes splash dismissal happen once.
     */
    private VIEW currentView = VIEW.SPLASH;
    /**
     * Cached pool handed out through getExecutorService; threads are created on demand and reused.
     */
    private ExecutorService executorService;
    /**
     * Every lifecycle method below walks this list in insertion order, so the order of addService
     * calls in the constructor is the order in which services receive events.
     */
    private final List<ActivityService> services = new ArrayList<ActivityService>();

    // Platform Extensions
    private PlatformInfoAPI platformInfo;
    private NativeCommunicationService nativeService;
    private AudioService audio;
    private VirtualMotionListener motionListener;
    private VirtualKeyboardListener keyboardListener;
    private NativeSensorController sensorController;
    private NativeGeolocationController locationController;

    // PRO Extensions
    private Chimera chimera;
    private V10Adapter v10;

    // Generic Extensions
    private ForkParticleAPI forkParticle;
    private FacebookAPI facebook;
    private FabricAPI fabric;
    private DiscoveryAPI discovery;
    private PaymentsAPI payments;
    private NotificationsAPI notifications;
    private DeepLinkAPI deepLink;
    private KochavaAPI kochava;
    private SwrveAPI swrve;
    private SalesForceAPI salesforce;

    private boolean issfready;
    private String commandstrl;

    private static DaVinci instance;
    public static DaVinci getInstance() { return instance; }

    // Set by the static initializer above; left without initializers so that value is kept
    private static boolean isV10Enabled;
    private static boolean isChimeraLibEnabled;

    /**
     * With both flags true, the splash stays up after onStart and is removed by a view switch or
     * by the 20-second timeout set in onCreate.
     */
    private static boolean kExtendSplashScreen = true;
    private static boolean kUseSplashScreenTimeout = true;

    /**
     * A display counts as a tablet only if its long side divided by its short side is below this
     * 1.6 ratio.
     */
    private static final float MAX_TABLET_ASPECT = (16.0f/10.0f);
    /**
     * Captured during class initialization, after the static block above because static
     * initializers run in textual order; accelerometer and location times sent to native code are
     * milliseconds from this instant.
     */
    private static final long startTime = new Date().getTime();
    
    /**
     * Must run before onCreate: it sends platform facts to native code and builds every service,
     * and onCreate both propagates to those services and builds the render view with the keyboard
     * listener and V10 adapter made here.
     */
    public DaVinci(Activity activity)
    {
        mainActivity = activity;
        windowFocus = false;

        executorService = Executors.newCachedThreadPool();

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        String language = Locale.getDefault().getLanguage();
        String locale = Locale.getDefault().getCountry();

        String buildVersion = "not found";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            buildVersion = pInfo.versionName;
        }
        catch(Exception e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }

        // The model name is reported only when a telephony service is returned; otherwise the
        // native side receives this fallback text.
        String device = "Unspecified android device";
        final TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            device = android.os.Build.MODEL;
        }

        String os = android.os.Build.VERSION.RELEASE;
        String appId = BuildConfig.APPLICATION_ID;

        // Masks the size class out of screenLayout; only the XLARGE class goes on to the aspect
        // test.
        int screenSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean isXLargeScreen = (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean hasLargeDisplay = isXLargeScreen;
        boolean bIsTablet = false;

       if (hasLargeDisplay)
       {
           Display display = getMainActivity().getWindowManager().getDefaultDisplay();
           Point size = new Point();
           display.getSize(size);

           // Aspect is always long side over short side, so orientation does not matter. For
           // example, 2048x1536 gives 1.333 and counts as a tablet, while 2560x1600 gives exactly
           // 1.6, which is not below the limit, so it does not.
           float effectiveAspect = 0.0f;
           if(size.x > size.y)
               effectiveAspect = (float)size.x / (float)size.y;
           else
               effectiveAspect = (float)size.y / (float)size.x;

           bIsTablet = effectiveAspect < MAX_TABLET_ASPECT;
           log("isTablet aspect check:" + bIsTablet + " aspect:" + effectiveAspect + " w:" + (float)size.x + " h:" + (float)size.y);
       }

        // xdpi and ydpi are passed as DisplayMetrics reports them, together with the default
        // Locale's language and country codes and the package version name, or "not found" if it
        // could not be read.
        NativePlatformInfo(dm.xdpi, dm.ydpi, bIsTablet, language, locale, buildVersion, device);
        NativeSetPlatformOS(os);
        NativeSetPlatformAppId(appId);

        platformInfo = new PlatformInfoAPI(activity);

        // The native communication service is added first, so native code sees onCreate, onResume
        // and other events before any other service.
        nativeService = addService(new NativeCommunicationService(this));
        audio = addService(new AudioService(this));
        // These four helpers are not services and get no calls from the lifecycle loops; the
        // sensor and location controllers are driven by onResume and onPause, and the input
        // listeners by the key and touch methods.
        motionListener = new NativeMotionListener(this);
        keyboardListener = new NativeVirtualKeyboard(this);
        sensorController = new NativeSensorController(this);
        locationController = new NativeGeolocationController(this);
        
        if(isChimeraLibEnabled) {
            chimera = addService(new Chimera(this));
        }

        // The adapter receives chimera, which is still null when the chimera library failed to
        // load.
        if (isV10Enabled) {
            v10 = addService(new V10Adapter(this, chimera));
        }

        forkParticle = addService(new ForkParticleAPI(this));
        facebook = addService(new FacebookAPI(this));
        fabric = addService(new FabricAPI(this));
        discovery = addService(new DiscoveryAPI(this));
        payments = addService(new PaymentsAPI(activity, this));
        notifications = addService(new NotificationsAPI(this));
        deepLink = addService(new DeepLinkAPI(this));
        kochava = addService(new KochavaAPI(this));
        swrve = addService(new SwrveAPI(this));
        salesforce = addService(new SalesForceAPI(this));
        // Published only after every service field is set, so getInstance returns either null or a
        // constructed instance.
        instance = this;
        issfready = false;
        commandstrl = "";
    }

    /**
     * Appends the service to the lifecycle list and returns the same object typed as passed in,
     * which lets a field be assigned and registered in one step.
     */
    protected <T extends ActivityService> T addService(T service)
    {
        services.add(service);
        return service;
    }

    public Activity getMainActivity()
    {
        return mainActivity;
    }

    public FacebookAPI getFacebook()
    {
        return facebook;
    }

    public PlatformInfoAPI getPlatformInfo()
    {
        return platformInfo;
    }

    public FabricAPI getFabric()
    {
        return fabric;
    }

    public DiscoveryAPI getDiscovery() { return discovery; }

    public PaymentsAPI getPayments() { return payments; }

    public V10Adapter getV10() {
        return v10;
    }

    public AudioService getAudio() {
        return audio;
    }

    public DeepLinkAPI getDeepLink() {
        return deepLink;
    }

    public KochavaAPI getKochava() { return kochava; }

    public SwrveAPI getSwrve() { return swrve; }

    public SalesForceAPI getSalesForce() { return salesforce; }

    public NotificationsAPI getNotifications() { return notifications; }

    public GLView getRenderView()
    {
        return renderView;
    }
    
    public void setWebView(WebView wv)
    {
        this.webView = wv;
    }

    public WebView getWebView()
    {
        return this.webView;
    }

    public VIEW getCurrentView()
    {
        return currentView;
    }

    public NativeSensorController getSensorController() {
        return sensorController;
    }

    public NativeGeolocationController getLocationController() {
        return locationController;
    }

    public boolean hasWindowFocus()
    {
        return windowFocus;
    }

    /**
     * Returns the application's manifest meta-data bundle, or null when the package lookup fails;
     * callers must handle null.
     */
    public Bundle getMetaData()
    {
        try{
            ApplicationInfo ai = mainActivity.getPackageManager().getApplicationInfo(
                    mainActivity.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData;
        }
        catch(PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
        catch(NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        return null;
    }
    
    /**
     * Services receive onCreate first, including native creation through
     * NativeCommunicationService, before any view is built.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        log("onCreate()");

        for(ActivityService s : services) {
            s.onCreate(savedInstanceState); // Propagate event to services;
        }

        // Fullscreen is requested before the render view is added as content.
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Built with the application context rather than the activity; v10 is null when that
        // library is absent.
        renderView = new GLView(mainActivity.getApplication(), keyboardListener, v10);
        mainActivity.addContentView(renderView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added by tag only, without a container view. The WebView used later by showWebView,
        // onResume and onPause must reach this object through setWebView before those run, because
        // they use it without a null check.
        WebViewFragmentEx wvFrag = new WebViewFragmentEx();
        FragmentManager fragmentManager = mainActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(wvFrag, "WebViewFragmentEx");
        fragmentTransaction.commit();

        // a splash restored with the activity's state is the one shown; else it is added
        splashScreenFragment = (SplashScreenFragment) fragmentManager.findFragmentByTag(SplashScreenFragmentName);
        if(splashScreenFragment == null)
        {
            splashScreenFragment = new SplashScreenFragment(this);
            FragmentTransaction splashFragmentTransaction = fragmentManager.beginTransaction();
            splashFragmentTransaction.add(splashScreenFragment, SplashScreenFragmentName);

            splashFragmentTransaction.commit();
        }

        // Wait for the native services to initialize off the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                DaVinci.NativeWaitServicesInit();
            }
        }).start();
        
        // postDelayed uses a Handler on the calling thread's looper. After 20000 ms it calls
        // dismissSplashScreen, which does nothing if a view switch already dismissed the splash.
        if(kExtendSplashScreen && kUseSplashScreenTimeout)
        {
            //Hide the extended splash screen after a timeout
            final Handler handler = new Handler(); 
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissSplashScreen();
                }
            }, 20000L);
        }

        // The native creation callback runs after all Java views and fragments for this activity
        // are set up.
        onCreateNative();
    }

    public void onStart()
    {
        log("onStart()");

        InitExtensions();

        // Only when the splash is not extended is it removed as soon as the activity starts.
        if(!kExtendSplashScreen)
        {
            dismissSplashScreen();
        }
        
        for(ActivityService s : services) {
            s.onStart(); // Propagate event to services;
        }

        // Focus is assumed once services have started, before any onWindowFocusChanged arrives.
        windowFocus = true;

    }

    /**
     * Services resume first. NativeCommunicationService resumes native code only if the render
     * view is current, so a resume while the splash or web view shows skips the native resume.
     */
    public void onResume()
    {
        log("onResume()");

        for(ActivityService s : services) {
            s.onResume(); // Propagate event to services;
        }
        // Sensors and location restart only for ids still registered, using the smallest intervals
        // kept from before the pause.
        sensorController.resumeAccelerometer();
        locationController.resumeGeolocation();
        
        renderView.onResume();
        webView.onResume();
    }

    public void onActivityResult(int reqCode, int resCode, Intent in)
    {
        log("onActivityResult()");

        for(ActivityService s : services) {
            s.onActivityResult(reqCode, resCode, in); // Propagate event to services;
        }
    }

    /**
     * Mirrors onResume in the same order: services, then sensors and location, then the two views.
     */
    public void onPause()
    {
        log("onPause()");
        
        for(ActivityService s : services) {
            s.onPause(); // Propagate event to services;
        }
        sensorController.pauseAccelerometer();
        locationController.pauseGeolocation();

        renderView.onPause();
        webView.onPause();
    }

    public void onStop()
    {
        log("onStop()");

        for(ActivityService s : services) {
            s.onStop(); // Propagate event to services;
        }
    }

    public void onConfigurationChanged(Configuration config)
    {
        log("onConfigurationChanged()");

        for(ActivityService s : services) {
            s.onConfigurationChanged(config); // Propagate event to services;
        }
    }

    public void onDestroy()
    {
        log("onDestroy()");

        for(ActivityService s : services) {
            s.onDestroy(); // Propagate event to services;
        }
    }
    
    public void onSaveInstanceState(Bundle outState)
    {
        log("onSaveInstanceState()");

        for(ActivityService s : services) {
            s.onSaveInstanceState(outState); // Propagate event to services;
        }
    }

    /**
     * The stored flag changes before services are told, so a service that reads hasWindowFocus
     * during the callback sees the new value.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        log("onWindowFocusChanged(" + hasFocus + ")");
        windowFocus = hasFocus;

        for(ActivityService s : services) {
            s.onWindowFocusChanged(hasFocus); // Propagate event to services;
        }
    }

    public void onNewIntent(Intent in)
    {
        log("onNewIntent()");

        for(ActivityService s : services) {
            s.onNewIntent(in); // Propagate event to services;
        }
    }

    /**
     * Key and touch events go to the listeners built in the constructor; each listener returns
     * true for every event, so the caller always sees the event as handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return keyboardListener.onKeyDown(keyCode, event);
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return keyboardListener.onKeyUp(keyCode, event);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        return motionListener.onTouchEvent(event);
    }

    private static void log(String message)
    {
    } 

    /**
     * May be called from any thread; the script runs later on the UI thread, and its result is
     * discarded.
     */
    public void executeJSCode(final String jscode)
    {
        Log.d(TAG,"RUNNING JS : " + jscode);

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists only from KitKat on; older releases run the script by
                // loading a javascript: URL instead.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
                    webView.evaluateJavascript(jscode, null);
                else
                    webView.loadUrl( "javascript:" + jscode );
            }
        });
        
    }

    public void loadUrl(final String url)
    {
        Log.d(TAG,"LOADING URL : " + url);
        
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }
    
    /**
     * The splash is dismissed first, which queues its own UI runnable ahead of the one below. The
     * splash is therefore removed before the web view is hidden and focus moves.
     */
    public void showRenderView()
    {
        Log.d(TAG,"SWITCHING TO RENDER VIEW ");
        
        if(currentView == VIEW.SPLASH)
        {
            dismissSplashScreen();
        }
        
        // Set synchronously on the calling thread, before the UI work runs; native resume and
        // pause in NativeCommunicationService read this value.
        currentView  = VIEW.RENDER;
        
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.GONE);
                boolean focus = renderView.requestFocus();
                Log.d(TAG, "Requested focus for renderView:" + focus);
                // The native completion callback runs on the UI thread, after the web view is
                // hidden.
                onAS3InitCompleteHandler();
            }
        });
        
    }
    
    /**
     * Shows the web view and then notifies native code, both on the UI thread; the page already
     * loaded is kept.
     */
    public void showWebView()
    {
        Log.d(TAG,"SWITCHING TO WEB VIEW ");
        
        if(currentView == VIEW.SPLASH)
        {
            dismissSplashScreen();
        }
        
        currentView = VIEW.WEB;

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.VISIBLE);
                onWebInitCompleteHandler();
            }
        });
        
    }
    
    /**
     * The SPLASH check and state change happen on the caller's thread, so only the first call
     * after startup queues removal. Later calls, including the timeout, return without work.
     */
    public void dismissSplashScreen()
    {
        if(currentView == VIEW.SPLASH)
        {
            // Moving to RENDER here, before the UI runnable, is what makes repeated calls do
            // nothing.
            currentView = VIEW.RENDER;
            
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fragment is removed only if it exists and has created its view; focus
                    // goes to the render view either way.
                    if(splashScreenFragment != null && splashScreenFragment.getView() != null)
                    {
                        splashScreenFragment.getView().setVisibility(View.GONE);
                        FragmentManager fragmentManager = mainActivity.getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.remove(splashScreenFragment);
                        
                        //Commit via commitAllowingStateLoss() in case the activity state has already been saved
                        try{
                            fragmentTransaction.commitAllowingStateLoss();
                        }catch(Exception e)
                        {
                            Log.e(TAG, "Failed to dismissSplashScreen due to fragment commit exception, MSG: " + e.getMessage());
                        }
                        
                        // Cleared so that a second run of this runnable cannot remove the same
                        // fragment again.
                        splashScreenFragment = null;
                    }

                    renderView.requestFocus();
                }
            });
        }
    }
    
    /**
     * Unlike the no-argument overload, this loads the given URL and does not call the native web
     * init handler.
     */
    public void showWebView(final String url)
    {
        Log.d(TAG,"SWITCHING TO WEB VIEW ");
        
        if(currentView == VIEW.SPLASH)
        {
            dismissSplashScreen();
        }
        
        currentView = VIEW.WEB;

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(url);
            }
        });
    }
    
    /**
     * Both wait methods forward to native calls named for waiting on app and service
     * initialization; onCreate runs the services wait on its own thread, so the UI thread is not
     * held.
     */
    public void waitOnInit()
    {
        NativeWaitAppInit();
    }
    
    public void waitOnServices()
    {
        NativeWaitServicesInit();
    }

    /**
     * Hands the runnable to native code to queue; native code decides when it runs and on which
     * thread.
     */
    public void post(Runnable runnable)
    {
        NativeQueueRunnable(runnable);
    }

    public ExecutorService getExecutorService()
    {
        return executorService;
    }

    /**
     * Posts to the web view's own queue and calls evaluateJavascript directly, so, unlike
     * executeJSCode, it has no path for releases before KitKat.
     */
    public void evaluateWebViewJS(final String code)
    {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(code, null);
            }
        });
    }
    
    /********** Native Input *************/
    
    private static class NativeMotionListener implements VirtualMotionListener
    {
        private final DaVinci daVinci;

        public NativeMotionListener(DaVinci daVinci)
        {
            this.daVinci = daVinci;
        }

        /**
         * Drops every event, while still reporting it consumed, until the render view exists and
         * its renderer has finished initializing.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
        	GLView renderView = daVinci.getRenderView();
            if (renderView == null || !renderView.RendererInitComplete()) { return true; }
            
            // Index of the pointer that went down or up; native code tracks a finger across events
            // by the id read from it, not by the index.
            final int pointerIndex = event.getActionIndex();            
            // Native action codes are 0 for down, 1 for up and 2 for move, for both the touch call
            // and the mouse-style call.
            switch (event.getActionMasked())
        	{
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    log("TOUCH DOWN--> id: " + event.getPointerId(pointerIndex) + " x: " + event.getX(pointerIndex) + " y: " + event.getY(pointerIndex));
                    DaVinci.NativeOnTouch(event.getPointerId(pointerIndex), 0, event.getX(pointerIndex), event.getY(pointerIndex));

                    // Handle device which do not support multi-touch
                    if(event.getPointerId(pointerIndex) == 0) {
                        log("MOUSE DOWN--> x: " + event.getX(pointerIndex) + " y: " + event.getY(pointerIndex));
                        DaVinci.NativeOnTouchMouse(0, event.getX(pointerIndex), event.getY(pointerIndex));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    log("TOUCH UP--> id: " + event.getPointerId(pointerIndex) + " x: " + event.getX(pointerIndex) + " y: " + event.getY(pointerIndex));
                    DaVinci.NativeOnTouch(event.getPointerId(pointerIndex), 1, event.getX(pointerIndex), event.getY(pointerIndex));

                    // Handle device which do not support multi-touch
                    if(event.getPointerId(pointerIndex) == 0) {
                        log("MOUSE UP--> x: " + event.getX(pointerIndex) + " y: " + event.getY(pointerIndex));
                        DaVinci.NativeOnTouchMouse(1, event.getX(pointerIndex), event.getY(pointerIndex));
                    }
                   break;
                case MotionEvent.ACTION_MOVE:
                    // Batched intermediate samples go first, oldest first, for every pointer, then
                    // the current positions. Historical coordinates are cast to int, which drops
                    // fractions, while current ones keep float precision.
                    final int historySize = event.getHistorySize();
                    final int pointerCount = event.getPointerCount();               
                    for (int h = 0; h < historySize; h++) 
                    {
                        for (int p = 0; p < pointerCount; p++) 
                        {
                            log("TOUCH MOVE--> id: " + event.getPointerId(p) + " x: " + (int)event.getHistoricalX(p, h) + " y: " + (int)event.getHistoricalY(p, h));
                            DaVinci.NativeOnTouch(event.getPointerId(p), 2, (int)event.getHistoricalX(p, h), (int)event.getHistoricalY(p, h));
                        }
                    }                   
                    for (int p = 0; p < event.getPointerCount(); p++) 
                    {
                        log("TOUCH MOVE--> id: " + event.getPointerId(p) + " x: " + event.getX(p) + " y: " + event.getY(p));
                        DaVinci.NativeOnTouch(event.getPointerId(p), 2, event.getX(p), event.getY(p));
                    }

                    // Handle device which do not support multi-touch
                    if(event.getPointerId(pointerIndex) == 0) {
                        log("MOUSE MOVE--> x: " + event.getX(pointerIndex) + " y: " + event.getY(pointerIndex));
                        DaVinci.NativeOnTouchMouse(2, event.getX(pointerIndex), event.getY(pointerIndex));
                    }
                    break;
            }

            // Other action types, such as cancel, fall through the switch and are reported as
            // consumed without any native call.
            return true;
        }
    }
    
    /**
     * Translates platform keys into native key calls, and lets native code open and close the soft
     * keyboard through this DaVinci instance.
     */
    private static class NativeVirtualKeyboard implements VirtualKeyboardListener
    {
        private final DaVinci daVinci;

        public NativeVirtualKeyboard(DaVinci daVinci)
        {
            this.daVinci = daVinci;
        }

        @Override
        public void openVirtualKeyboard(boolean isMultiline)
        {
            daVinci.OpenVirtualKeyboard(isMultiline);
        }
        
        @Override
        public void closeVirtualKeyboard()
        {
            daVinci.CloseVirtualKeyboard();
        }
        
        @Override
        public void onChar(int ch)
        {
            DaVinci.NativeOnChar(ch);
        }

        /**
         * Every key-up, including back and volume keys, is forwarded; the menu key is sent as
         * DPAD_UP.
         */
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_MENU:
                    DaVinci.NativeOnKey(false, KeyEvent.KEYCODE_DPAD_UP);
                    break;
                default:
                    DaVinci.NativeOnKey(false, keyCode);
                    break;
            }
            return true;
        }

        /**
         * Back and volume key-downs are swallowed here without a native call, while their key-ups
         * still reach native code through onKeyUp.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    break;
                // Menu is remapped to DPAD_UP on both down and up, so native code sees a matching
                // pair.
                case KeyEvent.KEYCODE_MENU:
                    DaVinci.NativeOnKey(true, KeyEvent.KEYCODE_DPAD_UP);
                    break;
                default:
                    DaVinci.NativeOnKey(true, keyCode);
                    break;
            }
            return true;
        }
    }
    
    /**************** Native Keyboard Input *************************/
    
    
    public void OpenVirtualKeyboard(boolean isMultiline)
    {
        log("OpenVirtualKeyboard called");
        
        // Native platform info is told the keyboard opened before any check, so it is notified
        // even when no soft keyboard is shown.
        this.platformInfo.onVirtualKeyboardOpened();
        
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        if(imm == null)
        {
            log("OpenVirtualKeyboard Input Method Service not found!");
        }
        else
        {
            Configuration config = mainActivity.getResources().getConfiguration();

            // The soft keyboard is shown only when the hardware keyboard is hidden; with a
            // hardware keyboard exposed, nothing is shown.
            if(config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
            {
                log("OpenVirtualKeyboard Showing soft input! multiline = " + isMultiline);
                renderView.setMultilineTextfieldMode(isMultiline);
                // Restarting input makes the input method read the render view's editor settings
                // again, so the multiline mode set just before takes effect.
                imm.restartInput(renderView);
                imm.showSoftInput(renderView, 0);
            }
            else
            {
                log("HARDKEYBOARDHIDDEN_YES is false!");
            }
        }
    }

    public void CloseVirtualKeyboard()
    {
        log("CloseVirtualKeyboard called");
        
        this.platformInfo.onVirtualKeyboardClosed();
        
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        if(imm == null)
        {
            log("CloseVirtualKeyboard Input Method Service not found!");
        }
        else
        {
            Configuration config = mainActivity.getResources().getConfiguration();

            if(config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
            {
                log("CloseVirtualKeyboard Hiding soft input!");
                // Hides the soft keyboard attached to the render view's window; as with opening,
                // this is skipped when a hardware keyboard is exposed.
                imm.hideSoftInputFromWindow(renderView.getWindowToken(), 0);
            }
            else
            {
                log("HARDKEYBOARDHIDDEN_YES is false!");
            }
        }
    }
    
    /**
     * Returns the system's available memory in bytes from ActivityManager.MemoryInfo, or -1 if no
     * ActivityManager is returned.
     */
    public long getAvailableMemory()
    {
        long availableMemory = -1;
        ActivityManager activityManager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if( activityManager != null ) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            if( memoryInfo != null ) {
                activityManager.getMemoryInfo(memoryInfo);
                availableMemory = memoryInfo.availMem;
            }
        }
        return availableMemory;
    }

    /**
     * Same lookup as getAvailableMemory, but returns total memory in bytes, or -1 without an
     * ActivityManager.
     */
    public long getTotalMemory()
    {
        long totalMemory = -1;
        ActivityManager activityManager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if( activityManager != null ) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            if( memoryInfo != null ) {
                activityManager.getMemoryInfo(memoryInfo);
                totalMemory = memoryInfo.totalMem;
            }
        }
        return totalMemory;
    }

    /**
     * Opens the URL in whatever activity handles ACTION_VIEW for it; when none does, the
     * ActivityNotFoundException is caught and nothing opens.
     */
    public void OpenURL(String url)
    {
        Uri uriUrl = Uri.parse(url);
        log("OpenURL " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
        // NEW_TASK starts the viewer in its own task.
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        try
        {
            mainActivity.startActivity(intent);
        }
        catch(ActivityNotFoundException e)
        {
            log("URL is not recognized by any registered intent filters.");
        }
    }

    // Android Native Extensions

    //Placeholders
    private void InitExtensions()
    {
    }

    /**
     * These accelerometer and geolocation methods forward directly to the nested controllers; the
     * caller chooses the ids, which serve as keys in the controllers' maps.
     */
    public boolean registerAccelerometer(int accelerometerId)
    {
        return sensorController.registerAccelerometer(accelerometerId);
    }

    public boolean unregisterAccelerometer(int accelerometerId)
    {
        return sensorController.unregisterAccelerometer(accelerometerId);
    }

    public void setAccelerometerInterval(int accelerometerId, int interval)
    {
        sensorController.setAccelerometerInterval(accelerometerId, interval);
    }

    public boolean isAccelerometerSupported()
    {
        return sensorController.isAccelerometerSupported();
    }

    public boolean isAccelerometerMuted()
    {
        return sensorController.isAccelerometerMuted();
    }

    public boolean registerGeolocation(int geolocationId)
    {
        return locationController.registerGeolocation(geolocationId);
    }

    public boolean unregisterGeolocation(int geolocationId)
    {
        return locationController.unregisterGeolocation(geolocationId);
    }

    public void setGeolocationInterval(int geoId, int interval)
    {
        locationController.setGeolocationInterval(geoId, interval);
    }

    public boolean isGeolocationSupported()
    {
        return locationController.isGeolocationSupported();
    }

    public boolean isGeolocationMuted()
    {
        return locationController.isGeolocationMuted();
    }

    
    /**
     * Keeps one platform accelerometer listener for all ids, registered at the fastest requested
     * rate, and filters each event per id by that id's own interval.
     */
    private static class NativeSensorController implements SensorEventListener {
        
        /**
         * Intervals are kept in nanoseconds, the unit of SensorEvent timestamps; 200,000,000 ns is
         * 0.2 s.
         */
        private static final long DefaultAccelerometerInterval = 200000000l; //0.2s, 5Hz
        /**
         * Static, so the value is shared by every controller instance; it is recomputed on each
         * register or interval change and reused on resume.
         */
        private static long minimumAccelerometerInterval = DefaultAccelerometerInterval;
        
        /**
         * The timestamp half is the sensor time of the last event delivered to that id; 0 means
         * none yet, which lets the next event through at once.
         */
        private SparseArray<Pair<Long, Long>> id2IntervalTimestampMap; //id -> Pair(interval, timestamp)
        
        private SensorManager sensorManager = null;
        private Sensor accelerometer = null;

        /**
         * Holds the last Surface rotation read in updateDeviceRotation; it starts at 0 and changes
         * only on configuration changes.
         */
        private int deviceRotation = 0;

        private final DaVinci daVinci;

        public NativeSensorController(DaVinci daVinci) {
            this.daVinci = daVinci;
        }
        
        private Context getApplicationContext() {
            return daVinci.getMainActivity().getApplicationContext();
        }
        
        /**
         * The SensorManager is fetched lazily and cached for later calls.
         */
        private SensorManager getSensorManager() {
            if(sensorManager == null) {
                sensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            }
            return sensorManager;
        }
        
        /**
         * Registering an id already present resets it to the default interval and clears its
         * timestamp; the method always returns true.
         */
        public boolean registerAccelerometer(int id) {
            if(id2IntervalTimestampMap == null) {
                id2IntervalTimestampMap = new SparseArray<Pair<Long, Long>>();
            }
            
            id2IntervalTimestampMap.put(id, new Pair<Long, Long>(DefaultAccelerometerInterval, 0l));
            updateSmallestIntervalAndStartAccelerometer();
            
            return true;
        }

        /**
         * The sensor listener is removed only when the last id goes; otherwise the shared rate is
         * recomputed from the remaining ids.
         */
        public boolean unregisterAccelerometer(int id) {
            
            id2IntervalTimestampMap.remove(id);
            
            if(sensorManager != null && accelerometer != null) {
                if(id2IntervalTimestampMap.size() == 0) {
                    sensorManager.unregisterListener(this, accelerometer);
                    accelerometer = null;
                }
                else {
                    updateSmallestIntervalAndStartAccelerometer();
                }
            } //TODO: handle error condition
            
            return true;
        }

        /**
         * The interval arrives in milliseconds and is stored in nanoseconds, so 50 becomes
         * 50,000,000. Zero or negative values are ignored, and the timestamp is cleared so the
         * next event is delivered at once.
         */
        public void setAccelerometerInterval(int id, int delta) {
            if(delta > 0) { //TODO: handle error condition
                id2IntervalTimestampMap.put(id, new Pair<Long, Long>((long)delta * 1000000, 0l));
                updateSmallestIntervalAndStartAccelerometer();
            }
        }
        
        public boolean isAccelerometerSupported() {
            return (getSensorManager().getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0);
        }
        
        public boolean isAccelerometerMuted() { //TODO: implement
            return false;
        }
        
        /**
         * Re-registers the single listener at the fastest interval any id wants; for intervals of
         * 200 ms and 50 ms, the minimum is 50,000,000 ns.
         */
        private void updateSmallestIntervalAndStartAccelerometer()
        {
            //Get smallest interval from the accelerometer intervals (minimum rate for any accelerometer listener client)
            minimumAccelerometerInterval = Integer.MAX_VALUE;
            
            for(int i=0; i<id2IntervalTimestampMap.size(); ++i) {
                Pair<Long, Long> abValue = id2IntervalTimestampMap.valueAt(i); //a - interval, b - timestamp
                
                if(abValue.first < minimumAccelerometerInterval) {
                    minimumAccelerometerInterval = abValue.first;
                }
            }
            
            // With no accelerometer on the device, the method returns after updating the minimum
            // and leaves nothing registered.
            if(accelerometer == null) {
                accelerometer = getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if(accelerometer == null) {
                    return;
                }
            }
            
            // registerListener takes microseconds, so nanoseconds are divided by 1000: 50,000,000
            // ns becomes 50,000 µs.
            getSensorManager().registerListener(this, accelerometer, (int)(minimumAccelerometerInterval / 1000L));
        }
        
        /**
         * Releases the sensor but keeps the id map, so resumeAccelerometer can re-register for the
         * same ids.
         */
        private void pauseAccelerometer() {
            if(accelerometer != null) {
                sensorManager.unregisterListener(this, accelerometer);
                accelerometer = null;
            }
        }
        
        /**
         * Re-registers only when ids exist, at the rate computed before the pause.
         */
        private void resumeAccelerometer() {
            if(id2IntervalTimestampMap != null && id2IntervalTimestampMap.size() > 0) {
                accelerometer = getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if(accelerometer != null) {
                    getSensorManager().registerListener(this, accelerometer, (int)(minimumAccelerometerInterval / 1000L));
                }
	    }
        }

        public void updateDeviceRotation()
        {
            Activity activity = daVinci.getMainActivity();
            WindowManager wm = activity.getWindowManager();

            // Sends the display rotation constant to native code and stores it for the landscape
            // axis correction in onSensorChanged.
            deviceRotation = wm.getDefaultDisplay().getRotation();

            DaVinci.NativeOnOrientation(deviceRotation);
            log("Orientation = " + deviceRotation);
        }


        // Sensor Event Listener Methods
        @Override
        public void onSensorChanged(SensorEvent event) {
            
            Activity activity = daVinci.getMainActivity();

            switch(event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Orientation is read for each event. The time computed next is "now since
                    // startTime" minus the event's age, so an event 50 ms old arriving 10,000 ms
                    // after start gets 9,950.
                    Configuration config = activity.getResources().getConfiguration();
                    // the event's time (nanoseconds of elapsed realtime) in milliseconds since start, as for locations
                    double timestamp = System.currentTimeMillis() - startTime - (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1000000.0;
                    
                    // The axes are converted at most once per event and reused for every id that
                    // is due; in orientations other than portrait and landscape they stay zero.
                    boolean bAccelerationValuesProcessed = false;
                    double aX = 0.0;
                    double aY = 0.0;
                    double aZ = 0.0;
                    
                    for(int i=0; i<id2IntervalTimestampMap.size(); ++i) {
                        Pair<Long, Long> abValue = id2IntervalTimestampMap.valueAt(i); //a - interval, b - timestamp
                        
                        // An id is due when more than its interval has passed since its last
                        // delivery, or when it has never received one.
                        if(event.timestamp - abValue.second > abValue.first || abValue.second == 0l) { //interval passed - TODO: handle unreliable behavior of timestamps
                            
                            if(bAccelerationValuesProcessed == false) { //Processing applies to all listeners so do when first needed
                                bAccelerationValuesProcessed = true;
                                
                                //Valid for Portrait and Landscape only
                                if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
                                {
                                    // Values are divided by standard gravity, so native code
                                    // receives multiples of g; a device lying flat reads about
                                    // 9.81 on z, giving aZ near 1.0.
                                    aX = event.values[0] / SensorManager.GRAVITY_EARTH;
                                    aY = event.values[1] / SensorManager.GRAVITY_EARTH;
                                    aZ = event.values[2] / SensorManager.GRAVITY_EARTH;
                                }
                                else if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                                {
                                    // In landscape the x and y axes are swapped, and one of them
                                    // has its sign flipped depending on rotation. With rotation 90
                                    // and values (0, 9.81, 0), aX becomes -1.0 and aY 0.
                                    aX = event.values[1] / SensorManager.GRAVITY_EARTH;
                                    aY = event.values[0] / SensorManager.GRAVITY_EARTH;
                                    
                                    if(deviceRotation == Surface.ROTATION_270) {
                                        aY = -aY;
                                    }
                                    else {
                                        aX = -aX;
                                    }
                                    
                                    aZ = event.values[2] / SensorManager.GRAVITY_EARTH;
                                }
                            }
                            
                            // The new timestamp is stored before the native call, so the next
                            // event is measured from this delivery.
                            id2IntervalTimestampMap.setValueAt(i, new Pair<Long, Long>(abValue.first, event.timestamp));
                            DaVinci.NativeOnAccelerometerUpdate(id2IntervalTimestampMap.keyAt(i), timestamp, aX, aY, aZ);
                        }
                    }
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            //DO NOTHING
        }
    }
    
    /**
     * Mirrors the sensor controller for location: ids with their own intervals, one shared
     * listener registered with both the GPS and network providers at the smallest interval, and
     * per-id filtering by location time.
     */
    private static class NativeGeolocationController {
        
        /**
         * Location intervals are in milliseconds; they are passed as they are to
         * requestLocationUpdates and compared with Location.getTime values.
         */
        private static final int DefaultLocationInterval = 5000; //5s

        private LocationManager locationManager = null;
        private SparseArray<Pair<Integer, Long>> geoId2IntervalTimestampMap; //id -> Pair(interval, timestamp)
        /**
         * Starts at the 5-second default, so a first registration at that default counts as no
         * change in computeSmallestLocationInterval.
         */
        private int smallestLocationInterval = DefaultLocationInterval;
        
        private boolean gpsRegistered = false;
        private boolean networkRegistered = false;
        
        private final DaVinci daVinci;
        
        public NativeGeolocationController(DaVinci daVinci)
	{
            this.daVinci = daVinci;
	}
        
        /**
         * Fetches the LocationManager from the activity on first use and caches it.
         */
        private LocationManager getLocationManager() {
            
            Activity activity = daVinci.getMainActivity();
            
            if(locationManager == null) {
                locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
            }
            return locationManager;
        }
        
        /**
         * Requests updates from each enabled provider on every registration, whether or not the
         * smallest interval changed.
         */
        public boolean registerGeolocation(int geoId) {
            
            if(geoId2IntervalTimestampMap == null) {
                geoId2IntervalTimestampMap = new SparseArray<Pair<Integer, Long>>();
            }
            geoId2IntervalTimestampMap.put(geoId, new Pair<Integer, Long>(DefaultLocationInterval, 0l));

            computeSmallestLocationInterval();
            
            if(isGPSEnabled()) {
                requestGPSLocationUpdates();
            }
            if(isNetworkEnabled()) {
                requestNetworkLocationUpdates();
            }

            return true;
        }

        /**
         * Updates are removed only once no ids remain; with ids left, the interval is recomputed
         * but providers are not re-requested.
         */
        public boolean unregisterGeolocation(int geoId) {
                            
            geoId2IntervalTimestampMap.remove(geoId);
            computeSmallestLocationInterval();
            
            if(geoId2IntervalTimestampMap.size() == 0) {
                getLocationManager().removeUpdates(locationListener);
            }
                        
            return true;
        }
        
        /**
         * Providers are re-requested only when the change moves the smallest interval. With one id
         * at 5000, setting 8000 changes the minimum and restarts; with ids at 2000 and 5000,
         * setting the second to 8000 leaves the minimum at 2000 and does not.
         */
        public void setGeolocationInterval(int geoId, int delta) {
            if(delta > 0) { //TODO: handle error condition
                geoId2IntervalTimestampMap.put(geoId, new Pair<Integer, Long>(delta, 0l));
                
                if(computeSmallestLocationInterval()) {
                    if(isGPSEnabled()) {
                        requestGPSLocationUpdates();
                    }
                    if(isNetworkEnabled()) {
                        requestNetworkLocationUpdates();
                    }
                }
            }
        }
        
        /**
         * Always reports support; isGeolocationMuted answers whether providers are on.
         */
        public boolean isGeolocationSupported() {
            return true;
        }
        
        /**
         * Muted means neither the GPS provider nor the network provider is enabled.
         */
        public boolean isGeolocationMuted() {
            
            if(isGPSEnabled() || isNetworkEnabled()) {
                return false;
            }
            return true;
        }
        
        /**
         * Recomputes the minimum over all ids and returns true only when it differs from the
         * previous value; with no ids, it returns false and keeps the old value.
         */
        private boolean computeSmallestLocationInterval()
        {
            boolean requireRestart = false; //Need to restart location listening if interval changed
            
            if(geoId2IntervalTimestampMap != null && geoId2IntervalTimestampMap.size() != 0) {
                
                int oldSmallestLocationInterval = smallestLocationInterval;
                // The search starts at one hour, so if every id asks for more than an hour, the
                // minimum stays at one hour.
                smallestLocationInterval = 3600 * 1000; //1 hour
                
                for(int i=0; i<geoId2IntervalTimestampMap.size(); ++i) {
                    int interval = geoId2IntervalTimestampMap.valueAt(i).first;
                    if(interval < smallestLocationInterval) {
                        smallestLocationInterval = interval;
                    }
                }
                
                if(oldSmallestLocationInterval != smallestLocationInterval) { //Only if smallest interval changed
                    requireRestart = true;
                }
            }
            
            return requireRestart;
        }
        
        /**
         * Stops updates from all providers for the shared listener; the id map is kept for resume.
         */
        private void pauseGeolocation() {
            getLocationManager().removeUpdates(locationListener);
        }
        
        private void resumeGeolocation() {
            if(geoId2IntervalTimestampMap != null && geoId2IntervalTimestampMap.size() > 0) {
                if(isGPSEnabled()) {
                    requestGPSLocationUpdates();
                }
                if(isNetworkEnabled()) {
                    requestNetworkLocationUpdates();
                }
            }
        }
        
        //Is GPS provider enabled
        private boolean isGPSEnabled() {
            boolean isGPSEnabled = false;
            
            try {
                // Any exception from the provider check is treated as disabled.
                isGPSEnabled = getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ignore) {}
            
            return isGPSEnabled;
        }
        
        //Is Network provider enabled
        private boolean isNetworkEnabled() {
            boolean isNetworkEnabled = false;
            
            try {
                isNetworkEnabled = getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ignore) {}
            
            return isNetworkEnabled;
        }
        
        private void requestGPSLocationUpdates() {
            
            // Distance 0 means updates are limited by time only; callbacks run on the main looper
            // whatever thread makes the request.
            getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    smallestLocationInterval,   // time
                    0,                          // distance
                    locationListener,           // location listener for updates
                    Looper.getMainLooper());    // callback promoted to main thread
        }
        
        private void requestNetworkLocationUpdates() {
            
            getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    smallestLocationInterval,   // time
                    0,                          // distance
                    locationListener,           // location listener for updates
                    Looper.getMainLooper());    // callback promoted to main thread
        }
        
        // Location Listener
        private final LocationListener locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                
                if(geoId2IntervalTimestampMap == null) {
                    return;
                }
                
                // Location.getTime is milliseconds since the epoch, so the interval comparisons
                // below are in milliseconds.
                long newLocationTimestamp = location.getTime();
                for(int i=0; i<geoId2IntervalTimestampMap.size(); ++i) {
                    
                    Pair<Integer, Long> abValue = geoId2IntervalTimestampMap.valueAt(i); //a - interval, b - timestamp
                    // Same rule as the accelerometer: deliver if more than the id's interval has
                    // passed since its last delivery, or if it has none yet. Fixes from both
                    // providers go through the same check.
                    if(newLocationTimestamp - abValue.second > abValue.first || abValue.second == 0l) {
                        geoId2IntervalTimestampMap.setValueAt(i, new Pair<Integer, Long>(abValue.first, newLocationTimestamp));
                        // Horizontal accuracy is also sent as vertical accuracy, heading is sent
                        // as 0, and the time is milliseconds since startTime.
                        DaVinci.NativeOnGeolocationUpdate(geoId2IntervalTimestampMap.keyAt(i), location.getLatitude(), location.getLongitude(),
                            location.getAltitude(), location.getAccuracy(), location.getAccuracy(), location.getSpeed(), 0.0, newLocationTimestamp - startTime);
                    }
                }
            }


            @Override
            public void onStatusChanged(
                String provider, int status, Bundle extras) {

                // Status changes are forwarded only while ids are registered and only for the GPS
                // and network providers; other status codes send nothing.
                if(geoId2IntervalTimestampMap == null || geoId2IntervalTimestampMap.size() == 0) {
                    return;
                }
                
                if(locationManager != null) {
                    if(LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                        switch(status) {
                            case LocationProvider.OUT_OF_SERVICE:
                                DaVinci.NativeOnStatus(provider, "outOfService");
                                break;

                            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                                DaVinci.NativeOnStatus(provider, "temporarilyUnavailable");
                                break;

                            case LocationProvider.AVAILABLE:
                                DaVinci.NativeOnStatus(provider, "available");
                                break;
                        }
                    }
                }
            }


            @Override
            public void onProviderEnabled(String provider) {

                if(geoId2IntervalTimestampMap == null || geoId2IntervalTimestampMap.size() == 0) {
                    return;
                }
                
                if(locationManager != null) {
                    // A provider switched on while ids are registered starts delivering at the
                    // current smallest interval, and native code is told it is enabled.
                    if(LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {

                        getLocationManager().requestLocationUpdates(provider,
                            smallestLocationInterval,   // time
                            0,                          // distance
                            locationListener,           // location listener for updates
                            Looper.getMainLooper());    // callback promoted to main thread

                        DaVinci.NativeOnStatus(provider, "enabled");
                    }
                }
            }


            // Only reports the change; no updates are removed for the disabled provider.
            @Override
            public void onProviderDisabled(String provider) {

                if(geoId2IntervalTimestampMap == null || geoId2IntervalTimestampMap.size() == 0) {
                    return;
                }
                
                if(locationManager != null) {
                    if(LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {

                        DaVinci.NativeOnStatus(provider, "disabled");
                    }
                }
            }
        };
    }

    /**
     * The first service in the lifecycle list; it turns activity events into native lifecycle
     * calls.
     */
    private static class NativeCommunicationService extends ActivityService
    {
        private final DaVinci daVinci;

        public NativeCommunicationService(DaVinci daVinci)
        {
            this.daVinci = daVinci;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            DaVinci.NativeOnCreate(daVinci.getMainActivity());
        }

        /**
         * Paired with onStop: NativeCacheObject and NativeClearObject on this DaVinci instance
         * bracket the period between onStart and onStop.
         */
        @Override
        public void onStart()
        {
            daVinci.NativeCacheObject();
        }

        @Override
        public void onResume()
        {
            // Native resume only happens while the render view is showing
            if (daVinci.getCurrentView() == VIEW.RENDER) {
                DaVinci.NativeOnResume();
            } else {
                log("Don't resume native in web view");
            }
        }

        /**
         * Pause has the same guard as resume, so while the web view or splash shows, neither
         * native pause nor native resume is called.
         */
        @Override
        public void onPause()
        {
            if (daVinci.getCurrentView() == VIEW.RENDER) {
                DaVinci.NativeOnPause();
            } else {
                log("Skip native pause in web view");
            }
        }

        @Override
        public void onStop()
        {
            daVinci.NativeClearObject();
        }

        @Override
        public void onDestroy()
        {

        }
        
        @Override
        public void onWindowFocusChanged(boolean hasFocus)
        {
            DaVinci.NativeOnWindowFocusChanged(hasFocus);
        }
        
        @Override
        public void onNewIntent(Intent in) {

        }

        /**
         * Rotation is read again on every configuration change, so native orientation and the
         * accelerometer axis signs follow the display.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig)
        {
            daVinci.getSensorController().updateDeviceRotation();
        }
    }

    /**
     * Called from the class initializer. Configuration must come before NativeAppInit, with debug
     * on, the HUD off and the V10 zip version from BuildConfig as the cache version.
     */
    public static void nativeInit() //Initialize the native application parameters.
    {
        boolean enableHUD = false;
        
        DaVinci.NativeConfig(true, BuildConfig.DEFAULT_V10_ZIP_VERSION, enableHUD);
        DaVinci.NativeAppInit();
    }
    
    /**
     * Annotated so a WebView can expose it to page scripts if this object is registered as a
     * JavaScript interface; the command string is passed to native code unchanged.
     */
    @JavascriptInterface
    public native void executeAS3Command(String command); //Sends a command from web to native

    private static native void NativeConfig(boolean debug, int cacheVersion, boolean enableHUD); //Performs an initial configuration step
    private native void NativeCacheObject();
    private native void NativeClearObject();
    private static native void NativeAppInit();
    
    // Native Faceing Methods
    private static native void NativeOnCreate(Activity activity);
    private static native void NativeQueueRunnable(Runnable r);

    private static native void NativeOnResume();
    private static native void NativeOnPause();
    private static native void NativeWaitAppInit();
    private static native void NativeWaitServicesInit();
    private static native void NativeOnDestroy();
    
    private static native void NativeOnOrientation(int orientation);
    private static native void NativeOnWindowFocusChanged(boolean focused);
    
    private static native void NativePlatformInfo(float dpiX, float dpiY, boolean isTablet, String language, String locale, String buildVersion, String device);
    private static native void NativeSetPlatformOS(String os);
    private static native void NativeSetPlatformAppId(String appId);
    
    /**
     * Touch action codes are 0 for down, 1 for up and 2 for move, as set in NativeMotionListener.
     */
    private static native void NativeOnTouch(int fingerId, int action, float x, float y);
    private static native void NativeOnTouchMouse(int action, float x, float y);
    private static native void NativeOnKey(boolean down, int keyCode);
    private static native void NativeOnChar(int unicode);
    
    /**
     * time is milliseconds since startTime as a double; accelerations are in g.
     */
    private static native void NativeOnAccelerometerUpdate(int id, double time, double aX, double aY, double aZ);
    private static native void NativeOnGeolocationUpdate(int id, double lat, double lon, double alt, double hacc, double vacc, double speed, double heading, double time);
    private static native void NativeOnStatus(String provider, String status);
    
    private static native void NativeOnGesture(int gesturePhase, int gestureType, float locationX, float locationY, float velocityX, float velocityY, float scale);
    private static native void NativeOnOpenFile(String url);
    private native void NativeOnLibraryInit(String libUrl, String lib);
    private native void onCreateNative();
    private native void onAS3InitCompleteHandler();
    /**
     * Also exposed to page scripts; showWebView calls it as well, after making the web view
     * visible.
     */
    @JavascriptInterface
    public native void onWebInitCompleteHandler();
    
    // End Native Facing Methods
}
