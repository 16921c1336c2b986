/*
 * Forwards the engine's crash-report log lines, custom keys and user details to Crashlytics and
 * echoes each call to logcat under the FabricAPI tag. The native side is set up once, when an
 * instance is built.
 */
package com.talvitec.davinci.fabric;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;

public class FabricAPI extends ActivityService {

    private static final String TAG = "FabricAPI";

    private final DaVinci daVinci;
    private final Activity activity;

    /**
     * Caches the main activity and then runs the native init, so the native init runs again for
     * every instance that is constructed.
     */
    public FabricAPI (final DaVinci daVinci) {
        this.daVinci = daVinci;
        this.activity = daVinci.getMainActivity();
        nativeFabricInit();
    }

	/**
	 * Priority and tag go unchanged to Crashlytics. The logcat echo always uses debug level and
	 * this class's tag, whatever priority was passed.
	 */
	public void log (final int priority, final String tag, final String msg)
	{
		Crashlytics.getInstance().core.log(priority, tag, msg);
        Log.d(TAG, "Java::FabricAPI::Log " + msg);
	}

	public void setString(final String key, final String value )
	{
		// A later call with the same key replaces the earlier value in the Crashlytics core, and
		// the same holds for the other typed setters.
		Crashlytics.getInstance().core.setString(key, value);
		Log.d(TAG, "Java::FabricAPI::setString " + key + " " + value);
	}

	public void setBool( final String key, final boolean value )
	{
		Crashlytics.getInstance().core.setBool(key, value);
		Log.d(TAG, "Java::FabricAPI::setBool " + key + " " + value);
	}

	public void setInt( final String key, final int value )
	{
		Crashlytics.getInstance().core.setInt(key, value);
		Log.d(TAG, "Java::FabricAPI::setInt " + key + " " + value);
	}

	public void setDouble( final String key, final double value )
	{
		Crashlytics.getInstance().core.setDouble(key, value);
		Log.d(TAG, "Java::FabricAPI::setDouble " + key + " " + value);
	}

	public void setFloat( final String key, final float value )
	{
		Crashlytics.getInstance().core.setFloat(key, value);
		Log.d(TAG, "Java::FabricAPI::setSFloat " + key + " " + value);
	}

	public void setUserIdentifier(final String identifier)
	{
		// The identifier, name and email set here are attached to later crash reports. Each one is
		// also written in plain text to logcat.
		Crashlytics.getInstance().core.setUserIdentifier(identifier);
		Log.d(TAG, "Java::FabricAPI::setUserIdentifier " + identifier);
	}

	public void setUserName(final String name)
	{
		Crashlytics.getInstance().core.setUserName(name);
		Log.d(TAG, "Java::FabricAPI::setUserName " + name);
	}

	public void setUserEmail(final String email)
	{
		Crashlytics.getInstance().core.setUserEmail(email);
		Log.d(TAG, "Java::FabricAPI::setUserEmail " + email);
	}


    private native static void nativeFabricInit();
}
