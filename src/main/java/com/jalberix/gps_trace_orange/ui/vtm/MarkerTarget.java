/*
 * Picasso load target that turns a downloaded image into a unit map marker. On load it draws the
 * background drawable into a new bitmap of the drawable's intrinsic size, crops the image to a
 * circle, and scales it into the area inside the drawable's padding. It then passes both the
 * resulting MarkerSymbol and the merged bitmap to onMarkerReady. Failed and pending loads produce
 * nothing.
 */
package com.jalberix.gps_trace_orange.ui.vtm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.jalberix.gps_trace_orange.utils.BitmapUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.oscim.layers.marker.MarkerSymbol;

public abstract class MarkerTarget implements Target {
    private static Rect padding;
    private Drawable mapMarker;

    public MarkerTarget(Drawable mapMarker, Context context) {
        this.mapMarker = mapMarker;
        // The padding is static: it is read once, from the drawable of the first instance, and
        // reused by every later instance.
        if (padding == null) {
            padding = new Rect();
            mapMarker.getPadding(padding);
        }
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bitmap != null) {
                        Bitmap mergedMarker = Bitmap.createBitmap(mapMarker.getIntrinsicWidth(), mapMarker.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(mergedMarker);
                        mapMarker.draw(canvas);
                        // Inner target rectangle: for a 48x64 drawable with padding 4 on each
                        // side, the image goes into (4,4)-(44,60).
                        int right = mapMarker.getIntrinsicWidth() - padding.right;
                        int bottom = mapMarker.getIntrinsicHeight() - padding.bottom;
                        Bitmap cBitmap = BitmapUtils.getCircularBitmapViaShader(bitmap, Color.WHITE);
                        canvas.drawBitmap(cBitmap, new Rect(0, 0, cBitmap.getWidth(), cBitmap.getHeight()), new Rect(padding.left, padding.top, right, bottom), null);
                        onMarkerReady(Utils.createUnitMarker(mergedMarker), mergedMarker);
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    abstract public void onMarkerReady(MarkerSymbol ms, Bitmap mergedBitmap);
}
