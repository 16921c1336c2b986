/*
 * Connects the engine's V10 part to Java. Construction starts native V10 setup, each frame's
 * pre-render callback is forwarded to native code, and the engine's init callback is passed on to
 * the Chimera object when there is one.
 */
package com.talvitec.davinci.v10;

import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;
import com.talvitec.davinci.GLRenderListener;
import com.talvitec.davinci.chimera.Chimera;

public class V10Adapter extends ActivityService implements GLRenderListener
{
    private final DaVinci daVinci;
    private final Chimera chimera;

    public V10Adapter(DaVinci daVinci, Chimera chimera)
    {
        this.daVinci = daVinci;
        this.chimera = chimera;
        nativeV10Init();
    }

    @Override
    public void onPreRender()
    {
        nativeOnPreRender();
    }

    // Called by the engine once V10 has initialised
    public void onV10Init()
    {
        if (chimera != null) {
            chimera.onV10Init();
        }
    }

    private native void nativeV10Init();
    private native void nativeOnPreRender();
}
