/*
 * Loads an existing unit from the session by the id in the arguments, fills the form with its
 * data, and lets the user save changes or delete the unit. Text watchers and the icon and hardware
 * setup call unitChanged, which shows the accept button only while the name has at least 4
 * characters. Accepting runs a batch of name, phone, password and device-settings updates on a
 * worker thread, then uploads the icon if it changed, and finally clears the change flags. The
 * action button asks for confirmation and deletes the unit, closing the screen on success.
 * Fragment arguments carry the chosen icon and the hardware id and name.
 */
package com.jalberix.gps_trace_orange.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseUnitFragment;
import com.jalberix.gps_trace_orange.ui.fragments.dialogs.OkCancelDialogFragment;
import com.jalberix.gps_trace_orange.utils.FileCache;
import com.jalberix.gps_trace_orange.utils.UIUtils;
import com.squareup.picasso.Picasso;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.Map;

/**
 * Fragment for unit editing.
 */
public class EditUnitFragment extends BaseUnitFragment {

    /**
     * Argument key for the id of the unit to edit; initViews reads it with a default of 0.
     */
    public static final String KEY_EDIT_UNIT_ID = "key_edit_unit_id";

    /**
     * Icon size in pixels, computed in initViews from 60 density-independent units and passed to
     * getIconUrl.
     */
    private int mImageSize;

    /**
     * The unit being edited, looked up in initViews; null until then and used by every save and
     * delete call.
     */
    private Unit mUnit;

    /**
     * One watcher instance shared by all four text fields.
     */
    private TextWatcherImpl textWather = new TextWatcherImpl();

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.edit_unit);
    }

    @Override
    protected String getActionButtonTitle() {
        return getResources().getString(R.string.delete_unit);
    }

    @Override
    protected View.OnClickListener getActionButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion happens only after the user confirms in the dialog.
                showDeleteUnitConfirmationPrompt();
            }
        };
    }

    @Override
    protected BaseHeaderFragment.HeaderType getHeaderType() {
        return BaseHeaderFragment.HeaderType.BACK_TITLE_ACCEPT_MAP;
    }

    @Override
    protected int getType() {
        return TYPE_EDIT;
    }

    @Override
    protected Unit getEditUnit() {
        return mUnit;
    }

    @Override
    protected void initViews() {
        // Without a session id nothing is filled and mUnit stays null.
        if (Session.getInstance().getId() != null) {
            // get edit unit.
            mUnit = (Unit) Session.getInstance().getItem(getArguments().getLong(KEY_EDIT_UNIT_ID, 0));
            // fill the views with unit data.
            unitName.setText(mUnit.getName());
            phoneNumber.setText(mUnit.getPhoneNumber());
            // Appending "" turns the unique id into text for setText.
            unitId.setText(mUnit.getUniqueId() + "");
            accessPassword.setText(mUnit.getAccessPassword());
            // add text watcher to each edit text view.
            unitName.addTextChangedListener(textWather);
            phoneNumber.addTextChangedListener(textWather);
            unitId.addTextChangedListener(textWather);
            accessPassword.addTextChangedListener(textWather);

            //Get icon px size.
            final float scale = getActivity().getResources().getDisplayMetrics().density;
            // Converts 60dp to pixels: density 2.0 gives 120, density 1.5 gives 90.
            mImageSize = (int) (60 * scale);

            setIcon();
            setHardwareType();
        }
    }

    private void setIcon() {
        // An icon already chosen and stored in the arguments takes precedence over the server
        // icon.
        if (getArguments().getParcelable(ARGS_KEY_ICON) != null) {
            icon.setImageBitmap((Bitmap) getArguments().getParcelable(ARGS_KEY_ICON));
        } else {
            // Picasso loads the unit icon URL for mImageSize into the view and shows the
            // placeholder until then.
            Picasso.with(getActivity())
                    .load(mUnit.getIconUrl(mImageSize))
                    .placeholder(R.drawable.no_icon_placeholder)
                    .into(icon);
        }
        if (iconWasChanged) {
            // if image was changed, update accept button visibility;
            unitChanged();
        }
    }

    private void setHardwareType() {
        // A hardware type already picked and stored in the arguments is shown directly; otherwise
        // the unit's current type is looked up.
        if (getArguments().getString(ARGS_KEY_HARDWARE_NAME) != null) {
            hardwareType.setText(getArguments().getString(ARGS_KEY_HARDWARE_NAME));
        } else {
            //Set hardware type if wasn't chosen during this session.
            final Context context = getActivity().getApplicationContext();
            runOnWorkerThread(new Runnable() {
                @Override
                public void run() {

                    // The cached hardware list is read on a worker thread, and the views are
                    // updated on the UI thread.
                    final Map<Long, String[]> hardware = FileCache.readHardwareList(context);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the unit's device type id is in the cached map, the first string
                            // of its entry is the name. Both id and name go into the arguments, so
                            // the save batch also sends device settings.
                            if (hardware.containsKey(mUnit.getDeviceTypeId())) {
                                String hardwareValue = hardware.get(mUnit.getDeviceTypeId())[0];
                                hardwareType.setText(hardwareValue);
                                getArguments().putLong(ARGS_KEY_HARDWARE_ID, mUnit.getDeviceTypeId());
                                getArguments().putString(ARGS_KEY_HARDWARE_NAME, hardwareValue);
                            }
                        }
                    });

                }
            });
        }
        // Runs right after the lookup is queued, so it does not wait for the worker thread's
        // result.
        if (hwWasChanged) {
            unitChanged();
        }
    }

    private void showDeleteUnitConfirmationPrompt() {
        UIUtils.showOkCancelDialog(getActivity(), R.string.delete_unit,
                R.string.delete_unit_approvement, R.string.delete, new OkCancelDialogFragment.OkBtnListener() {
                    @Override
                    public void onOkPressed() {

                        UIUtils.showProgressDialog(getActivity(),
                                getResources().getString(R.string.deleting_unit));

                        Session.getInstance().deleteItem(mUnit, new ResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                super.onSuccess(response);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIUtils.hideProgressDialog(getActivity());

                                        // After a successful delete the screen is popped,
                                        // returning to the previous fragment.
                                        getFragmentManager().popBackStack();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int statusCode, Throwable error) {
                                super.onFailure(statusCode, error);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIUtils.showError(getActivity(), getResources().getString(R.string.failed_remove_unit));
                                    }
                                });
                            }
                        });
                    }
                });
    }

    @Override
    protected void unitChanged() {
        // toggle accept button visibility.
        if (unitName.getText().length() >= 4) {
            setAcceptVisibile(true);
        } else {
            setAcceptVisibile(false);
        }
    }

    @Override
    protected View.OnClickListener getOnAcceptClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animation runs until handleSuccess or handleFailure calls
                // finishProgressAnimation.
                startProgressAnimation();
                runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        // Calls between startBatch and finishBatch are grouped; their own handlers
                        // are empty, so only the finishBatch handler decides success or failure.
                        RemoteHttpClient.getInstance().startBatch();
                        mUnit.updateName(unitName.getText().toString().trim(), new ResponseHandler() {
                        });
                        mUnit.updatePhoneNumber(phoneNumber.getText().toString().trim(), new ResponseHandler() {
                        });
                        mUnit.updateAccessPassword(accessPassword.getText().toString().trim(), new ResponseHandler() {
                        });

                        // Device settings, with the text from unitId, are sent only when both a
                        // hardware name and an id other than -1 are in the arguments;
                        // setHardwareType's lookup can supply them from the unit's current type.
                        if (getArguments().getString(ARGS_KEY_HARDWARE_NAME) != null
                                && getArguments().getLong(ARGS_KEY_HARDWARE_ID, -1) != -1) {
                            mUnit.updateDeviceSettings(getArguments().getLong(ARGS_KEY_HARDWARE_ID),
                                    unitId.getText().toString().trim(), new ResponseHandler() {
                                    });
                        }

                        RemoteHttpClient.getInstance().finishBatch(new ResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                super.onSuccess(response);
                                onBatchSuccess();
                            }

                            @Override
                            public void onFailure(int statusCode, Throwable error) {
                                super.onFailure(statusCode, error);
                                // Unlike creation, every batch failure, including status 0, is
                                // reported as a failed edit.
                                handleFailure(statusCode);
                            }
                        });
                    }
                });
            }
        };
    }

    protected void onBatchSuccess() {
        // The icon is uploaded only when one is stored and iconWasChanged is set; the outcome
        // still goes through handleSuccess or handleFailure.
        if (getArguments().getParcelable(ARGS_KEY_ICON) != null && iconWasChanged) {
            uploadIcon(mUnit, (Bitmap) getArguments().getParcelable(ARGS_KEY_ICON), new ResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    handleSuccess();
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    super.onFailure(statusCode, error);
                    handleFailure(statusCode);
                }
            });
        } else {
            handleSuccess();
        }
    }

    private void handleSuccess() {
        // notify user that unit was updated.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Flags are cleared so later edits are judged against the saved state.
                resetStates();
                finishProgressAnimation(true);
            }
        });
    }

    private void handleFailure(int statusCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishProgressAnimation(false);
                UIUtils.showError(getActivity(), getString(R.string.failed_edit_unit));
            }
        });
    }

    private void resetStates() {
        iconWasChanged = false;
        hwWasChanged = false;
        textWasChanged = false;
    }

    private class TextWatcherImpl implements TextWatcher {
        private String oldText; // to remember text before change.

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Snapshot of the text before the edit, compared in afterTextChanged.
            oldText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any change event sets the flag, and afterTextChanged then compares content, so
            // replacing text with identical text does not call unitChanged.
            textWasChanged = true;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // text actually differs from the previous value.
            if (!oldText.equals(s.toString()) && textWasChanged) {
                unitChanged();
            }
        }
    }

}
