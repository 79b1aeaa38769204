/*
 * Reads a unit's last position from its message parameters, formats altitude and speed in the
 * current user's measure units, and resolves positions to addresses in batches through
 * Gis.getLocations. resolveAddress answers from an LRU cache when it can. Otherwise it queues the
 * unit's position and callback in shared static collections and schedules one task 500 ms ahead.
 * That task snapshots and clears the queue under the class lock, sends every queued position in
 * one request, and on success passes each returned address to that unit's callbacks and caches it.
 * Results are matched to units by index, so the queue's order must line up.
 */
package com.jalberix.gps_trace_orange.utils;

import android.content.res.Resources;
import android.util.LruCache;

import com.google.gson.JsonElement;
import com.jalberix.gps_trace_orange.Constants;
import com.jalberix.gps_trace_orange.R;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.util.Gis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnitUtils {
    /**
     * A single thread runs the scheduled batch tasks one after another.
     */
    private static ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Holds a unit's coordinates, altitude, speed and message time. The fields other than time are
     * package-private, so the parser below fills them directly.
     */
    public static class Position {
        int mAltitude;
        int mSpeed;
        double mLat;
        double mLon;

        private long mTime;

        public Position(long time) {
            mTime = time;
        }

        /**
         * Only lat and lon are copied; time, altitude and speed stay zero.
         */
        public Position(Position position) {
            mLat = position.getLat();
            mLon = position.getLon();
        }

        public long getTime() {
            return mTime;
        }

        public double getLat() {
            return mLat;
        }

        public double getLon() {
            return mLon;
        }

        public int getSpeed() {
            return mSpeed;
        }

        public int getAltitude() {
            return mAltitude;
        }
    }

    /**
     * The pending batch task. When it is null or done, the next uncached resolveAddress call must
     * schedule a new one.
     */
    private static ScheduledFuture scheduleTask;

    /**
     * Maps a "lat.lon" key to a resolved address and keeps at most 300 entries, evicting the least
     * recently used.
     */
    public static LruCache<String, String> addressesCache = new LruCache<>(300);
    /**
     * Units in the pending batch with their waiting callbacks. Insertion order matches the order
     * of requestUnitsPositions, which the response matching depends on.
     */
    public static LinkedHashMap<Unit, List<AddressesCallbacks>> unitAddressesCallbacks = new LinkedHashMap<>();
    /**
     * One position per pending unit, added at the moment that unit first enters
     * unitAddressesCallbacks.
     */
    public static List<AddressPosition> requestUnitsPositions = new ArrayList<>();
    public static Map<Unit, String> unitAddressesCache = new HashMap<>();
    private static Logger log = LoggerFactory.getLogger(UnitUtils.class);

    /**
     * Gets user's map layer on which current user works.
     * Only layers 11 and 12 are accepted, anything else falls back to 11.
     */
    public static int getUserMapLayer() {
        // The custom property is read as a string with "11" as its default and then parsed.
        int layer = Integer.valueOf(Session.getInstance().getCurrUser().getCustomProperty(Constants.MOBILE_MAP_LAYER_KEY, String.valueOf(11)));
        // Any layer other than 11 or 12 falls back to 11; for example, 13 becomes 11.
        if (layer != 11 && layer != 12) {
            layer = 11;
        }
        return layer;
    }

    public static Position getPositionFromMessageParams(Unit unit) {
        Position position = null;
        if (unit != null) {
            Map<String, Object> params = unit.getMessageParams();
            // The result is null unless "posinfo" is a map with a numeric "at" (the time) and a
            // map "v".
            if (params != null && params.containsKey("posinfo")
                    && params.get("posinfo") instanceof Map) {
                Map posinfo = (Map) params.get("posinfo");
                if (posinfo.containsKey("at") && posinfo.get("at") instanceof Number
                        && posinfo.containsKey("v") && posinfo.get("v") instanceof Map) {
                    position = new Position(((Number) posinfo.get("at")).longValue());
                    Map posinfoValue = (Map) posinfo.get("v");
                    // In "v", x is longitude, y latitude and z altitude; any key that is missing
                    // or not numeric leaves its field at 0.
                    if (posinfoValue.containsKey("x") && posinfoValue.get("x") instanceof Number) {
                        position.mLon = ((Number) posinfoValue.get("x")).doubleValue();
                    }
                    if (posinfoValue.containsKey("y") && posinfoValue.get("y") instanceof Number) {
                        position.mLat = ((Number) posinfoValue.get("y")).doubleValue();
                    }
                    if (posinfoValue.containsKey("z") && posinfoValue.get("z") instanceof Number) {
                        position.mAltitude = ((Number) posinfoValue.get("z")).intValue();
                    }
                    // Speed comes from the "v" of the separate "speed" parameter and is read only
                    // when posinfo was valid.
                    if (params.containsKey("speed") && params.get("speed") instanceof Map) {
                        Map speed = (Map) params.get("speed");
                        if (speed.containsKey("v") && speed.get("v") instanceof Number) {
                            position.mSpeed = ((Number) speed.get("v")).intValue();
                        }
                    }
                }
            }
        }
        return position;
    }

    /**
     * With a null Resources, only the number is returned, without a unit label.
     */
    public static String getFormattedAltitude(int altitude, Resources res) {
        StringBuilder builder = new StringBuilder();
        int unit = getUsersMeasureUnits();
        if (unit == Item.measureUnitsType.si.getValue()) {
            builder.append(altitude);
            if (res != null) {
                builder.append(" ").append(res.getString(R.string.m));
            }
        } else {
            // Non-SI units convert metres to feet and round; 100 m gives round(328.08399) = 328
            // ft.
            builder.append(Math.round(altitude * 3.2808399));
            if (res != null) {
                builder.append(" ").append(res.getString(R.string.ft));
            }
        }
        return builder.toString();
    }

    public static String getFormattedSpeed(int speed, Resources res) {
        StringBuilder builder = new StringBuilder();
        int unit = getUsersMeasureUnits();
        if (unit == Item.measureUnitsType.si.getValue()) {
            builder.append(speed);
            if (res != null) {
                builder.append(" ").append(res.getString(R.string.km_h));
            }
        } else {
            // km/h is converted to mph and rounded; 100 km/h gives round(62.137) = 62 mph.
            builder.append(Math.round(speed * 0.62137));
            if (res != null) {
                builder.append(" ").append(res.getString(R.string.mph));
            }
        }
        return builder.toString();
    }

    private static int getUsersMeasureUnits() {
        // SI is the fallback when there is no current user.
        int measureUnit = Item.measureUnitsType.si.getValue();
        User user = Session.getInstance().getCurrUser();
        if (user != null) {
            measureUnit = user.getMeasureUnits();
        }
        return measureUnit;
    }

    /**
     * The method synchronizes on the class, the same lock the batch task takes, so queueing and
     * snapshotting never interleave.
     */
    public synchronized static void resolveAddress(Unit unit, Position position, AddressesCallbacks addressesCallbacks) {
        if (unit != null && position != null && addressesCallbacks != null) {
            log.info("resolveAddress " + unit.getName() + " " + position.getLat() + " " + position.getLon());
            String addressFromCache = addressesCache.get(position.getLat() + "." + position.getLon());
            if (addressFromCache != null) {
                log.info("addressFromCache " + addressFromCache);
                addressesCallbacks.onAddressResolved(unit, addressFromCache);
            } else {
                List<AddressesCallbacks> callbacks = unitAddressesCallbacks.get(unit);
                // Only a unit's first request in a batch queues a position. Later calls for the
                // same unit before the task runs reuse that first position and only add callbacks.
                if (callbacks == null) {
                    callbacks = new ArrayList<>();
                    requestUnitsPositions.add(new AddressPosition(position));
                    unitAddressesCallbacks.put(unit, callbacks);
                }
                // A callback already waiting is not added twice. Putting the existing key again
                // keeps its original place in the LinkedHashMap order.
                if (!callbacks.contains(addressesCallbacks)) {
                    callbacks.add(addressesCallbacks);
                    unitAddressesCallbacks.put(unit, callbacks);
                }
                // At most one task is pending at a time, and calls within its 500 ms delay join
                // the same batch.
                if (scheduleTask == null || scheduleTask.isDone()) {
                    scheduleTask = scheduledExecutor.schedule(new Callable() {
                        public Object call() throws Exception {
                            log.info("new Callable()");
                            // The batch is snapshotted and the shared collections cleared before
                            // the request, under the lock resolveAddress holds. Calls arriving
                            // during the network round trip then start a new batch.
                            List<AddressPosition> requestUnitsPositionsCopy = new ArrayList<>(requestUnitsPositions.size());
                            LinkedHashMap<Unit, List<AddressesCallbacks>> unitAddressesCallbacksCopy = new LinkedHashMap<>();
                            synchronized (UnitUtils.class) {
                                requestUnitsPositionsCopy.addAll(requestUnitsPositions);
                                unitAddressesCallbacksCopy.putAll(unitAddressesCallbacks);
                                scheduleTask = null;
                                unitAddressesCallbacks.clear();
                                requestUnitsPositions.clear();
                            }
                            requestAddresses(requestUnitsPositionsCopy, unitAddressesCallbacksCopy);
                            return true;
                        }
                    }, 500, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    private static final Object monitor = new Object();

    /**
     * Gson serializes the positions into a JSON array of {lon, lat} objects in list order.
     */
    private synchronized static void requestAddresses(List<AddressPosition> unitsPositions, final LinkedHashMap<Unit, List<AddressesCallbacks>> addressesCallbacks) {
        log.info("Gis.getLocations()");
        Gis.getLocations(Session.getInstance().getGson().toJson(unitsPositions), new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // Holding the monitor lock means two responses never deliver callbacks or write
                // the cache at the same time.
                synchronized (monitor) {
                    JsonElement resp = Session.getInstance().getJsonParser().parse(response);
                    if (resp.isJsonArray()) {
                        // The keys come out in insertion order, which matches unitsPositions, so
                        // the i-th address belongs to the i-th unit.
                        Object[] units = addressesCallbacks.keySet().toArray();
                        for (int i = 0; i < resp.getAsJsonArray().size(); i++) {
                            String address = resp.getAsJsonArray().get(i).getAsString();
                            Unit unit = (Unit) units[i];
                            List<AddressesCallbacks> callbacks = addressesCallbacks.get(unit);
                            for (AddressesCallbacks callback : callbacks) {
                                callback.onAddressResolved(unit, address);
                                log.info("onAddressResolved " + unit.getName() + " " + address);
                            }
                            // The cache key is the position that was sent for this unit.
                            AddressPosition sent = unitsPositions.get(i);
                            addressesCache.put(sent.lat + "." + sent.lon, address);
                        }
                    }
                }
            }
        });
    }

    /**
     * Holds only the fields sent to the geocoder. A null position leaves both coordinates at 0.
     */
    public static class AddressPosition {
        private double lon = 0;
        private double lat = 0;

        public AddressPosition(Position position) {
            if (position != null) {
                lon = position.getLon();
                lat = position.getLat();
            }
        }
    }

    /**
     * The callback may run on the caller's thread after a cache hit, or inside the response
     * handler after a batch request.
     */
    public interface AddressesCallbacks {
        void onAddressResolved(Unit unit, String address);
    }
}
