/*
 * Callback interface declaring one no-argument method, onPreRender, for listeners.
 */
package com.talvitec.davinci;

public interface GLRenderListener
{
    public void onPreRender();
}
