/*
 * Shows a full-screen launch image: onCreateView builds a center-cropped ImageView from the
 * launch_screen drawable, adds it to the activity's content at full width and height, and returns
 * it. When the fragment has no DaVinci, as after the framework rebuilds it through the empty
 * constructor, it takes the instance from the host activity.
 */
package com.talvitec.davinci;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SplashScreenFragment extends Fragment {
    private DaVinci m_daVinci;

    // the framework restores the fragment with the activity's state through this one
    public SplashScreenFragment() {
    }

    public SplashScreenFragment(DaVinci m_daVinci) {
        this.m_daVinci = m_daVinci;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (m_daVinci == null) {
            // Assumes the host activity is a MainActivity; any other host throws
            // ClassCastException here.
            m_daVinci = ((MainActivity) getActivity()).getDaVinci();
        }

        ImageView launchView = new ImageView(m_daVinci.getMainActivity());
        launchView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        launchView.setImageDrawable(getResources().getDrawable(R.drawable.launch_screen));

        m_daVinci.getMainActivity().addContentView(launchView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        return launchView;
    }
}
