/*
 * Shows the geofences screen: a header fragment whose content is the fragment_geofences layout,
 * inflated without attaching it to the container.
 */
package com.jalberix.gps_trace_orange.ui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseHeaderFragment;

public class GeofencesFragment extends BaseHeaderFragment {

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.fragment_geofences, container, false);
    }
}
