/*
 * Hosts a single DaVinci instance and forwards every lifecycle, permission-result,
 * activity-result, intent, focus, configuration, key and touch callback to it. onCreate stores the
 * bundle in a static field and builds a PermissionsChecker, then init starts crash reporting,
 * creates DaVinci, runs its onCreate, passes the launch intent through onNewIntent and keeps the
 * screen on. Other classes reach the instance through getDaVinci. Back and volume key presses keep
 * the framework's default handling; all other key presses go to DaVinci.
 */
package com.talvitec.davinci;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.talvitec.davinci.util.PermissionsChecker;

import io.fabric.sdk.android.Fabric;

@SuppressLint("ViewConstructor")
public class MainActivity extends Activity{

    private static final String TAG = "GFxPlayer";
    private DaVinci daVinci;
    /**
     * Static, so the value is shared by every instance of the activity; init reads it to give
     * DaVinci.onCreate the bundle from the latest onCreate.
     */
    private static Bundle savedInstanceState;
    private PermissionsChecker permissionsChecker;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MainActivity.savedInstanceState = savedInstanceState;

        permissionsChecker = new PermissionsChecker(this);
        
        // Must run before any other callback, because the overrides below call daVinci without a
        // null check.
        init();
    }

    //get the DaVinci instance, creating it if needed
    public DaVinci getDaVinci() {
        // Created on first use, so a fragment that asks before init still gets the same instance
        // init will use.
        if(daVinci == null)
            daVinci = new DaVinci(this);
        
        return daVinci;
    }

    public PermissionsChecker getPermissionsChecker() {
        return permissionsChecker;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The checker sees the result before the framework's default handling.
        permissionsChecker.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void init() {

        // Registers Crashlytics for both Java and native crashes before DaVinci starts.
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        //initiate the DaVinci instance
        if(daVinci == null)
            daVinci = new DaVinci(this);
        
        //call oncreate of DaVinci instance
        daVinci.onCreate(savedInstanceState);

        // Sends the launch intent through the same path as later intents; it must follow
        // daVinci.onCreate.
        onNewIntent(getIntent());

        //show screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    public void onStart() {      
        super.onStart();
        //call the start event for DaVinci
        daVinci.onStart();

    }
    
    @Override
    public void onStop() {
        //call the stop event for DaVinci
        daVinci.onStop();
        // DaVinci stops before the activity's own stop, the reverse of onStart.
        super.onStop();
    }
    
    @Override
    protected void onPause() {
        //call the pause event for DaVinci
        super.onPause();
        daVinci.onPause();       
    }

    @Override
    protected void onResume() {
        super.onResume();
        daVinci.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        daVinci.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        daVinci.onDestroy();      
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        daVinci.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        daVinci.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onNewIntent(Intent in) {
        super.onNewIntent(in);
        daVinci.onNewIntent(in);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        daVinci.onConfigurationChanged(config);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back and volume presses never reach DaVinci, so system back handling and volume changes
        // keep working.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            return super.onKeyDown(keyCode, event);
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            return super.onKeyDown(keyCode, event);
        case KeyEvent.KEYCODE_VOLUME_UP:
            return super.onKeyDown(keyCode, event);           
        }

        return daVinci.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Unlike onKeyDown, every key release goes to DaVinci, including back and volume.
        return daVinci.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return daVinci.onTouchEvent(event);
    }

}
