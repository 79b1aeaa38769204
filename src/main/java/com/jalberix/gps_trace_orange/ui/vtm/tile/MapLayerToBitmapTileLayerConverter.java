/*
 * Turns a numeric map-layer preference into a VTM raster tile layer for the given map, choosing
 * between the session's GIS render server and the OpenStreetMap tile server. Both kinds of layer
 * share the one tile cache passed in. The render-server layer reads the current user id and base
 * URL from the session singleton when convert runs, so the session needs a current user at that
 * moment.
 */
package com.jalberix.gps_trace_orange.ui.vtm.tile;

import android.content.Context;

import com.wialon.core.Session;

import java.util.Locale;

import org.oscim.android.cache.TileCache;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.map.Map;
import org.oscim.tiling.source.bitmap.BitmapTileSource;

public class MapLayerToBitmapTileLayerConverter{
    /**
     * Screen density is read once at construction and only picks the density parameter sent to the
     * render server.
     */
    private final float density;
    private final Map map;
    private final TileCache tileCache;

    public MapLayerToBitmapTileLayerConverter(Context context, Map map, TileCache tileCache){
        density = context.getResources().getDisplayMetrics().density;
        this.map = map;
        this.tileCache = tileCache;
    }

    public BitmapTileLayer convert(int mapLayer) {
        BitmapTileLayer bitmapTileLayer;
        // Only 12 selects OpenStreetMap; every other value, listed or not, gets the render-server
        // layer.
        switch (mapLayer){
            case 1:
            case 2:
            case 3:
            case 4:
            case 11:
            case 21:
            case 22:
            case 23: {
                bitmapTileLayer = getJalberixTileLayer();
                break;
            }
            case 12: {
                bitmapTileLayer = getOSMTileLayer();
                break;
            }
            default:{
                bitmapTileLayer = getJalberixTileLayer();
                break;
            }
        }

        return bitmapTileLayer;
    }

    private BitmapTileLayer getJalberixTileLayer() {
        // {X}, {Y} and {Z} are left for the tile source to substitute for each tile, while the
        // user id and density constant are fixed when the layer is built.
        String tilePath = String.format(Locale.US,
                "/gis_render/{X}_{Y}_{Z}/%s/tile.png?density=%d&f=512",
                Session.getInstance().getCurrUser().getId().toString(),
                getDensityConstant(density));
        BitmapTileSource tileSource = BitmapTileSource
                .builder().url(Session.getInstance().getBaseGisUrl(Session.GisType.RENDER))
                .tilePath(tilePath)
                .build();
        tileSource.setCache(tileCache);
        return new BitmapTileLayer(map, tileSource);
    }

    private BitmapTileLayer getOSMTileLayer() {
        BitmapTileSource tileSource = BitmapTileSource
                .builder().url("http://a.tile.openstreetmap.org")
                .tilePath("/{Z}/{X}/{Y}.png")
                .build();
        tileSource.setCache(tileCache);
        return new BitmapTileLayer(map, tileSource);
    }

    private static int getDensityConstant(float density) {
        // Buckets density into 1 to 5: for example 1.5 gives 2, 2.625 gives 4 and 3.5 gives 5,
        // while anything above 4 falls back to 1.
        return density <= 1 ? 1 : density <= 1.5 ? 2 : density <= 2 ? 3 : density <= 3 ? 4 : density <= 4 ? 5 : 1;
    }
}
