/*
 * Builds the fragment's WebView with JavaScript on and the activity's DaVinci object bound as
 * window.DaVinci. It then hands the view to DaVinci while hidden and lays it over the activity's
 * whole content area.
 */
package com.talvitec.davinci;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewFragment;

public class WebViewFragmentEx extends WebViewFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        WebView webView = (WebView) super.onCreateView(inflater, container, savedInstanceState);
        // Assumes the fragment is attached to a MainActivity; any other host makes this cast
        // throw.
        DaVinci daVinci = ((MainActivity) getActivity()).getDaVinci();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(daVinci, "DaVinci");
        webView.setVisibility(View.GONE); // hidden until showWebView
        daVinci.setWebView(webView);

        getActivity().addContentView(webView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        return webView;
    }
}
