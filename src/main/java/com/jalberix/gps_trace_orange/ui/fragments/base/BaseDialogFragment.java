/*
 * Abstract dialog fragment whose only behaviour is turning off instance retention once the hosting
 * activity has been created.
 */
package com.jalberix.gps_trace_orange.ui.fragments.base;

import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Base class for dialog fragments.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(false);
    }
}
