/*
 * Creates a new tracking unit on the Wialon session from a form with name, hardware type, phone
 * number, access password, unique id and icon. The action button checks the form, then calls
 * createUnit. On success, updateUnit sends the phone, password, device settings and a data-flags
 * update as one batch. When the batch succeeds, onBatchSuccess uploads the icon if it changed, and
 * handleSuccess closes the screen. Any failure goes to handleFailure, and a failed batch with a
 * nonzero status also deletes the newly created unit. The fragment arguments hold the shared
 * state: icon bitmap, hardware id and hardware name.
 */
package com.jalberix.gps_trace_orange.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import com.jalberix.gps_trace_orange.Constants;
import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseUnitFragment;
import com.jalberix.gps_trace_orange.utils.UIUtils;
import com.wialon.core.Session;
import com.wialon.extra.UpdateSpec;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.remote.handlers.SearchResponseHandler;

/**
 * Fragment for unit creation.
 */
public class CreateUnitFragment extends BaseUnitFragment {

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.add_unit);
    }

    @Override
    protected String getActionButtonTitle() {
        return getResources().getString(R.string.save_unit);
    }

    @Override
    protected void unitChanged() {
        // nothing to do when creating a unit.
    }

    @Override
    protected BaseHeaderFragment.HeaderType getHeaderType() {
        return BaseHeaderFragment.HeaderType.BACK_TITLE;
    }

    @Override
    protected int getType() {
        return TYPE_CREATE;
    }

    @Override
    protected Unit getEditUnit() {
        // No unit exists before creation, so there is none to edit.
        return null;
    }

    @Override
    protected void initViews() {
        // Views are filled only while the session has an id; otherwise they keep their layout
        // defaults.
        if (Session.getInstance().getId() != null) {
            if (getArguments().getParcelable(ARGS_KEY_ICON) != null) {
                icon.setImageBitmap((Bitmap) getArguments().getParcelable(ARGS_KEY_ICON));
            } else {
                icon.setImageResource(R.drawable.no_image_placeholder);
                // Storing the decoded placeholder in the arguments means onBatchSuccess finds a
                // bitmap under ARGS_KEY_ICON to upload.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_image_placeholder);
                getArguments().putParcelable(ARGS_KEY_ICON, bitmap);
                //here icon will be shown "as changed" so the placeholder gets uploaded as the unit icon.
                iconWasChanged = true;
            }

            // Restores a hardware name already stored in the arguments, so the validation in the
            // click listener sees a non-empty hardware field.
            if (getArguments().getString(ARGS_KEY_HARDWARE_NAME) != null) {
                hardwareType.setText(getArguments().getString(ARGS_KEY_HARDWARE_NAME));
            }
        }
    }

    @Override
    protected View.OnClickListener getActionButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.hideSoftKeyboard(getActivity());

                // check unit name length.
                if (unitName != null && unitName.getText().length() < 4) {
                    // A name under 4 characters stops the save, and focusing the field is the only
                    // feedback: "abc" blocks, "abcd" passes.
                    unitName.requestFocus();
                    return;
                } else if (hardwareType != null
                        && TextUtils.isEmpty(hardwareType.getText())
                        && hardwareTypeLayout != null) {
                    /**
                     * Before unit creation we need to select hardware type.
                     */
                    hardwareTypeLayout.performClick();
                    return;
                }

                UIUtils.showProgressDialog(getActivity(),
                        getResources().getString(R.string.adding_unit));
                final User currUser = Session.getInstance().getCurrUser();
                final String unitNameStr = unitName.getText().toString().trim();
                // Falls back to -1 when no hardware id is stored; the check above only looks at
                // the displayed hardware text.
                Long hwTypeId = getArguments().getLong(ARGS_KEY_HARDWARE_ID, -1);
                // Only the base data flag is requested here; the fuller
                // Constants.defaultUnitsFlags are applied later in updateUnit.
                final long dataFlags = Item.dataFlag.base.getValue();
                Session.getInstance().createUnit(currUser, unitNameStr, hwTypeId, dataFlags, new SearchResponseHandler() {
                    @Override
                    public void onSuccessSearch(Item... objects) {
                        super.onSuccessSearch(objects);

                        // The first returned item is taken as the new unit; a null or empty result
                        // ends here with neither success nor failure handling.
                        if (objects != null && objects.length > 0) {

                            Unit unit = (Unit) objects[0];
                            updateUnit(unit);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        super.onFailure(statusCode, error);

                        handleFailure(statusCode);
                    }
                });
            }
        };
    }

    private void updateUnit(final Unit unit) {

        // Calls between startBatch and finishBatch are grouped; their own empty handlers ignore
        // individual results, and only the finishBatch handler decides the outcome.
        RemoteHttpClient.getInstance().startBatch();
        unit.updatePhoneNumber(phoneNumber.getText().toString().trim(), new ResponseHandler() {
        });
        unit.updateAccessPassword(accessPassword.getText().toString().trim(), new ResponseHandler() {
        });

        // Device settings, with the unique id typed in unitId, are sent only when both a hardware
        // name and an id other than -1 are stored.
        if (getArguments().getString(ARGS_KEY_HARDWARE_NAME) != null
                && getArguments().getLong(ARGS_KEY_HARDWARE_ID, -1) != -1) {
            unit.updateDeviceSettings(getArguments().getLong(ARGS_KEY_HARDWARE_ID),
                    unitId.getText().toString().trim(), new ResponseHandler() {
                    });
        }

        // Selects the new unit by its id so updateDataFlags applies Constants.defaultUnitsFlags to
        // it.
        UpdateSpec spec = new UpdateSpec();
        spec.setMode(1);
        spec.setType("id");
        spec.setData(unit.getId());
        spec.setFlags(Constants.defaultUnitsFlags);
        Session.getInstance().updateDataFlags(new UpdateSpec[]{spec}, new ResponseHandler() {
        });

        RemoteHttpClient.getInstance().finishBatch(new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                onBatchSuccess(unit);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                super.onFailure(statusCode, error);
                if (statusCode == 0) {
                    //if response failed, but requests was finished successfully
                    onBatchSuccess(unit);
                } else {
                    //delete unit, if settings updating failed.
                    Session.getInstance().deleteItem(unit, new ResponseHandler() {
                    });
                    handleFailure(statusCode);
                }
            }
        });
    }

    private void onBatchSuccess(final Unit unit) {
        // An upload failure reports through handleFailure but, unlike a failed batch, does not
        // delete the unit.
        if (getArguments().getParcelable(ARGS_KEY_ICON) != null && iconWasChanged) {
            uploadIcon(unit, (Bitmap) getArguments().getParcelable(ARGS_KEY_ICON), new ResponseHandler() {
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
        // Posted with runOnUiThread so the dialog and back-stack calls run on the UI thread
        // whatever thread delivers the response.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIUtils.hideProgressDialog(getActivity());
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * statusCode is not used; every failure shows the same message.
     */
    private void handleFailure(int statusCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // notify user that unit not created.
                int errorMessage = R.string.failed_create_unit;
                UIUtils.showError(getActivity(), getResources().getString(errorMessage));
            }
        });
    }
}
