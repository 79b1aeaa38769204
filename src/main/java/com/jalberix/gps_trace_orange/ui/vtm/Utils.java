/*
 * Collects small static helpers for the vector map screen: a marker symbol from a unit icon, a
 * fused location subscription, screen size lookups, an info-window bitmap built from a unit's
 * name, address, photo and last position, and a Mapbox raster tile URL provider. The helpers share
 * no state with each other. createInfoWindow reads the current server time from the session
 * singleton and hands the filled view to the map fragment to be drawn into a bitmap.
 */
package com.jalberix.gps_trace_orange.ui.vtm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.fragments.VtmMapFragment;
import com.jalberix.gps_trace_orange.utils.TimeUtils;
import com.jalberix.gps_trace_orange.utils.UnitUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.layers.marker.MarkerSymbol;

public class Utils {
    /**
     * Anchors the bitmap at its bottom centre, so the tip of the icon sits on the unit's
     * coordinate rather than the icon's middle.
     */
    public static MarkerSymbol createUnitMarker(Bitmap unitIcon) {
        return new MarkerSymbol((new AndroidBitmap(unitIcon)), MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
    }

    public static void requestLocationUpdates(GoogleApiClient googleApiClient, LocationListener listener) {
        LocationRequest mLocationRequest = new LocationRequest();
        // Updates are requested every 2000 ms but may arrive as often as every 1000 ms when fixes
        // become available sooner.
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, listener);
    }

    public static int getScreenHeight(Activity context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static int getScreenWidth(Activity context) {
        return getDisplayMetrics(context).widthPixels;
    }

    /**
     * Fills a fresh metrics object from the activity's default display on each call; nothing is
     * cached, so a rotation shows up on the next call.
     */
    private static DisplayMetrics getDisplayMetrics(Activity context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Returns null if inflation, a view lookup or drawing the view throws, after asking the VM to
     * collect garbage, so callers must handle a null bitmap.
     */
    public static Bitmap createInfoWindow(Context context, Unit u, String address, Bitmap image) {
        Bitmap bitmap = null;
        View v;
        try {
            v = LayoutInflater.from(context).inflate(R.layout.view_focused_marker, null, false);

            ((TextView) v.findViewById(R.id.unitNameTextView)).setText(u.getName());

            // A null or empty address leaves the layout's own text in place.
            if (!TextUtils.isEmpty(address)) {
                ((TextView) v.findViewById(R.id.addressTextView)).setText(address);
            }

            if (image != null) {
                ((ImageView) v.findViewById(R.id.imageView)).setImageBitmap(image);
            }

            final UnitUtils.Position position = UnitUtils.getPositionFromMessageParams(u);

            // Without a decoded position, the time, height and speed fields keep their layout
            // defaults; the age is passed to getTimeAgo as server time and fix time, both in
            // seconds.
            if (position != null) {
                ((TextView) v.findViewById(R.id.timeTextView)).setText(
                        TimeUtils.getTimeAgo(context,
                                                         Session.getInstance().getServerTime(),
                                                         position.getTime()));
                ((TextView) v.findViewById(R.id.heightTextView)).setText(
                        UnitUtils.getFormattedAltitude(position.getAltitude(), context.getResources()));
                ((TextView) v.findViewById(R.id.speedTextView)).setText(
                        UnitUtils.getFormattedSpeed(position.getSpeed(), context.getResources()));
            }

            bitmap = VtmMapFragment.viewToBitmap(context, v);
        } catch (final Exception e) {
            System.gc();
        }
        return bitmap;
    }

    public static class MapBoxTileProvider extends UrlTileProvider {
        private static String URL = "https://api.mapbox.com/v4/%s/%d/%d/%d@2x.png?access_token=%s";
        private String mMapId;
        private String mToken;

        public MapBoxTileProvider(String id, String token) {
            super(512, 512);
            mMapId = id;
            mToken = token;
        }

        @Override
        public URL getTileUrl(int x, int y, int z) {
            String url = String.format(Locale.US, URL, mMapId, z, x, y, mToken);
            try {
                return new URL(url);
            } catch (MalformedURLException e) {
                // Rethrown as an unchecked error because getTileUrl cannot declare
                // MalformedURLException.
                throw new AssertionError(e);

            }
        }
    }
}
