// Stand-in for the tracking server's SDK (the real one is not to be had): written from the app's calls only.
package com.wialon.util;

import com.google.gson.JsonParser;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.remote.handlers.ResponseHandler;

/** Address lookup on the server. */
public class Gis {
    /** Settings sent with every getLocations call. */
    public static class geocodingParams {
        /** Address levels, one per 4 bits from the lowest (see getLevelFlags). */
        public static int flags = getLevelFlags(3, 4, 5, 0, 0);
        /** Beyond this many km from a city's centre the address says how far it is. 0: no limit. */
        public static int city_radius;
        public static int dist_from_unit;
    }

    /**
     * Packs the address parts, in the order wanted, one per 4 bits: 1 country, 2 region, 3 city,
     * 4 street, 5 house number, 0 none.
     */
    public static int getLevelFlags(int l1, int l2, int l3, int l4, int l5) {
        return (l1 & 0xf) | (l2 & 0xf) << 4 | (l3 & 0xf) << 8 | (l4 & 0xf) << 12 | (l5 & 0xf) << 16;
    }

    /**
     * coords: a JSON array of {"lon":..,"lat":..}. The reply is a JSON array with one address per
     * position, in the same order.
     */
    public static void getLocations(String coords, ResponseHandler handler) {
        RemoteHttpClient.getInstance().call("gis/get_locations", RemoteHttpClient.params(
                "coords", JsonParser.parseString(coords), "flags", geocodingParams.flags,
                "city_radius", geocodingParams.city_radius, "dist_from_unit", geocodingParams.dist_from_unit),
                handler, null);
    }
}
