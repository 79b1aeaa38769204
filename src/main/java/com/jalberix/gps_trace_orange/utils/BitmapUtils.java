package com.jalberix.gps_trace_orange.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.jalberix.gps_trace_orange.ui.fragments.base.BaseUnitFragment;

/**
 * Bitmap helpers: sampled decoding of large resources and round icons.
 */
public class BitmapUtils {

    /**
     * Two-pass decode: bounds first, then a downsampled decode no smaller than the requested size
     * (see BaseUnitFragment.calculateInSampleSize). For example, a 2000x3000 image asked for at
     * 480x800 decodes with inSampleSize 2, to 1000x1500.
     *
     * @return the bitmap, or null if the resource cannot be decoded as one
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled, and no pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = BaseUnitFragment.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Crops the bitmap to a circle through a BitmapShader. The result is a square as wide as the
     * bitmap's shorter side, transparent outside the circle; inside, the bitmap's centre square is
     * drawn over a disc of the given colour, which shows through transparent pixels. For example,
     * a 120x80 bitmap gives an 80x80 result showing its columns 20 to 99.
     *
     * @param bitmap          the source, left unchanged
     * @param backgroundColor colour of the disc behind the image
     */
    public static Bitmap getCircularBitmapViaShader(Bitmap bitmap, int backgroundColor) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = Math.min(width, height);
        float radius = size / 2f;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);
        canvas.drawCircle(radius, radius, radius, backgroundPaint);

        // The shader is moved so that the bitmap's centre square lies under the circle.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(width - size) / 2f, -(height - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setShader(shader);
        canvas.drawCircle(radius, radius, radius, bitmapPaint);

        return output;
    }
}
