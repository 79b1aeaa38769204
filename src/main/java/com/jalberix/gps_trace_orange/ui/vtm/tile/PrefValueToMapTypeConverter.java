/*
 * Maps a stored map-type preference number to a type string: Mapbox style ids for 21 to 23,
 * single-letter codes for 1 to 4, and an empty string for 11, 12 and any unknown value.
 */
package com.jalberix.gps_trace_orange.ui.vtm.tile;

import java.util.HashMap;

public class PrefValueToMapTypeConverter {
    private static final HashMap<Integer, String> mapBoxTypes = new HashMap<Integer, String>() {
        {
            put(11, "");
            put(12, "");
            put(21, "mapbox.streets");
            put(22, "mapbox.satellite");
            put(23, "mapbox.streets-satellite");

            put(1, "m");
            put(2, "s");
            put(3, "t");
            put(4, "y");
        }
    };

    public String convert(int prefValue) {
        String result;
        // Unknown keys and keys 11 and 12 all yield empty text, so a caller cannot tell them
        // apart.
        if (!mapBoxTypes.containsKey(prefValue)) {
            result = "";
        } else {
            result = mapBoxTypes.get(prefValue);
        }
        return result;
    }
}
