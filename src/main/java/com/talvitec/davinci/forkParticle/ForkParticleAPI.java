/*
 * Starts the native particle system once the other DaVinci services are ready, passing it the
 * app's assets and the display size.
 */
package com.talvitec.davinci.forkParticle;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;

import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;

public class ForkParticleAPI extends ActivityService {

	private static final String TAG = "ForkParticleAPI";

	private final DaVinci daVinci;
	private final Activity mainActivity;

	public ForkParticleAPI(final DaVinci daVinci) {
		this.daVinci = daVinci;
		this.mainActivity = daVinci.getMainActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The wait for the other services runs on a new thread so that onCreate returns without
		// blocking the UI thread. onCreateNative then runs on that thread as well.
		new Thread(new Runnable() {
			public void run() {
				daVinci.waitOnServices();

				final Point p = new Point();
				// The size is measured in pixels. For example, a 1080x1920 display passes
				// sizex=1080 and sizey=1920.
				mainActivity.getWindowManager()
						.getDefaultDisplay().getSize(p);

				onCreateNative(mainActivity.getAssets(), p.x, p.y);
				Log.d(TAG, "CREATE FORK PARTICLE API NATIVE DONE\n");
			}
		}).start();
	}

	private native void onCreateNative(AssetManager assets, int sizex, int sizey);
}
