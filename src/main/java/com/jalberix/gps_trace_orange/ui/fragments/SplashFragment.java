package com.jalberix.gps_trace_orange.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseFragment;

/**
 * Start screen: the app's logo and name. LoginActivity adds it to the top container on a fresh
 * start, and it stays until the login form replaces it there.
 */
public class SplashFragment extends BaseFragment {

    public SplashFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);

        ImageView logo = (ImageView) rootView.findViewById(R.id.splash_logo);
        logo.setImageResource(R.drawable.logo);

        TextView name = (TextView) rootView.findViewById(R.id.splash_name);
        name.setText(R.string.app_name);

        return rootView;
    }
}
