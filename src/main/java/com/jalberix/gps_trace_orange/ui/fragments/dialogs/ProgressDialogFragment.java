/*
 * Wraps a platform ProgressDialog in a dialog fragment, keeping its message in the arguments so a
 * recreated fragment shows the same text.
 */
package com.jalberix.gps_trace_orange.ui.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.jalberix.gps_trace_orange.ui.fragments.base.BaseDialogFragment;

public class ProgressDialogFragment extends BaseDialogFragment {

    private static final String PROGRESS_DIALOG_KEY = "progress_dialog_key";

    public static ProgressDialogFragment newInstance(String msg) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(PROGRESS_DIALOG_KEY, msg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getArguments().getString(PROGRESS_DIALOG_KEY));
        // Outside taps leave the spinner open.
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }
}
