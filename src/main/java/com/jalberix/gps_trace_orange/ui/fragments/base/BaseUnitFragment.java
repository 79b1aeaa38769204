/*
 * Shared create/edit form for a unit. setContent inflates the form and bindViews binds its fields,
 * attaching a tap-to-clear listener to four text fields. bindViews then fills the action button
 * from subclass hooks, calls the subclass initViews, and installs the icon and hardware click
 * handlers. Choosing hardware opens HardwareFragment, and its selection is posted back, stored in
 * arguments, flagged in hwWasChanged and reported through unitChanged. Tapping the icon offers
 * gallery or camera; onActivityResult decodes the image, shows it, stores it in arguments and
 * flags iconWasChanged. uploadIcon sends a bitmap to Unit.updateIcon via a cache PNG file.
 */
package com.jalberix.gps_trace_orange.ui.fragments.base;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.EditUnitFragment;
import com.jalberix.gps_trace_orange.ui.fragments.HardwareFragment;
import com.jalberix.gps_trace_orange.utils.UIUtils;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class which contains common logic and views for create and edit units
 */
public abstract class BaseUnitFragment extends BaseHeaderFragment {
    /**
     * Only this code is passed to startActivityForResult; onActivityResult works out the real
     * source from the returned Intent.
     */
    private static final int REQUEST_CAMERA_PICTURE = 1;
    private static final int REQUEST_GALLERY_PICTURE = 2;
    /**
     * Values a subclass returns from getType; the value is handed to HardwareFragment.type.
     */
    public static final int TYPE_EDIT = 0;
    public static final int TYPE_CREATE = 1;

    private static final String TAG = BaseUnitFragment.class.getSimpleName();

    /**
     * Arguments keys that keep the chosen hardware id, hardware name and icon bitmap beyond the
     * view's lifetime.
     */
    protected static final String ARGS_KEY_HARDWARE_NAME = "args_key_hardware_name";
    protected static final String ARGS_KEY_HARDWARE_ID = "args_key_hardware_id";
    protected static final String ARGS_KEY_ICON = "args_key_icon";

    // views
    protected CircleImageView icon;
    protected EditText unitName;
    protected EditText phoneNumber;
    protected TextView hardwareType;
    protected EditText unitId;
    protected EditText accessPassword;
    protected Button actionUnit;
    protected LinearLayout hardwareTypeLayout;

    /**
     * One listener instance is shared by all four text fields.
     */
    private ClearEditTextListener clearEditTextListener = new ClearEditTextListener();
    /**
     * Set by this class when the hardware or icon changes, for subclasses to check when saving.
     */
    protected boolean hwWasChanged;
    protected boolean iconWasChanged;

    protected boolean textWasChanged;

    /**
     * A no-argument Handler posts to the Looper of the thread that constructs the fragment; the
     * hardware selection is applied there.
     */
    Handler handler = new Handler();

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        // This runs after BaseHeaderFragment has applied any title from the arguments, so getTitle
        // overrides it.
        setTitle(getTitle());

        View contentView = inflater.inflate(R.layout.fragment_unit, container, false);
        bindViews(contentView);
        return contentView;
    }

    /**
     * Bind views and init common logic
     *
     * @param contentView
     */
    protected void bindViews(View contentView) {
        icon = (CircleImageView) contentView.findViewById(R.id.icon);
        unitName = (EditText) contentView.findViewById(R.id.unit_name);
        phoneNumber = (EditText) contentView.findViewById(R.id.phone_number);
        hardwareType = (TextView) contentView.findViewById(R.id.hardware_type);
        unitId = (EditText) contentView.findViewById(R.id.unit_id);
        accessPassword = (EditText) contentView.findViewById(R.id.acess_password);
        hardwareTypeLayout = (LinearLayout) contentView.findViewById(R.id.hardware_type_layout);

        unitName.setOnTouchListener(clearEditTextListener);
        phoneNumber.setOnTouchListener(clearEditTextListener);
        unitId.setOnTouchListener(clearEditTextListener);
        accessPassword.setOnTouchListener(clearEditTextListener);

        actionUnit = (Button) contentView.findViewById(R.id.action_unit);
        // Text and click behaviour of the action button come from the subclass hooks.
        actionUnit.setText(getActionButtonTitle());
        actionUnit.setOnClickListener(getActionButtonListener());


        // The subclass initViews runs only after every field above is bound.
        initViews();
        initViewsListeners();
    }


    private void initViewsListeners() {
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentImageSelect = getIntentImageFromGallery();
                // Chooser with no title over the gallery intent, with camera capture added as an
                // extra initial choice.
                Intent chooser = Intent.createChooser(intentImageSelect, null);

                List<Intent> takePictureIntents = new ArrayList<>();
                Intent intentImageCapture = getIntentImageFromCamera();
                takePictureIntents.add(intentImageCapture);
                Intent[] intentArray = takePictureIntents.toArray(new Intent[0]);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                // Both sources come back with REQUEST_CAMERA_PICTURE; onActivityResult decides
                // which one actually answered.
                startActivityForResult(chooser, REQUEST_CAMERA_PICTURE);
            }
        });
        hardwareTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                HardwareFragment hardwaresFragment = new HardwareFragment();
                // The picker receives the form mode and the unit being edited.
                hardwaresFragment.type = getType();
                hardwaresFragment.editUnit = getEditUnit();
                hardwaresFragment.setHardwareSelectionListener(new HardwareFragment.HardwareSelectionListener() {
                    @Override
                    public void onHardwareSelected(final String name) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // name must look like id, divider, hardware name: for "12",
                                // divider, "Tracker", hwId is "12" and hwName is "Tracker". A name
                                // without the divider throws, and a non-numeric id makes
                                // Long.valueOf throw.
                                String hwId = name.split(HardwareFragment.HW_SPLIT_DIVIDER)[0];
                                String hwName = name.split(HardwareFragment.HW_SPLIT_DIVIDER)[1];
                                // Choosing the hardware already shown leaves hwWasChanged unset
                                // and skips unitChanged, but its id and name are still stored.
                                if (!hwName.equals(hardwareType.getText().toString())) {
                                    hwWasChanged = true;
                                    unitChanged();
                                }
                                hardwareType.setText(hwName);
                                getArguments().putLong(ARGS_KEY_HARDWARE_ID, Long.valueOf(hwId));
                                getArguments().putString(ARGS_KEY_HARDWARE_NAME, hwName);
                            }
                        });
                    }
                });
                // Swaps the view with id content_container for the picker under the
                // EditUnitFragment class-name tag; the back-stack entry lets Back return to the
                // form.
                fragmentManager.beginTransaction().replace(R.id.content_container, hardwaresFragment, EditUnitFragment.class.getName()).addToBackStack("edit_unit").commit();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored.
        if (resultCode == android.app.Activity.RESULT_OK) {
            // the chooser always reports the same request code, so detect the source from the result
            if (data != null && data.getExtras() != null) {
                // Extras alone mean camera and a data Uri alone means gallery; when both are
                // present, a non-null action means camera. For example, a result with a Uri and no
                // extras is read as gallery.
                requestCode = REQUEST_CAMERA_PICTURE;
            } else if (data != null && (data.getData() != null)) {
                requestCode = REQUEST_GALLERY_PICTURE;
            }
            if (data != null && data.getExtras() != null && data.getData() != null) {
                if (data.getAction() != null) {
                    requestCode = REQUEST_CAMERA_PICTURE;
                } else {
                    requestCode = REQUEST_GALLERY_PICTURE;
                }
            }
            if (requestCode == REQUEST_GALLERY_PICTURE) {
                if (data != null) {
                    Uri selectedImage = data.getData();
                    Bitmap scaledBitmap = getBitmapFromUri(getActivity(), selectedImage);
                    setBitmap(scaledBitmap);
                }
            } else if (requestCode == REQUEST_CAMERA_PICTURE && data != null && data.getExtras() != null) {
                // The camera's "data" extra is a small bitmap, set without further scaling.
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                setBitmap(photo);
            }
        }
    }

    /**
     * Writes the image as PNG to one cache file, temp.png, overwriting any earlier one, then
     * passes it to Unit.updateIcon. An exception here is printed and reported to responseHandler as
     * a failure with code -1.
     */
    protected void uploadIcon(Unit unit, Bitmap image, ResponseHandler responseHandler) {
        FileOutputStream fos = null;
        ByteArrayOutputStream bos = null;
        try {
            // One fixed file name, so each upload overwrites the previous temp.png in the cache
            // directory.
            File file = new File(getActivity().getCacheDir() + "/temp.png");
            bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 does not reduce quality.
            image.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitmapdata = bos.toByteArray();
            fos = new FileOutputStream(file);

            fos.write(bitmapdata);
            if (file != null) {
                unit.updateIcon(file, responseHandler);
            } else {
                Log.e(TAG, "File to upload not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseHandler.onFailure(-1, e);
        } finally {
            // Both streams are flushed and closed whether or not writing succeeded; close errors
            // are only printed.
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Intent getIntentImageFromGallery() {
        Intent intent;
        // Before KitKat the MediaStore image picker is used; from KitKat on, the document picker
        // limited to openable images is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            intent = new Intent();
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }
        return intent;
    }

    public Intent getIntentImageFromCamera() {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    private Bitmap getBitmapFromUri(Context context, Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        Bitmap image = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass reads only the dimensions into outWidth and outHeight, without allocating
            // pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, o);

            // The target is 60 dp on both sides, in pixels for this screen.
            int resizeDemension = (int) UIUtils.dpToPx(60f);
            o.inSampleSize = calculateInSampleSize(o, resizeDemension, resizeDemension);
            o.inJustDecodeBounds = false;

            // Second pass decodes at the sample size; any exception leaves image null, which
            // setBitmap then ignores.
            image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, o);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return image;
    }

    /**
     * Returns the largest power of two that keeps both half-dimensions above the request. For
     * 1000x800 with 150x150, the halves are 500x400: 1 gives 500 and 400, 2 gives 250 and 200, 4
     * gives 125, so the result is 4 and the decoded size is 250x200.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the requested size on both sides keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private void setBitmap(final Bitmap image) {
        // An image that could not be read changes nothing.
        if (image == null) {
            return;
        }
        // post icon
        icon.post(new Runnable() {
            @Override
            public void run() {
                icon.setImageBitmap(image);
            }
        });
        // Kept in arguments so a subclass can read it after view recreation, and use it for
        // uploading.
        getArguments().putParcelable(ARGS_KEY_ICON, image);
        iconWasChanged = true;
        unitChanged();
    }

    protected abstract String getTitle();

    protected abstract View.OnClickListener getActionButtonListener();

    protected abstract String getActionButtonTitle();

    protected abstract void initViews();

    /**
     * Called each time the hardware or icon selection changes.
     */
    protected abstract void unitChanged();

    /**
     * Unit passed on to HardwareFragment; a create form may return none.
     */
    protected abstract Unit getEditUnit();

    protected abstract int getType();

    /**
     * Clears an EditText when a touch is released near its right compound drawable.
     */
    private class ClearEditTextListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            EditText et = (EditText) v;
            // Index 2 of getCompoundDrawables is the right-hand drawable (order: left, top, right,
            // bottom).
            final int Right_Compound_Drawable = 2;

            // A release counts as a clear tap when its x is at least getWidth() minus the drawable
            // width minus 80 px.
            if (event.getAction() == MotionEvent.ACTION_UP &&
                    (event.getX()) >= (et.getWidth() - et.getCompoundDrawables()[Right_Compound_Drawable].getBounds().width() - 80)) {
                et.setText("");
            }
            // Returning false lets the EditText still handle the touch, for focus and cursor
            // placement.
            return false;
        }
    }
}
