/*
 * Shows tracked units from the current Wialon session as markers on a VTM map, along with an
 * optional own-location layer, and keeps both current. onCreateView builds the map once: click
 * layer, tile layer, marker layer, then listeners on the session, the user and each unit. Unit,
 * user and session callbacks post their work to the fragment's Handler and edit the shared
 * unitMarkers and markerTargets maps and the single open info window, infoWindowMarker. onResume
 * and onPause start and stop the location client. onDestroy removes the session, user and unit
 * listeners.
 */
package com.jalberix.gps_trace_orange.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.jalberix.gps_trace_orange.Constants;
import com.jalberix.gps_trace_orange.R;
import com.jalberix.gps_trace_orange.ui.MainActivity;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseFragment;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseMapFragment;
import com.jalberix.gps_trace_orange.ui.vtm.ExtendedMarkerItem;
import com.jalberix.gps_trace_orange.ui.vtm.MapClickLayer;
import com.jalberix.gps_trace_orange.ui.vtm.MarkerTarget;
import com.jalberix.gps_trace_orange.ui.vtm.SessionEventsCallback;
import com.jalberix.gps_trace_orange.ui.vtm.TextureMapView;
import com.jalberix.gps_trace_orange.ui.vtm.UnitEventsCallback;
import com.jalberix.gps_trace_orange.ui.vtm.UserEventsCallback;
import com.jalberix.gps_trace_orange.ui.vtm.Utils;
import com.jalberix.gps_trace_orange.ui.vtm.tile.MapLayerToBitmapTileLayerConverter;
import com.jalberix.gps_trace_orange.utils.UIUtils;
import com.jalberix.gps_trace_orange.utils.UnitUtils;
import com.squareup.picasso.Picasso;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.item.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.oscim.android.cache.TileCache;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.event.MotionEvent;
import org.oscim.layers.LocationLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.map.Map;

public class VtmMapFragment extends BaseFragment
        implements BaseMapFragment, ItemizedLayer.OnItemGestureListener<MarkerInterface>{
    /**
     * Holds one ExtendedMarkerItem per unit that has a position. It is added to the map's layers
     * only after the first batch of markers has been filled in.
     */
    private ItemizedLayer markersLayer;
    private TextureMapView mapView;
    private LocationLayer myLocationLayer;

    /**
     * Base marker drawable, loaded in onAttach and passed to every VtmMarkerTarget. Its bounds are
     * set to its intrinsic size so it can be drawn directly.
     */
    private static Drawable mapMarker;
    private int[] mapsLayersEntries;
    
    private TileCache mCache;


    /**
     * Created in onCreateView, so every callback that posts to it assumes the view has been built
     * at least once.
     */
    private Handler handler;

    /**
     * Holds a tile-layer change that arrived while the map view was paused. onResume runs it once,
     * and it clears itself afterwards.
     */
    private Runnable updateMapLayerRunnable;
    private GoogleApiClient googleApiClient;
    /**
     * Map with relations Unit -> MarkerItem
     */
    private java.util.Map<Unit, ExtendedMarkerItem> unitMarkers = new HashMap<>();
    /**
     * Map with relations Unit -> MarkerTarget
     */
    private java.util.Map<Unit, VtmMarkerTarget> markerTargets = new HashMap<>();
    /**
     * The only marker whose info window is open, or null when none is open. Tap, click, delete and
     * unit-update handlers all read it or reset it.
     */
    private ExtendedMarkerItem infoWindowMarker;
    private Map map;
    private final UnitEventsCallback unitEventsCallback = new UnitEventsCallbackImpl();
    private final UserEventsCallback userEventsCallback = new UserEventsCallbackImpl();
    private final SessionEventsCallback sessionEventsCallback = new SessionEventsCallbackImpl();
    private View locationButton;
    private View mRootView;
    /**
     * -1 means no tile layer has been inserted yet; after the first initMapLayer it is 1, the
     * fixed slot the tile layer occupies.
     */
    private int tileLayerIndex = -1;
    /**
     * Padding reported by the host through setMapPadding. Only bottomPadding is used, by the
     * location button and by the centering methods.
     */
    private int topPadding;
    private int leftPadding;
    private int rightPadding;
    private int bottomPadding;
    /**
     * Last known own position, used when centering the map on my location
     */
    private final MapPosition myMapPosition = new MapPosition();
    /**
     * Unit icon size in pixels, 60 dp scaled by screen density; for example density 2.0 gives 120
     * px.
     */
    private int imageSize;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mapMarker = getResources().getDrawable(R.drawable.map_marker);
        mapMarker.setBounds(0, 0, mapMarker.getIntrinsicWidth(), mapMarker.getIntrinsicHeight());

        mapsLayersEntries = getResources().getIntArray(R.array.google_maps_layers_entries);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view re-creation, so the map, layers and listeners are set
        // up only the first time. The location button below is looked up and padded on every call.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_maps_forge, container, false);

            imageSize = (int) (60 * getResources().getDisplayMetrics().density);
            handler = new Handler();
            tileLayerIndex = -1;

            mapView = (TextureMapView) mRootView.findViewById(R.id.mapView);
            map = mapView.map();

            // The click layer is added before initMapLayer runs, so it sits ahead of the tile
            // layer, which is inserted at position 1.
            map.layers().add(new MapClickCallback(map));

            initMapLayer();

            markersLayer = new ItemizedLayer(map,
                    new MarkerSymbol(AndroidGraphics.drawableToBitmap(getResources(), R.drawable.map_marker),
                            MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true));

            // Marker creation is posted to the handler, so markersLayer must exist before this
            // call; it is also why the marker layer ends up after the tile layer in the list.
            updateUnitsOnMap(true);
            Session.getInstance().addListener(sessionEventsCallback);
            User user = Session.getInstance().getCurrUser();
            userEventsCallback.register(user);

            // The location layer is built disabled and not added to the map;
            // LocationButtonClickListener adds it or removes it on each tap.
            myLocationLayer = new LocationLayer(map);
            myLocationLayer.locationRenderer.setShader("location_1_reverse");
            myLocationLayer.setEnabled(false);

            markersLayer.setOnItemGestureListener(this);
        }

        locationButton = mRootView.findViewById(R.id.my_location_button);
        locationButton.setOnClickListener(new LocationButtonClickListener());
        updateLocationButtonPadding();

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        mapView.onResume();
        // Runs any layer change held back while paused, then redraws again after 50 ms so the map
        // is refreshed once the view has settled.
        map.updateMap(true);
        if (updateMapLayerRunnable != null) {
            updateMapLayerRunnable.run();
        }

        if (mActivity != null) {
            ((MainActivity) mActivity).setBottomMenuVisibility(true);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                map.updateMap(true);
            }
        }, 50);

        // Opens a new location client on every resume; onPause disconnects it, so fixes arrive
        // only while the fragment is shown.
        startListeningLocationUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();

        mapView.onPause();

        if (mActivity != null) {
            ((MainActivity) mActivity).setBottomMenuVisibility(false);
        }

        stopListeningLocationUpdates();
    }

    @Override
    public void onDestroy() {
        // mapView and mCache are null-checked because onCreateView may never have run before the
        // fragment is destroyed.
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (mCache != null) {
            mCache.dispose();
        }
        // The listeners added when the map view was made go with the fragment.
        Session.getInstance().removeListener(sessionEventsCallback);
        userEventsCallback.unregister(Session.getInstance().getCurrUser());
        // Unregisters every unit now in the session, matching the registration done in
        // updateUnitsOnMap.
        Collection<Unit> units = Session.getInstance().getItems(Unit.class);
        if (units != null) {
            for (Unit u : units) {
                unitEventsCallback.unregister(u);
            }
        }

        super.onDestroy();
    }

    private void startListeningLocationUpdates() {
        // Any client still connected or connecting is dropped first, so only one client at a time
        // feeds fixes to myLocationLayer.
        if (googleApiClient != null && (googleApiClient.isConnected() || googleApiClient.isConnecting())) {
            googleApiClient.disconnect();
        }

        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(new ClientConnectionCallbacks())
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    private void stopListeningLocationUpdates() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    @SuppressLint("DefaultLocale")
    public void initMapLayer() {
        try {
            map.getEventLayer().enableRotation(false);

            User user = Session.getInstance().getCurrUser();
            // The tile source is chosen from the user's stored map layer. Nothing happens without
            // a current user, and any exception is printed and swallowed, leaving the old layer in
            // place.
            int mapLayer = UnitUtils.getUserMapLayer();

            if (user != null) {
                // Each map layer gets its own cache file; layer 3, for example, uses "tile_3.db".
                // The size passed below is 512 × 1024 = 524288.
                mCache = new TileCache(getActivity(), null, String.format("tile_%d.db", mapLayer));
                mCache.setCacheSize(512 * (1 << 10));

                MapLayerToBitmapTileLayerConverter converter = new MapLayerToBitmapTileLayerConverter(getActivity(), map, mCache);
                BitmapTileLayer layer = converter.convert(mapLayer);

                // On a repeated call the old tile layer at position 1 is removed before the new
                // one goes into the same slot, so layer order is kept.
                if (tileLayerIndex != -1) {
                    map.layers().remove(1);
                }
                map.layers().add(1, layer);

                tileLayerIndex = 1;

                // Clears tiles drawn from the previous source before the redraw.
                map.clearMap();
                map.updateMap(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMapPadding(int l, int t, int r, int b) {
        this.leftPadding = l;
        this.topPadding = t;
        this.rightPadding = r;
        this.bottomPadding = b;

        // The stored values are applied to the button only when the view exists and the fragment
        // is attached, because getResources needs an attached fragment.
        if (locationButton != null && isAdded()) {
            updateLocationButtonPadding();
        }
    }

    private void updateLocationButtonPadding() {
        int defaultPaddingRight = (int) getResources().getDimension(R.dimen.my_location_button_padding);
        // The button is lifted by the map's bottom padding plus the default dimen, so it stays
        // above whatever covers the bottom of the map.
        int defaultPaddingBottom = bottomPadding + (int) getResources().getDimension(R.dimen.my_location_button_padding);
        locationButton.setPadding(0, 0, defaultPaddingRight, defaultPaddingBottom);
    }

    @Override
    public void centerMap(double lat, double lng) {

    }

    @Override
    public void centerMapWithMarkerPadding(double lat, double lng) {
        Point point = new Point();
        // Converts the point to screen pixels, then shifts the map by the gap between that pixel
        // and the centre of the area above bottomPadding. For example, a 1920 px screen with 200
        // px bottom padding gives a target y of 860.
        map.viewport().toScreenPoint(new GeoPoint(lat, lng), false, point);
        int screenHeight = Utils.getScreenHeight(getActivity());
        int centerY = (screenHeight - bottomPadding) / 2;
        int itemScreenY = (int) point.getY();
        int screenCenterX = Utils.getScreenWidth(getActivity()) / 2;
        map.viewport().moveMap((int) (screenCenterX - point.getX()), centerY - itemScreenY);
        map.updateMap(true);
    }

    @Override
    public void centerMapWithCustomPadding(double lat, double lng, int l, int t, int r, int b) {
        Point point = new Point();
        map.viewport().toScreenPoint(new GeoPoint(lat, lng), false, point);
        int screenHeight = Utils.getScreenHeight(getActivity());
        // Centres within the box left after all four paddings. For example, height 1900 with t=100
        // and b=300 gives y = 100 + 1500/2 = 850; x is worked out the same way from l and r.
        int centerY = t + (screenHeight - t - b) / 2;
        int itemScreenY = (int) point.getY();
        int screenCenterX = l + (Utils.getScreenWidth(getActivity()) - l - r) / 2;
        map.viewport().moveMap((int) (screenCenterX - point.getX()), centerY - itemScreenY);
        map.updateMap(true);
    }

    private void updateUnitsOnMap(final boolean shouldAlignZoom) {
        try {
            // Runs on the handler after onCreateView returns. For each session unit, it registers
            // the unit's event callback and, only if the unit has a position, creates its marker
            // and starts loading its icon.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int imageSize = (int) (60 * getResources().getDisplayMetrics().density);

                    Collection<Unit> units = Session.getInstance().getItems(Unit.class);
                    if (units != null) {
                        for (final Unit u : units) {
                            unitEventsCallback.register(u);

                            UnitUtils.Position position = UnitUtils.getPositionFromMessageParams(u);
                            if (position != null) {
                                ExtendedMarkerItem markerItem = new ExtendedMarkerItem(new GeoPoint(position.getLat(), position.getLon()));
                                unitMarkers.put(u, markerItem);

                                VtmMarkerTarget target = new VtmMarkerTarget(markerItem);
                                markerTargets.put(u, target);

                                markerItem.setRelatedObject(u);

                                // Picasso loads the unit icon into the target;
                                // VtmMarkerTarget.onMarkerReady then applies the merged symbol and
                                // redraws.
                                Picasso.with(getActivity())
                                        .load(u.getIconUrl(imageSize))
                                        .into(target);

                                markersLayer.addItem(markerItem);
                            }
                        }

                        // The marker layer is added only when the session returns a unit
                        // collection, and only after all items are in it.
                        map.layers().add(markersLayer);
                        // Only the first load aligns zoom; later additions through addMarkerOnMap
                        // leave the view alone.
                        if (shouldAlignZoom) {
                            alignZoom();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upper zoom limit for every automatic centring: unit fit, single unit and own location.
     */
    private static final int MAX_MAP_CENTER_ZOOM = 14;

    private void alignZoom() {
        try {
            // The user's stored "center map on" setting chooses a case. Entry 0 means own
            // location, and entry 1, also the default when nothing is stored, means fit all
            // markers. Any other value is read as a unit id whose marker is centred at zoom 14.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        String[] mCenterOnMapEntries = getResources().getStringArray(R.array.center_map_on_entries);
                        String centerMapOn = Session.getInstance().getCurrUser().getCustomProperty(Constants.MOBILE_CENTER_MAP_ON_KEY, mCenterOnMapEntries[1]);

                        if (centerMapOn != null) {
                            if (centerMapOn.equals(mCenterOnMapEntries[0])) {
                                // Centring on own location waits 100 ms, giving the location
                                // client time to fill in myMapPosition.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        centerOnMyLocation();
                                    }
                                }, 100);
                            } else if (centerMapOn.equals(mCenterOnMapEntries[1])) {
                                List<GeoPoint> geopoints = new ArrayList<>();

                                for (MarkerInterface i : markersLayer.getItemList()) {
                                    geopoints.add(((MarkerItem) i).geoPoint);
                                }
                                // Without any unit position there is nothing to fit.
                                if (geopoints.isEmpty()) {
                                    return;
                                }

                                BoundingBox bbox = new BoundingBox(geopoints);

                                MapPosition p = new MapPosition();
                                // The map is first fitted to the box around all markers, so the
                                // corners below can be turned into screen pixels at that zoom.
                                p.setByBoundingBox(bbox, mapView.getWidth(), mapView.getHeight());
                                // The zoom computed from the box is capped at MAX_MAP_CENTER_ZOOM
                                // (14), so close units are not zoomed in further.
                                p.setZoomLevel(Math.min(p.getZoomLevel(), MAX_MAP_CENTER_ZOOM));
                                map.viewport().setMapPosition(p);

                                /**
                                 * adjust bounding box after applying new MapPosition
                                 */
                                double minLat = bbox.getMinLatitude();
                                double minLon = bbox.getMinLongitude();
                                double maxLat = bbox.getMaxLatitude();
                                double maxLon = bbox.getMaxLongitude();

                                Point pMin = new Point();
                                Point pMax = new Point();

                                map.viewport().toScreenPoint(new GeoPoint(minLat, minLon), false, pMin);
                                map.viewport().toScreenPoint(new GeoPoint(maxLat, maxLon), false, pMax);

                                // Each corner is pushed outward on screen: the south-west one 36
                                // dp left and 72 dp down, the north-east one 36 dp right and 72 dp
                                // up. The widened box then leaves room for marker icons, which
                                // hang above their points.
                                pMin.x = pMin.x - UIUtils.dpToPx(36);
                                pMin.y = pMin.y + UIUtils.dpToPx(72);

                                pMax.x = pMax.x + UIUtils.dpToPx(36);
                                pMax.y = pMax.y - UIUtils.dpToPx(72);

                                final GeoPoint gMin = map.viewport().fromScreenPoint((float) pMin.x, (float) pMin.y);
                                final GeoPoint gMax = map.viewport().fromScreenPoint((float) pMax.x, (float) pMax.y);

                                // A second fit over the widened box, with the same cap at 14,
                                // gives the final position.
                                BoundingBox bbox2 = new BoundingBox(new ArrayList<GeoPoint>() {{
                                    add(gMin);
                                    add(gMax);
                                }});

                                MapPosition p2 = new MapPosition();
                                p2.setByBoundingBox(bbox2, mapView.getWidth(), mapView.getHeight());
                                p2.setZoomLevel(Math.min(p2.getZoomLevel(), MAX_MAP_CENTER_ZOOM));
                                map.viewport().setMapPosition(p2);

                                map.updateMap(true);
                            } else {
                                // Reaching this branch means the setting holds a unit id. A unit
                                // that is missing, not a Unit, or without a marker leaves the map
                                // unchanged.
                                int unitId = Integer.valueOf(centerMapOn);
                                Item item = Session.getInstance().getItem(unitId);
                                if (item != null && item instanceof Unit) {
                                    MarkerItem markerItem = unitMarkers.get(item);
                                    if (markerItem != null && markerItem.geoPoint != null) {
                                        // The scale of 1.0 is overwritten at once by
                                        // setZoomLevel(14).
                                        MapPosition mapPosition = new MapPosition(markerItem.geoPoint.getLatitude(), markerItem.geoPoint.getLongitude(), 1.0);
                                        mapPosition.setZoomLevel(MAX_MAP_CENTER_ZOOM);
                                        map.setMapPosition(mapPosition);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void centerMarkerItem(MarkerItem item) {
        Point point = new Point();
        map.viewport().toScreenPoint(item.geoPoint, false, point);
        int screenHeight = Utils.getScreenHeight(getActivity());
        int screenWidth = Utils.getScreenWidth(getActivity());
        // Same centring as centerMapWithMarkerPadding, but the map is not redrawn here; the
        // caller, onItemSingleTapUp, does that.
        int centerY = (screenHeight - bottomPadding) / 2;
        int itemScreenY = (int) point.getY();
        int itemScreenX = (int) point.getX();
        int screenCenterX = screenWidth / 2;
        map.viewport().moveMap(screenCenterX - itemScreenX, centerY - itemScreenY);
    }

    private void centerOnMyLocation() {
        // Before the first fix, myMapPosition still holds its default values.
        map.setMapPosition(myMapPosition);
    }

    @Override
    public boolean onItemSingleTapUp(int index, MarkerInterface marker) {
        MarkerItem item = (MarkerItem) marker;
        // Tapping the marker that already shows its window changes nothing. Tapping another marker
        // closes the old window, opens the new one and centres the new marker.
        if (infoWindowMarker != null) {
            if (infoWindowMarker == item) {
                return true;
            } else {
                infoWindowMarker.closeInfoWindow();
            }
        }
        infoWindowMarker = (ExtendedMarkerItem) item;
        infoWindowMarker.openInfoWindow(getActivity(), null);
        centerMarkerItem(item);
        markersLayer.update();
        map.updateMap(true);

        // The address is looked up in the background; AddressesCallback keeps it only if this
        // marker still owns the open window when the result comes back.
        UnitUtils.resolveAddress(infoWindowMarker.getRelatedObject(),
                UnitUtils.getPositionFromMessageParams(infoWindowMarker.getRelatedObject()),
                new AddressesCallback());
        return true;
    }

    public static Bitmap viewToBitmap(Context c, View view) {
        // Lays the view out at its current measured size, turns on the drawing cache just long
        // enough to build a bitmap from it, then returns that through drawableToBitmap.
        view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()),
                View.MeasureSpec.getSize(view.getMeasuredHeight()));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);

        BitmapDrawable bitmapDrawable = new BitmapDrawable(c.getResources(),
                Bitmap.createBitmap(view.getDrawingCache()));

        view.setDrawingCacheEnabled(false);

        return drawableToBitmap(bitmapDrawable);
    }

    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap;

        // A BitmapDrawable that already holds a bitmap is returned as it is. Anything else is
        // drawn onto a new ARGB_8888 canvas of the drawable's intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        // A drawable without a positive intrinsic size gets a 1×1 bitmap.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public boolean onItemLongPress(int index, MarkerInterface item) {
        // Returning false leaves long presses to other handlers.
        return false;
    }

    /**
     * Picasso target tied to one marker. It receives the base symbol and the icon merged onto
     * mapMarker, stores both on the item and redraws the marker layer.
     */
    private class VtmMarkerTarget extends MarkerTarget{
        private final MarkerItem markerItem;

        public VtmMarkerTarget(MarkerItem markerItem) {
            super(mapMarker, mActivity);
            this.markerItem = markerItem;
        }
        @Override
        public void onMarkerReady(MarkerSymbol markerSymbol, Bitmap mergedMarker) {
            ((ExtendedMarkerItem) markerItem).setBaseMarkerSymbol(markerSymbol);
            ((ExtendedMarkerItem) markerItem).setMergedMarkerBitmap(mergedMarker);

            // If this marker's window is open, the window is reopened so it uses the new symbol.
            // When the unit has no position the method returns early, skipping the layer update
            // and redraw.
            if (markerItem.equals(infoWindowMarker)) {
                UnitUtils.Position position = UnitUtils.getPositionFromMessageParams(infoWindowMarker.getRelatedObject());
                if (position == null) {
                    return;
                }

                infoWindowMarker.openInfoWindow(getActivity(), null);
                updateShownInfoWindow(position);
            }

            markersLayer.update();
            map.updateMap(true);
        }
    }

    private class MapClickCallback extends MapClickLayer {
        public MapClickCallback(Map map) {
            super(map);
        }

        @Override
        public void onMapClick(MotionEvent e) {
            // A click on empty map closes any open info window and clears infoWindowMarker.
            if (infoWindowMarker != null) {
                infoWindowMarker.closeInfoWindow();
                infoWindowMarker = null;
                markersLayer.update();
                map.updateMap(true);
            }
        }
    }


    private boolean isInfoWindowShown(ExtendedMarkerItem markerItem) {
        // Null-safe: a unit without a marker never counts as showing its window.
        return markerItem != null && markerItem.equals(infoWindowMarker);
    }

    /**
     * Builds one unit's marker the same way updateUnitsOnMap does, both map entries included, for
     * units that first get a position after the initial load.
     */
    private void addMarkerOnMap(final Unit u, UnitUtils.Position position) {
        ExtendedMarkerItem markerItem = new ExtendedMarkerItem(new GeoPoint(position.getLat(), position.getLon()));
        unitMarkers.put(u, markerItem);

        VtmMarkerTarget target = new VtmMarkerTarget(markerItem);
        markerTargets.put(u, target);

        markerItem.setRelatedObject(u);

        Picasso.with(getActivity())
                .load(u.getIconUrl(imageSize))
                .into(target);

        markersLayer.addItem(markerItem);
    }

    /**
     * Moves the open window's marker to the given position and asks for its address again. A null
     * position would fail when read, so callers are expected to pass a position the unit has.
     */
    private void updateShownInfoWindow(UnitUtils.Position position) {
        infoWindowMarker.openInfoWindow(getActivity(), null);
        infoWindowMarker.geoPoint = new GeoPoint(position.getLat(), position.getLon());
        UnitUtils.resolveAddress(infoWindowMarker.getRelatedObject(),
                UnitUtils.getPositionFromMessageParams(infoWindowMarker.getRelatedObject()),
                new AddressesCallback());
    }

    private class UnitEventsCallbackImpl extends UnitEventsCallback {
        @Override
        public void onChangeMessageParams(final Unit u) {
            if (u != null && isAdded()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UnitUtils.Position position = UnitUtils.getPositionFromMessageParams(u);
                        if (position != null) {
                            ExtendedMarkerItem markerItem = unitMarkers.get(u);
                            if (markerItem == null) {
                                addMarkerOnMap(u, position);
                            } else {
                                markersLayer.removeItem(markerItem);
                                // With the window open, updateShownInfoWindow moves the point and
                                // refreshes the address. Otherwise the point is set here and the
                                // icon is reloaded through the unit's existing target.
                                if (isInfoWindowShown(markerItem)) {
                                    updateShownInfoWindow(position);
                                } else {
                                    VtmMarkerTarget target = markerTargets.get(u);
                                    markerItem.geoPoint = new GeoPoint(position.getLat(), position.getLon());

                                    Picasso.with(getActivity())
                                            .load(u.getIconUrl(imageSize))
                                            .into(target);
                                }
                                markersLayer.addItem(markerItem);
                            }
                            markersLayer.update();
                            map.updateMap(true);
                            map.render();
                        }
                    }
                });
            }
        }

        @Override
        public void onChangeIcon(final Unit u) {
            // The icon is reloaded only for units that already have a target; units still without
            // a position are skipped.
            if (u != null && isAdded()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (markerTargets.containsKey(u)) {
                            VtmMarkerTarget target = markerTargets.get(u);
                            Picasso.with(getActivity())
                                    .load(u.getIconUrl(imageSize))
                                    .into(target);
                        }
                    }
                });
            }
        }

        @Override
        public void onChangeName(final Unit unit) {
            // Only the open window has to reflect a name change; other markers show no name here.
            if (unit != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isInfoWindowShown(unitMarkers.get(unit))) {
                            UnitUtils.Position position = UnitUtils.getPositionFromMessageParams(unit);
                            updateShownInfoWindow(position);
                        }
                    }
                });
            }
        }

        @Override
        public void onItemDeleted(final Unit unit) {
            // Both maps and the layer lose the unit, and the open-window reference is cleared if
            // it pointed at the deleted marker.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (unitMarkers != null && unitMarkers.containsKey(unit)) {
                        MarkerItem item = unitMarkers.get(unit);
                        markersLayer.removeItem(item);
                        markerTargets.remove(unit);
                        unitMarkers.remove(unit);
                        if (item.equals(infoWindowMarker)) {
                            infoWindowMarker = null;
                        }
                    }
                }
            });
        }
    }

    private class SessionEventsCallbackImpl extends SessionEventsCallback {
        @Override
        public void onSessionEvent() {
            // On any session event, the open window, if there is one, is refreshed with its unit's
            // current position and address.
            if (unitMarkers != null && unitMarkers.size() > 0 && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (infoWindowMarker == null || unitMarkers == null) {
                            return;
                        }

                        for (ExtendedMarkerItem item : unitMarkers.values()) {
                            if (isInfoWindowShown(item)) {
                                UnitUtils.Position p = UnitUtils.getPositionFromMessageParams(item.getRelatedObject());
                                updateShownInfoWindow(p);
                                break;
                            }
                        }
                    }
                });
            }
        }
    }

    private class UserEventsCallbackImpl extends UserEventsCallback {
        @Override
        public void onChangeCustomProperty(Object o) {
            // Only a change to the map layer property matters here. While the map is paused, the
            // switch is stored for onResume rather than applied.
            if (o instanceof String && o.equals(Constants.MOBILE_MAP_LAYER_KEY)) {
                if (mapView.isPaused()) {
                    updateMapLayerRunnable = new Runnable() {
                        @Override
                        public void run() {
                            initMapLayer();
                            updateMapLayerRunnable = null;
                        }
                    };
                } else {
                    initMapLayer();
                }
            }
        }

        @Override
        public void onChangeMeasureUnits(Object o) {
            // A change of measurement units refreshes the open info window so its text is rebuilt.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (infoWindowMarker == null || unitMarkers == null) {
                        return;
                    }

                    for (ExtendedMarkerItem item : unitMarkers.values()) {
                        if (isInfoWindowShown(item)) {
                            UnitUtils.Position p = UnitUtils.getPositionFromMessageParams(item.getRelatedObject());
                            updateShownInfoWindow(p);
                            break;
                        }
                    }
                }
            });
        }
    }

    private class LocationButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // On Android 6.0 and later, without fine location permission, the first tap only asks
            // for it; the user has to tap again once it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                    return;
                }
            }

            // Each tap flips the location layer. Turning it on adds it to the map and jumps to the
            // last known own position.
            if (myLocationLayer.isEnabled()) {
                myLocationLayer.setEnabled(false);
                map.layers().remove(myLocationLayer);
            } else {
                myLocationLayer.setEnabled(true);
                map.layers().add(myLocationLayer);
                centerOnMyLocation();
            }
            map.updateMap(true);
        }
    }

    private class ClientConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle bundle) {
            try {

                // The last known fix, which may be null, is applied at once; later fixes come
                // through the listener handed to Utils.requestLocationUpdates.
                Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                updateMyPositionFromLocation(location);

                Utils.requestLocationUpdates(googleApiClient, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        updateMyPositionFromLocation(location);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {

        }

        private void updateMyPositionFromLocation(Location location) {
            if (location != null) {
                myLocationLayer.setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                // Copies the current map position first, so centring on own location later changes
                // only the centre and the zoom, which is set to 14.
                map.getMapPosition(myMapPosition);
                myMapPosition.setPosition(location.getLatitude(), location.getLongitude());
                myMapPosition.setZoomLevel(MAX_MAP_CENTER_ZOOM);
            }
        }
    }

    private class AddressesCallback implements UnitUtils.AddressesCallbacks {
        @Override
        public void onAddressResolved(final Unit unit, final String address) {
            // Results are dropped when the fragment is detached, when no window is open, or when
            // the open window now belongs to another unit, so a late reply cannot overwrite the
            // current one.
            if (getActivity() == null
                    || infoWindowMarker == null
                    || !unit.equals(infoWindowMarker.getRelatedObject())) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    infoWindowMarker.openInfoWindow(getActivity(), address);
                    markersLayer.update();
                }
            });
        }
    }
}
