/*
 * Handles the Activity-level UI chores the app repeats: dialog fragments found by tag, toast
 * messages, hiding the keyboard and a few screen metrics. Each dialog method opens a transaction
 * on the activity's fragment manager, looks up the earlier dialog under its fixed tag and removes
 * it. It then shows the new dialog under the same tag, so a repeated call replaces that dialog
 * rather than stacking a second one. A null activity turns every Activity-taking method into a
 * no-op, and all messages go through one shared static Toast.
 */
package com.jalberix.gps_trace_orange.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.dialogs.OkCancelDialogFragment;
import com.jalberix.gps_trace_orange.ui.fragments.dialogs.ProgressDialogFragment;
import com.jalberix.gps_trace_orange.ui.fragments.dialogs.ShareUnitsDialog;

public class UIUtils {

    /**
     * Fixed tags give each dialog kind one slot in the fragment manager, and each show and hide
     * pair finds its dialog through the same tag.
     */
    private static final String DIALOG_TAG_ERROR = "dialog_tag_error";
    private static final String DIALOG_TAG_OK_CANCEL = "dialog_tag_ok_cancel";
    public static final String DIALOG_TAG_SHARE = "dialog_tag_share";
    private static final String DIALOG_TAG_PROGRESS = "dialog_tag_progress";

    /**
     * One shared Toast, created from the application of the first Activity passed in and reused
     * for every later message.
     */
    private static Toast mToast;

    /**
     * Makes progress dialog visible.
     */
    public static void showProgressDialog(Activity activity, String message) {
        if (activity != null) {
            try {
                // The removal of the earlier dialog and the new show share this transaction, and
                // show(ft, tag) commits it, so both changes apply together.
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_PROGRESS);
                if (prev != null) {
                    ft.remove(prev);
                }
                ProgressDialogFragment.newInstance(message).show(ft, DIALOG_TAG_PROGRESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides progress dialog.
     */
    public static void hideProgressDialog(Activity activity) {
        if (activity != null) {
            try {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_PROGRESS);
                if (prev != null) {
                    // The commit happens only when a dialog was found; otherwise the transaction
                    // holds no operations and is simply dropped.
                    ft.remove(prev);
                    ft.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts share dialog.
     *
     * @param selectUnitsListener callback to know what units were selected for sharing
     */
    public static void showShareDialog(Activity activity, ShareUtils.SHARE share,
                                       String[] unitsNames, ShareUnitsDialog.SelectUnitsListener selectUnitsListener) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_SHARE);
            if (prev != null) {
                ft.remove(prev);
            }
            ShareUnitsDialog.newInstance(share, unitsNames, selectUnitsListener).show(ft, DIALOG_TAG_SHARE);
        }
    }

    /**
     * Hides share dialog.
     */
    public static void hideShareDialog(Activity activity) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_SHARE);
            if (prev != null) {
                ft.remove(prev);
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, where a plain commit would throw.
                ft.commitAllowingStateLoss();
            }
        }
    }

    public static void showOkCancelDialog(Activity activity, int headerTextId, int textId,
                                          int okBtnText, OkCancelDialogFragment.OkBtnListener listener) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().
                    findFragmentByTag(DIALOG_TAG_OK_CANCEL);
            if (prev != null) {
                ft.remove(prev);
            }

            // The bundle carries string resource ids, not texts, under the dialog fragment's key
            // constants.
            Bundle bundle = new Bundle();
            bundle.putInt(OkCancelDialogFragment.ALERT_TITLE_TEXT_RES, headerTextId);
            bundle.putInt(OkCancelDialogFragment.ALERT_TEXT_RES, textId);
            OkCancelDialogFragment.newInstance(bundle, OkCancelDialogFragment.TYPE.OK_CANCEL
                    , okBtnText, listener).show(ft, DIALOG_TAG_OK_CANCEL);
        }
    }

    public static void showErrorDialog(Activity activity, int errorResource) {
        if (activity != null) {
            try {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_ERROR);
                if (prev != null) {
                    ft.remove(prev);
                }

                Bundle bundle = new Bundle();
                bundle.putInt(OkCancelDialogFragment.ALERT_TEXT_RES, errorResource);
                // The title is always the login error title, whatever error resource is passed.
                bundle.putInt(OkCancelDialogFragment.ALERT_TITLE_TEXT_RES, R.string.login_error_title);
                OkCancelDialogFragment.newInstance(bundle, OkCancelDialogFragment.TYPE.OK,
                        R.string.ok, null).show(ft, DIALOG_TAG_ERROR);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows some error.
     */
    public static void showError(Activity activity, String errorMsg) {
        if (activity != null) {
            // Any progress dialog is hidden first, so a failed operation also ends its progress
            // indicator before the message appears.
            hideProgressDialog(activity);
            showMessage(activity, errorMsg);
        }
    }

    public static void showMessage(Activity activity, String message) {
        if (activity != null) {
            if (mToast == null) {
                // The toast is built from the application context, so the shared static field
                // holds no reference to the activity that first called.
                mToast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
            }
            // While the toast is still on screen, a new message is dropped, not queued; two errors
            // within the long toast duration show only the first.
            if (!mToast.getView().isShown()) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    @SuppressWarnings( "deprecation" )
    public static boolean isTablet(Context context) {
        // The masked size bits are compared against LARGE, so large and xlarge screens count as
        // tablets, while small and normal ones do not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static float dpToPx(float dp) {
        // Density comes from the system resources, so no context is needed; 16 dp at density 2.0
        // gives 32 px.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return dp * displayMetrics.density;
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity != null) {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus returns null when no view has focus; the resulting exception,
                // like any other here, is ignored and the call does nothing.
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            } catch (Exception ignored) {
            }
        }
    }
}
