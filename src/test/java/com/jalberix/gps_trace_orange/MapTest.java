/*
 * Robolectric tests that open MainActivity against a StubServer started fresh for each test, then
 * check the map, the my-location button and the bottom unit list. Before each test the new
 * server's URL goes into the "stubs.server" system property, and afterwards the shared server's
 * URL from the base class is put back. Each test changes state on the server over HTTP through get
 * and setUserProperty, then waits with waitFor or sleepUntil until the UI follows. The map is read
 * through its vtm layers: the first ItemizedLayer holds the unit markers and layer 1 is the tile
 * layer. Private fields are read by reflection where no getter exists.
 */
package com.jalberix.gps_trace_orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.ui.MainActivity;
import com.jalberix.gps_trace_orange.ui.fragments.BottomMenuFragment;
import com.jalberix.gps_trace_orange.ui.fragments.VtmMapFragment;
import com.jalberix.gps_trace_orange.ui.vtm.ExtendedMarkerItem;
import com.jalberix.gps_trace_orange.ui.vtm.TextureMapView;
import com.jalberix.gps_trace_orange.utils.UnitUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.TileLayer;
import org.oscim.map.Map;
import org.oscim.tiling.source.UrlTileSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import stubs.server.StubServer;

/** The map, the my-location button and the bottom menu, each on a fresh server. */
public class MapTest extends AppTestBase {
    /**
     * Started per test, so position and property changes made by one test never reach another.
     */
    private StubServer own;

    @Before
    public void freshServer() throws Exception {
        own = StubServer.start(0);
        // This runs before the test body, so the property already names this server when openMain
        // starts the activity.
        System.setProperty("stubs.server", own.url());
    }

    @After
    public void sharedServer() {
        own.stop();
        // Points the property back at the shared server so tests that run later, in other classes,
        // reach it again.
        System.setProperty("stubs.server", server.url());
    }

    @Test
    public void mapShowsUnitMarkersAndInfoWindowAndFollowsChanges() throws Exception {
        // With this user property set to 101, the test expects the map to open at 52.52, 13.405 at
        // zoom 14 instead of the view fitted to all units that the other tests see.
        setUserProperty("m_mc", "101");
        MainActivity main = openMain();
        // The watcher has to be in place before the tap below inflates the info window, or its
        // text views are never captured.
        java.util.Map<Integer, TextView> window = watchInflatedTexts(main);
        TextureMapView view = main.findViewById(R.id.mapView);
        Map map = view.map();
        // A marker can be listed before its symbol is set, so the wait also needs a non-null
        // symbol before any bitmap is read.
        waitFor(() -> markers(map).size() == 3 && markers(map).stream().allMatch(m -> m.getMarker() != null));

        for (MarkerInterface m : markers(map)) {
            UnitUtils.Position p = UnitUtils.getPositionFromMessageParams(((ExtendedMarkerItem) m).getRelatedObject());
            assertEquals(p.getLat(), m.getPoint().getLatitude(), 1e-6);
            assertEquals(p.getLon(), m.getPoint().getLongitude(), 1e-6);
            // the pin with the unit's round icon (60 px) drawn into it
            String drawn = shadowOf(bitmap(m.getMarker())).getDescription();
            // The Robolectric description of the bitmap records what was drawn into it, here the
            // pin drawable and a 60 by 60 icon.
            assertTrue(drawn, drawn.contains("drawable/map_marker") && drawn.contains("Bitmap (60 x 60) at"));
        }
        // Tiles come from the per-test server, not from an outside host.
        assertEquals(own.url(), tileUrl(map));
        MapPosition start = map.getMapPosition();
        assertEquals(52.52, start.getLatitude(), 1e-6);
        assertEquals(13.405, start.getLongitude(), 1e-6);
        assertEquals(14, start.getZoomLevel());

        MarkerInterface van = marker(map, "Delivery van");
        MarkerSymbol pin = van.getMarker();
        // The marker's geographic point is converted to view pixels, and the tap lands 8 px above
        // it.
        Point at = screenPoint(map, van.getPoint());
        tap(view, at.x, at.y - 8);
        // The test waits on the address text and then reads the other fields, which have been
        // filled by that point.
        waitFor(() -> window.containsKey(R.id.addressTextView)
                && window.get(R.id.addressTextView).getText().toString().contains("Northbridge"));
        for (Object[] shown : new Object[][]{{R.id.unitNameTextView, "Delivery van"}, {R.id.heightTextView, "34 m"},
                {R.id.timeTextView, main.getString(R.string.minute_ago)}, {R.id.speedTextView, "42 km/h"}}) {
            assertEquals(shown[1], window.get(shown[0]).getText().toString());
        }
        // While selected, the marker's symbol is taller than the plain pin it had before.
        assertTrue(bitmap(van.getMarker()).getHeight() > bitmap(pin).getHeight());

        // A tap on empty map deselects the marker, and the wait requires the very same symbol
        // object back, not an equal copy.
        tap(view, 30, 300);
        waitFor(() -> van.getMarker() == pin);

        get("/tracker/position?id=101&lat=52.53&lon=13.42");
        // The server reports a new position for unit 101, and the existing marker moves to it; the
        // count staying 3 shows no second marker was added.
        waitFor(() -> Math.abs(van.getPoint().getLatitude() - 52.53) < 1e-6);
        assertEquals(13.42, van.getPoint().getLongitude(), 1e-6);
        assertEquals(3, markers(map).size());

        // The looper is not run while the OSM layer is on: its tiles would be asked of an outside
        // host. The event poll brings the change; the app swaps the layer on the SDK's thread.
        setUserProperty("m_ml", "12");
        sleepUntil(() -> tileUrl(map).equals("http://a.tile.openstreetmap.org"));
        // Four layers before and after the switch, so the tile layer is replaced in place, and
        // tileUrl can keep reading index 1.
        assertEquals(4, map.layers().size());
        setUserProperty("m_ml", "11");
        sleepUntil(() -> tileUrl(map).equals(own.url()));
        assertEquals(4, map.layers().size());
    }

    @Test
    public void myLocationButtonAsksPermissionThenTogglesLocationLayer() throws Exception {
        MainActivity main = openMain();
        Map map = ((TextureMapView) main.findViewById(R.id.mapView)).map();
        View button = main.findViewById(R.id.my_location_button);
        // Permission is denied first, so the first click must ask for it instead of turning on
        // location.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        button.performClick();
        // The condition is already true; the call is there only for the pending work it lets run.
        waitFor(() -> true);
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // While permission is missing, no location layer is added.
        assertNull(locationLayer(map));

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        button.performClick();
        waitFor(() -> true);
        LocationLayer layer = locationLayer(map);
        assertTrue(layer.isEnabled());
        // No fix arrives without Play services: the own position is still the unset one.
        MapPosition fix = map.getMapPosition();
        assertEquals(0, fix.getLatitude(), 1e-6);
        assertEquals(0, fix.getLongitude(), 1e-6);

        // A third click removes the layer from the map and also disables the instance that was
        // there.
        button.performClick();
        waitFor(() -> true);
        assertNull(locationLayer(map));
        assertFalse(layer.isEnabled());
    }

    @Test
    public void bottomMenuListsUnitsCentresMapAndFollowsEvents() throws Exception {
        MainActivity main = openMain();
        TextureMapView view = main.findViewById(R.id.mapView);
        Map map = view.map();
        waitFor(() -> markers(map).size() == 3);
        MapPosition start = map.getMapPosition();
        // Without a centred unit, the start view fits all units. Longitude is the exact midpoint,
        // (13.059 + 13.602) / 2 = 13.3305. Latitude is only near 52.438, because fitting in
        // Mercator does not split latitudes evenly.
        assertEquals((52.52 + 52.356) / 2, start.getLatitude(), 0.01);
        assertEquals((13.059 + 13.602) / 2, start.getLongitude(), 1e-6);

        View units = main.findViewById(R.id.units);
        units.performClick();
        ViewGroup content = main.findViewById(R.id.phone_content);
        // Opening the list puts a ListView into phone_content, and three rows means all three
        // units are bound.
        waitFor(() -> content.getChildCount() > 0 && ((ListView) content.getChildAt(0)).getChildCount() == 3);
        ListView list = (ListView) content.getChildAt(0);
        View menu = main.getFragmentManager().findFragmentByTag(BottomMenuFragment.class.getName()).getView();
        String[][] places = {{"Delivery van", "Northbridge"}, {"Blue hatchback", "Eastmere"}, {"Courier backpack", "Southvale"}};
        // The menu has to sit flush with the bottom of the map view, and every row needs its 60 px
        // icon and an address before the rows are checked.
        waitFor(() -> menu.getBottom() == view.getHeight() && Arrays.stream(places).allMatch(p ->
                loadedIcon(row(list, p[0])) && text(row(list, p[0]), R.id.position).contains(p[1])));
        assertRow(row(list, "Delivery van"), main.getString(R.string.minute_ago), R.drawable.status_on);
        assertRow(row(list, "Blue hatchback"), "2 " + main.getString(R.string.hours_ago), R.drawable.status_off);
        assertRow(row(list, "Courier backpack"), "3 " + main.getString(R.string.days_ago), R.drawable.status_off);

        int position = list.indexOfChild(row(list, "Courier backpack"));
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        waitFor(() -> true);
        Point at = screenPoint(map, new GeoPoint(52.356, 13.602));
        assertEquals(160, at.x, 2);
        // The chosen unit ends up centred across the 320 px width and centred vertically in the
        // map above the menu. With the menu's top at 400 px, it lands at y 200.
        assertEquals(menu.getTop() / 2.0, at.y, 2);

        get("/tracker/position?id=102&lat=52.351&lon=13.611");
        waitFor(() -> text(row(list, "Blue hatchback"), R.id.position).contains("Southvale"));
        assertRow(row(list, "Blue hatchback"), main.getString(R.string.just_now), R.drawable.status_on);

        // A second click on the units button closes the list and clears its selected state.
        units.performClick();
        waitFor(() -> true);
        assertEquals(0, content.getChildCount());
        assertFalse(units.isSelected());
    }

    @Test
    public void bottomMenuRowsKeepTheirUnitsWhenScrolledAndRenamed() throws Exception {
        // Touch mode makes the list scroll and recycle its row views the way a finger scroll does.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);   // as a finger scrolls
        MainActivity main = openMain();
        // The four extra units sort after the first three by name, so seven units fill a list that
        // shows five rows.
        for (int i = 1; i <= 4; i++) ScreensTestBase.unitOnServer("Zz unit " + i, 21, "", "");
        main.findViewById(R.id.units).performClick();
        ViewGroup content = main.findViewById(R.id.phone_content);
        waitFor(() -> content.getChildCount() > 0 && ((ListView) content.getChildAt(0)).getChildCount() == 5);
        ListView list = (ListView) content.getChildAt(0);
        // Twice the second row's top is two row heights, so positions 0 and 1 scroll away and
        // their recycled views are bound to later units.
        list.scrollListBy(2 * list.getChildAt(1).getTop());   // the first two rows' views show the last two units
        waitFor(() -> list.getFirstVisiblePosition() == 2);

        // Unit 102 is sorted first, so it is scrolled off screen; changes to it must not redraw a
        // recycled row with its data.
        Unit hatchback = (Unit) Session.getInstance().getItem(102);   // first in the list, scrolled away
        get("/tracker/position?id=102&lat=52.402&lon=13.06");
        waitFor(() -> UnitUtils.getPositionFromMessageParams(hatchback).getLat() == 52.402);
        // An 8 by 8 PNG written to the cache serves as the new icon file for the update.
        File png = new File(main.getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ScreensTestBase.sdk(h -> hatchback.updateIcon(png, h));
        waitFor(() -> true);
        assertRowsShowTheirUnits(list);

        // Renaming unit 101 to "Aa van" moves it first in the name order, so every visible row's
        // unit changes.
        ScreensTestBase.sdk(h -> ((Unit) Session.getInstance().getItem(101)).updateName("Aa van", h));
        waitFor(() -> true);
        assertRowsShowTheirUnits(list);   // the renamed unit moved to the top of the list
    }

    // ------------------------------------------------------------------ helpers

    private static void assertRow(View row, String timeAgo, int status) {
        assertEquals(timeAgo, text(row, R.id.time));
        // The status icon is identified by the drawable resource it was created from.
        assertEquals(status, shadowOf(((ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId());
    }

    private static void assertRowsShowTheirUnits(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Row view i shows adapter position getFirstVisiblePosition() + i. With first visible
            // 2, child 0 must show the third unit.
            Unit unit = (Unit) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            assertEquals(unit.getName(), text(list.getChildAt(i), R.id.name));
        }
    }

    private static boolean loadedIcon(View row) {
        android.graphics.drawable.Drawable icon = ((ImageView) row.findViewById(R.id.icon)).getDrawable();
        // The icon counts as loaded only once it is a bitmap 60 px wide, which is the size the
        // unit icons are drawn at.
        return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap().getWidth() == 60;
    }

    /**
     * Only rows currently attached are searched, so a scrolled-off unit fails with an
     * AssertionError.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.name).equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<MarkerInterface> markers(Map map) {
        // Returns an empty list while no marker layer exists, so waitFor conditions on the size
        // keep polling instead of throwing.
        for (Layer l : map.layers()) if (l instanceof ItemizedLayer) return ((ItemizedLayer) l).getItemList();
        return List.of();
    }

    private static MarkerInterface marker(Map map, String unitName) {
        for (MarkerInterface m : markers(map)) {
            if (((ExtendedMarkerItem) m).getRelatedObject().getName().equals(unitName)) return m;
        }
        throw new AssertionError("no marker " + unitName);
    }

    private static LocationLayer locationLayer(Map map) {
        for (Layer l : map.layers()) if (l instanceof LocationLayer) return (LocationLayer) l;
        return null;
    }

    private static String tileUrl(Map map) {
        // Assumes the tile layer is at index 1 and uses a URL tile source; any other layer there
        // throws a ClassCastException.
        return ((UrlTileSource) ((TileLayer) map.layers().get(1)).getTileSource()).getUrl().toString();
    }

    private static Bitmap bitmap(MarkerSymbol symbol) {
        // The symbol's bitmap wraps an Android Bitmap in the field mBitmap, which is read directly
        // so Robolectric's shadow can describe it.
        return ReflectionHelpers.getField(symbol.getBitmap(), "mBitmap");
    }

    private static Point screenPoint(Map map, GeoPoint geo) {
        Point p = new Point();
        map.viewport().toScreenPoint(geo, false, p);
        return p;
    }

    private static void tap(View view, double x, double y) throws Exception {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap that the map's gesture
        // handling sees.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) x, (float) y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) x, (float) y, 0));
        waitFor(() -> true);
    }

    /** Keeps the text views the activity's inflater makes, by id (the info window is drawn, not shown). */
    private static java.util.Map<Integer, TextView> watchInflatedTexts(MainActivity main) {
        java.util.Map<Integer, TextView> texts = new HashMap<>();
        main.getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // Any other tag returns null, so the inflater builds it the usual way.
                if (!name.equals("TextView")) return null;
                TextView t = new TextView(context, attrs);
                // Views are keyed by id, so a later TextView with the same id replaces the earlier
                // one.
                texts.put(t.getId(), t);
                return t;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
        return texts;
    }

    /** Waits without running the main looper (another thread may be changing what is read). */
    private static void sleepUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 15 s, and the assertion fails once that deadline has passed.
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(50)) {
            try {
                if (condition.call()) return;
            } catch (RuntimeException midChange) {
                // read again
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Sets a property of the demo user as another device would, through the server. */
    private void setUserProperty(String name, String value) throws Exception {
        // Logs in as the demo user and cuts the session id out of the "eid" field of the raw JSON
        // reply.
        String sid = get("/api?svc=core/login", "{'user':'demo','password':'demo1234'}").split("\"eid\":\"")[1].split("\"")[0];
        get("/api?svc=item/update_custom_property", "{'sid':'" + sid + "','itemId':1,'name':'" + name + "','value':'" + value + "'}");
    }

    /** A request to the stand-in server: a GET, or a POST of the JSON body (' for "). */
    private String get(String path, String... json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(own.url() + path).openConnection();
        // A body turns the request into a POST. Single quotes become double quotes so the JSON can
        // be written inline in Java strings.
        if (json.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(json[0].replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the reply is read.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void allUnitsStartViewFitsEveryMarker() throws Exception {
        MainActivity main = openMain();
        TextureMapView view = main.findViewById(R.id.mapView);
        waitFor(() -> markers(view.map()).size() == 3);
        waitFor(() -> true);
        // The fitted start is zoomed out below the level 14 used when one unit is centred.
        assertTrue(view.map().getMapPosition().getZoomLevel() < 14);
        for (MarkerInterface m : markers(view.map())) {
            Point at = screenPoint(view.map(), m.getPoint());
            // Every marker must lie strictly inside the view's bounds, not on its edge.
            assertTrue(at.x + ", " + at.y, at.x > 0 && at.x < view.getWidth() && at.y > 0 && at.y < view.getHeight());
        }
    }

    @Test
    public void destroyedMapLeavesNoListeners() throws Exception {
        MainActivity main = openMain();
        Object fragment = main.getFragmentManager().findFragmentByTag(VtmMapFragment.class.getName());
        waitFor(() -> markers(((TextureMapView) main.findViewById(R.id.mapView)).map()).size() == 3);
        List<Object> callbacks = new ArrayList<>();
        // The fragment's three callbacks are captured before recreate, because the new fragment
        // replaces them.
        for (String f : new String[]{"unitEventsCallback", "userEventsCallback", "sessionEventsCallback"}) {
            callbacks.add(ReflectionHelpers.getField(fragment, f));
        }
        main.recreate();
        waitFor(() -> true);
        List<Object> sources = new ArrayList<>(Session.getInstance().getItems(Unit.class));
        sources.add(Session.getInstance().getCurrUser());
        sources.add(Session.getInstance());
        for (Object source : sources) {
            // Each source keeps its handlers in a private map of sets named listeners. None of
            // those sets may still hold an old callback after the old fragment is destroyed.
            for (Set<?> handlers : ReflectionHelpers.<java.util.Map<?, Set<?>>>getField(source, "listeners").values()) {
                assertTrue(source.toString(), Collections.disjoint(handlers, callbacks));
            }
        }
    }
}
