/*
 * Stand-in for the native engine (libFxPlayerMobile and the libraries DaVinci loads): the renderer
 * and game engine are not part of this project. Robolectric turns the project's native methods into
 * no-ops; this shadow does the one thing the Java side needs of the engine: it runs what DaVinci.post
 * queues on the main thread, as the engine thread would.
 */
package com.talvitec.davinci.engine;

import android.os.Handler;
import android.os.Looper;

import com.talvitec.davinci.DaVinci;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DaVinci.class)
public class ShadowDaVinci {

    @Implementation
    protected static void NativeQueueRunnable(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
