/*
 * Abstract base whose methods mirror Android activity lifecycle and callback hooks; each method is
 * an empty no-op, so a subclass overrides only the events it cares about and ignores the rest.
 */
package com.talvitec.davinci;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public abstract class ActivityService
{
    public void onCreate(Bundle savedInstanceState) {};
    public void onStart() {};
    public void onResume() {};
    public void onRestart() {};
    public void onActivityResult(int requestCode, int resultCode, Intent data) {};
    public void onPause() {};
    public void onStop() {};
    public void onDestroy() {};
    public void onSaveInstanceState(Bundle outState) {};
    public void onWindowFocusChanged(boolean hasFocus) {};
    public void onNewIntent(Intent in) {};
    public void onConfigurationChanged(Configuration config) {};
}
