/*
 * Shows the notifications screen under the shared back-and-title header, inflating a fixed layout
 * with no data or handlers attached here.
 */
package com.jalberix.gps_trace_orange.ui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseHeaderFragment;

public class NotificationsFragment extends BaseHeaderFragment {
    public NotificationsFragment() {
        super();
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        // The layout is returned as is.
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }
}
