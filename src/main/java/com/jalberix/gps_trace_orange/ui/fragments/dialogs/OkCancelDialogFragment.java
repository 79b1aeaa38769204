/*
 * Shows a confirmation dialog whose message, title, OK label and optional Cancel button come from
 * an argument Bundle built by newInstance. onCreateDialog removes the window title and stops
 * outside taps from closing it, then onCreateView inflates the layout and fills it from the
 * arguments. The OK button reports to a listener kept in a static field, so the latest newInstance
 * call decides which listener any instance notifies, and both buttons close the dialog.
 */
package com.jalberix.gps_trace_orange.ui.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseDialogFragment;

public class OkCancelDialogFragment extends BaseDialogFragment {

    public static final String ALERT_TEXT = "alert_text";
    public static final String ALERT_TEXT_RES = "alert_text_res";
    public static final String ALERT_TITLE_TEXT = "alert_title_text";
    public static final String ALERT_TITLE_TEXT_RES = "alert_title_text_res";
    private static final String ALERT_TYPE = "alert_type";
    private static final String ALERT_OK_TEXT = "alert_ok_text";
    private static OkBtnListener okBtnListener;

    /**
     * The caller's Bundle is filled in place, so it must be non-null and should already carry the
     * message and title keys. okText must be a string resource id, since onCreateView resolves it
     * with getString.
     */
    public static OkCancelDialogFragment newInstance(Bundle args, TYPE type, int okText, OkBtnListener listener) {
        OkCancelDialogFragment dialog = new OkCancelDialogFragment();
        args.putInt(ALERT_TYPE, type.ordinal());
        args.putInt(ALERT_OK_TEXT, okText);
        dialog.setArguments(args);
        okBtnListener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The feature has to be requested before the window gets its content, so it is done here
        // rather than once the view exists.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert_dialog, container, false);

        // Any type other than OK, that is OK_CANCEL, keeps Cancel visible.
        if (getArguments().getInt(ALERT_TYPE) == TYPE.OK.ordinal())
            view.findViewById(R.id.cancel).setVisibility(View.GONE);
        else
            view.findViewById(R.id.cancel).setVisibility(View.VISIBLE);

        // A non-empty literal text wins over a resource id. For example, ALERT_TEXT set to an
        // empty string with ALERT_TEXT_RES set shows the resource. With neither set, the layout's
        // own text stays.
        if (!getArguments().getString(ALERT_TEXT, "").isEmpty()) {
            ((TextView) view.findViewById(R.id.message)).setText(getArguments().getString(ALERT_TEXT));
        } else if (getArguments().getInt(ALERT_TEXT_RES, 0) != 0) {
            ((TextView) view.findViewById(R.id.message)).setText(getString(getArguments().getInt(ALERT_TEXT_RES)));
        }

        if (!getArguments().getString(ALERT_TITLE_TEXT, "").isEmpty()) {
            ((TextView) view.findViewById(R.id.title)).setText(getArguments().getString(ALERT_TITLE_TEXT));
        } else if (getArguments().getInt(ALERT_TITLE_TEXT_RES, 0) != 0) {
            ((TextView) view.findViewById(R.id.title)).setText(getString(getArguments().getInt(ALERT_TITLE_TEXT_RES)));
        }

        ((TextView) view.findViewById(R.id.cancel)).setText(getResources().getString(R.string.cancel).toUpperCase());
        ((Button) view.findViewById(R.id.ok)).setText(getString(getArguments().getInt(ALERT_OK_TEXT)).toUpperCase());

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called first. dismissAllowingStateLoss then closes the dialog
                // even after the host's state was saved, where a plain dismiss would throw.
                if (okBtnListener != null) {
                    okBtnListener.onOkPressed();
                }
                dismissAllowingStateLoss();
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    public enum TYPE {
        OK_CANCEL,
        OK
    }

    public interface OkBtnListener {
        void onOkPressed();
    }
}
