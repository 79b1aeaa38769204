package com.jalberix.gps_trace_orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.google.gson.JsonParser;
import com.jalberix.gps_trace_orange.utils.UnitUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Rules under the map and lists: position parsing, unit conversions, address batching. */
public class UnitUtilsTest extends AppTestBase {

    @Test
    public void positionIsReadOnlyFromCompleteMessageParams() {
        UnitUtils.Position p = UnitUtils.getPositionFromMessageParams(unit(
                "{'posinfo':{'at':1700000000,'v':{'x':13.4,'y':52.5,'z':34}},'speed':{'at':1,'v':42}}"));
        assertEquals(1700000000L, p.getTime());
        assertEquals(52.5, p.getLat(), 0);
        assertEquals(13.4, p.getLon(), 0);
        assertEquals(34, p.getAltitude());
        assertEquals(42, p.getSpeed());
        UnitUtils.Position bare = UnitUtils.getPositionFromMessageParams(unit("{'posinfo':{'at':5,'v':{'y':1.5}}}"));
        assertEquals(1.5, bare.getLat(), 0);
        assertEquals(0, bare.getLon() + bare.getAltitude() + bare.getSpeed(), 0);
        for (String broken : new String[]{"{}", "{'posinfo':5}", "{'posinfo':{'v':{'x':1}}}",
                "{'posinfo':{'at':'x','v':{'x':1}}}", "{'posinfo':{'at':5}}", "{'posinfo':{'at':5,'v':3}}"}) {
            assertNull(broken, UnitUtils.getPositionFromMessageParams(unit(broken)));
        }
        assertNull(UnitUtils.getPositionFromMessageParams(null));
    }

    @Test
    public void altitudeAndSpeedFollowTheUsersMeasureUnits() throws Exception {
        logInAsNewUser("units");
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("100 m", UnitUtils.getFormattedAltitude(100, res));
        assertEquals("100 km/h", UnitUtils.getFormattedSpeed(100, res));
        assertEquals("100", UnitUtils.getFormattedSpeed(100, null));
        await(h -> Session.getInstance().getCurrUser().updateMeasureUnits(1, 0, h));
        assertEquals("328 ft", UnitUtils.getFormattedAltitude(100, res));
        assertEquals("7", UnitUtils.getFormattedAltitude(2, null));
        assertEquals("62 mph", UnitUtils.getFormattedSpeed(100, res));
        assertEquals("1", UnitUtils.getFormattedSpeed(1, null));
    }

    @Test
    public void addressRequestsGoAsOneBatchAndAreCached() throws Exception {
        logInAsNewUser("addr");
        UnitUtils.addressesCache.evictAll();
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.toString().contains("get_locations")) asked.add(uri.toString());
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            Unit van = unit("{'posinfo':{'at':5,'v':{'x':13.4005,'y':52.5195}}}");
            Unit pack = unit("{'posinfo':{'at':5,'v':{'x':13.6095,'y':52.3505}}}");
            List<String> first = Collections.synchronizedList(new ArrayList<>());
            List<String> second = Collections.synchronizedList(new ArrayList<>());
            UnitUtils.AddressesCallbacks toFirst = (u, a) -> first.add((u == van ? "van: " : "pack: ") + a);
            UnitUtils.AddressesCallbacks toSecond = (u, a) -> second.add((u == van ? "van: " : "pack: ") + a);
            UnitUtils.resolveAddress(van, position(van), toFirst);
            UnitUtils.resolveAddress(pack, position(pack), toFirst);
            UnitUtils.resolveAddress(van, position(pack), toSecond);   // a unit's first position counts
            UnitUtils.resolveAddress(van, position(van), toSecond);    // a callback is kept once
            waitFor(() -> first.size() == 2 && second.size() == 1);
            Thread.sleep(700);
            assertEquals(1, asked.size());
            assertEquals(2, first.size());
            assertTrue(first.toString(), first.get(0).startsWith("van: ") && first.get(0).contains("Northbridge"));
            assertTrue(first.toString(), first.get(1).startsWith("pack: ") && first.get(1).contains("Southvale"));
            assertEquals(Collections.singletonList(first.get(0)), second);

            List<String> cached = new ArrayList<>();
            UnitUtils.resolveAddress(pack, position(pack), (u, a) -> cached.add("pack: " + a));
            assertEquals(Collections.singletonList(first.get(1)), cached);
            Thread.sleep(700);
            assertEquals(1, asked.size());
        } finally {
            ProxySelector.setDefault(before);
        }
    }

    private static UnitUtils.Position position(Unit unit) {
        return UnitUtils.getPositionFromMessageParams(unit);
    }

    private static Unit unit(String params) {
        return new Unit(JsonParser.parseString("{'id':9,'nm':'u','prms':" + params + "}").getAsJsonObject());
    }

    /** Signs a new user up on the server and opens an SDK session for it (no screen involved). */
    private static void logInAsNewUser(String prefix) throws Exception {
        String name = prefix + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/ajax.html?action=register_no_unit&name="
                + name + "&email=" + name + "@example.com&passw=secret1&hash=1").openConnection();
        assertEquals(200, c.getResponseCode());
        await(h -> Session.getInstance().login(name, "secret1", h));
    }

    private static void await(Consumer<ResponseHandler> call) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        int[] error = {0};
        call.accept(new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                done.countDown();
            }

            @Override
            public void onFailure(int code, Throwable t) {
                error[0] = code;
                done.countDown();
            }
        });
        assertTrue(done.await(15, TimeUnit.SECONDS));
        assertEquals(0, error[0]);
    }
}
