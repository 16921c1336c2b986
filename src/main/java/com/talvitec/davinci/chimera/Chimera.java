/*
 * Reads an extension name from the app's string resources and passes it to native code when
 * onV10Init runs. The main activity is captured once, at construction.
 */
package com.talvitec.davinci.chimera;

import android.app.Activity;

import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;
import com.talvitec.davinci.R;

public class Chimera extends ActivityService
{
	private static final String TAG = "Chimera";


	private final DaVinci daVinci;
	private final Activity mainActivity;

	public Chimera(DaVinci daVinci)
	{
	    this.daVinci = daVinci;
        this.mainActivity = daVinci.getMainActivity();
	}

    public void onV10Init()
    {
        String applicationName = this.mainActivity.getApplicationContext().getString(R.string.thundersnow_extension);
        onCreateNative(applicationName);
    }

    private native void onCreateNative(String extensionName);
}
