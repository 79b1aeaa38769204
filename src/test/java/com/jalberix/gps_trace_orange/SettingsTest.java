/*
 * Drives the settings screen end to end: it opens with the user's stored values, takes a pick on
 * each row, and on accept sends all pending changes in one request. One save is first made to fail
 * with the server unreachable, so the test can show that the picks stay pending. A proxy selector
 * then records every request URI apart from event polling, and the test checks that exactly one
 * batch call went out and that the user's properties changed. A second test opens the geofences
 * and notifications screens and checks their empty-state text and menu button.
 */
package com.jalberix.gps_trace_orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.ui.MainActivity;
import com.jalberix.gps_trace_orange.ui.fragments.GeofencesFragment;
import com.jalberix.gps_trace_orange.ui.fragments.NotificationsFragment;
import com.jalberix.gps_trace_orange.ui.fragments.SettingsFragment;
import com.jalberix.gps_trace_orange.ui.fragments.dialogs.SettingsListDialog;
import com.wialon.core.Session;
import com.wialon.item.User;

import org.junit.Test;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The settings screen, and the geofences and notifications screens. */
public class SettingsTest extends ScreensTestBase {

    @Test
    public void settingsShowTheUserValuesAndAcceptSendsEveryPickInOneBatch() throws Exception {
        MainActivity main = openMain();
        SettingsFragment settings = openMenuEntry(main, 1, SettingsFragment.class);
        View screen = settings.getView();
        assertEquals("Metric", text(screen, R.id.measurement_system_value));
        assertEquals("Tracking server map", text(screen, R.id.map_value));
        assertEquals("All units", text(screen, R.id.center_map_on_value));
        assertEquals("(GMT+03:00) Moscow", text(screen, R.id.timezone_value));
        assertEquals("None", text(screen, R.id.dst_value));
        ViewGroup week = (ViewGroup) screen.findViewById(R.id.week);
        // The seed locale's week starts on day 1, so the first day cell is selected; the wait
        // allows for the locale arriving after the screen opens.
        waitFor(() -> week.getChildAt(0).isSelected());   // the locale's first day, Monday
        assertEquals(View.GONE, screen.findViewById(R.id.accept).getVisibility());

        // pickInList returns the row count before picking. Measurement systems have 4 rows and
        // maps 2, and row 3 here is "Metric with gallons".
        assertEquals(4, pickInList(main, screen, R.id.measurement_system, 3));
        assertEquals(2, pickInList(main, screen, R.id.map, 1));
        // The center-on list has 2 fixed rows followed by the 3 seed units, so 5 rows. Row 3 is
        // the second unit, "Courier backpack".
        assertEquals(2 + 3, pickInList(main, screen, R.id.center_map_on, 3));   // fixed rows, then the units
        settings = pickDst(main, pickZone(main, settings, "kathm"), 1);
        screen = settings.getView();
        assertEquals("Metric with gallons", text(screen, R.id.measurement_system_value));
        assertEquals("OpenStreetMap", text(screen, R.id.map_value));
        assertEquals("Courier backpack", text(screen, R.id.center_map_on_value));
        assertEquals("(GMT+05:45) Kathmandu", text(screen, R.id.timezone_value));
        assertTrue(text(screen, R.id.dst_value).startsWith("Europe"));
        View sunday = ((ViewGroup) screen.findViewById(R.id.week)).getChildAt(6);
        // A single ACTION_DOWN is enough to toggle the day cell, so Sunday becomes selected
        // without an up event.
        touch(sunday, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(sunday.isSelected());

        // With the server unreachable, accept fails and a toast shows; the picks must survive for
        // the retry below.
        serverDown();
        screen.findViewById(R.id.accept).performClick();
        waitForToast(main, R.string.failed_save_settings);
        serverUp();
        // The sleep lets the failure animation finish in real time before the accept button is
        // checked again.
        Thread.sleep(600);   // the failure animation ends; the picks stay pending
        idle(50);
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        ProxySelector before = ProxySelector.getDefault();
        // HttpURLConnection asks the default ProxySelector for each URI, so this records each
        // request's query without changing how it is sent. The old selector is restored in the
        // finally block.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Event polling runs on its own schedule, so it is left out to keep only the
                // requests the save makes.
                if (!uri.toString().contains("core%2Fevents")) sent.add(uri.getQuery());
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            accept(settings);
        } finally {
            ProxySelector.setDefault(before);
        }
        // All pending picks must go out as one core/batch call and not as separate requests.
        assertEquals(Collections.singletonList("svc=core/batch"), sent);
        User user = Session.getInstance().getCurrUser();
        // The stored values checked here are the Kathmandu zone with the Europe DST bits, map 12,
        // the center unit 103, measure units 3, and a week starting on day 7.
        assertEquals(String.valueOf(20700 | 0x0B030000), user.getCustomProperty("tz", null));
        assertEquals("12", user.getCustomProperty("m_ml", null));
        assertEquals("103", user.getCustomProperty("m_mc", null));
        assertEquals(3, user.getMeasureUnits());
        assertTrue(sdk(h -> user.getLocale(h)).contains("\"wd\":7"));
    }

    @Test
    public void geofencesAndNotificationsScreensOpenWithTheirLayouts() throws Exception {
        MainActivity main = openMain();
        int[] texts = {R.string.geofences_empty, R.string.notifications_empty};
        Fragment[] screens = {new GeofencesFragment(), new NotificationsFragment()};
        for (int i = 0; i < screens.length; i++) {
            main.switchContent(screens[i]);
            View view = waitForContent(main, screens[i].getClass()).getView();
            // The empty-state text is the first child of the screen's own content container; the
            // menu toggle must stay visible on both screens.
            TextView layout = (TextView) ((ViewGroup) view.findViewById(R.id.content_container)).getChildAt(0);
            assertEquals(main.getString(texts[i]), layout.getText().toString());
            assertEquals(View.VISIBLE, view.findViewById(R.id.menu_toggle).getVisibility());
        }
    }

    /** A settings row that opens the list dialog, then a row of the list; returns the list's length. */
    private static int pickInList(MainActivity main, View screen, int row, int position) throws Exception {
        screen.findViewById(row).performClick();
        String tag = SettingsListDialog.class.getName();
        ListView list = (ListView) dialog(main, tag).findViewById(R.id.dialog_list);
        int rows = list.getAdapter().getCount();
        clickRow(list, position);
        // The list dialog is gone once its tag no longer resolves, which means the pick has been
        // applied.
        waitFor(() -> main.getFragmentManager().findFragmentByTag(tag) == null);
        return rows;
    }
}
