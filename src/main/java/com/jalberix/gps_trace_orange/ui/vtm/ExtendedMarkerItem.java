/*
 * Map marker that carries a Unit payload and swaps its symbol between a base marker and an
 * info-window image. setBaseMarkerSymbol must be called before closeInfoWindow so there is a
 * symbol to restore, and the bitmap given to setMergedMarkerBitmap is handed to the info-window
 * builder.
 */
package com.jalberix.gps_trace_orange.ui.vtm;

import android.content.Context;
import android.graphics.Bitmap;

import com.wialon.item.Unit;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class ExtendedMarkerItem extends MarkerItem {
    private Unit payload = null;
    private MarkerSymbol baseMarkerSymbol;
    private Bitmap mergedMarker;

    public ExtendedMarkerItem(GeoPoint pt) {
        super(null, null, pt);
        this.payload = null;
    }

    public void setRelatedObject(Unit obj) {
        this.payload = obj;
    }

    public Unit getRelatedObject() {
        return this.payload;
    }

    public void setBaseMarkerSymbol(MarkerSymbol ms) {
        this.baseMarkerSymbol = ms;
        setMarker(ms);
    }

    public void setMergedMarkerBitmap(Bitmap bmp) {
        this.mergedMarker = bmp;
    }

    public void openInfoWindow(Context context, String addressText) {
        Bitmap infoWindowBitmap = Utils.createInfoWindow(context, payload, addressText, mergedMarker);
        // When no info-window image is built, the current symbol is kept unchanged.
        if (infoWindowBitmap == null) return;
        MarkerSymbol ms = Utils.createUnitMarker(infoWindowBitmap);
        setMarker(ms);
    }

    public void closeInfoWindow() {
        setMarker(baseMarkerSymbol);
    }
}
