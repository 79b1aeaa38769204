package com.jalberix.gps_trace_orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.ui.MainActivity;
import com.jalberix.gps_trace_orange.ui.fragments.DstFragment;
import com.jalberix.gps_trace_orange.ui.fragments.SettingsFragment;
import com.jalberix.gps_trace_orange.ui.fragments.TimeZonesFragment;
import com.jalberix.gps_trace_orange.ui.fragments.base.BaseUnitFragment;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.item.User;
import com.wialon.remote.handlers.ResponseHandler;
import com.wialon.remote.handlers.SearchResponseHandler;

import org.junit.After;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Steps shared by the screen tests: side menu, lists, dialogs, icon picks, an unreachable server. */
@Config(shadows = ScreensTestBase.DeviceBack.class)
abstract class ScreensTestBase extends AppTestBase {

    /**
     * Back as a device does it: the platform's Activity.onBackPressed pops the fragment back stack
     * first and finishes only when there is nothing to pop; Robolectric's only finishes.
     */
    @Implements(Activity.class)
    public static class DeviceBack extends ShadowActivity {
        @RealObject private Activity real;

        @Implementation
        @Override
        protected void onBackPressed() {
            FragmentManager fragments = real.getFragmentManager();
            if (fragments.isStateSaved() || !fragments.popBackStackImmediate()) real.finish();
        }
    }

    /** The server back, with the seed's units and user settings, for the next test. */
    @After
    public void backToSeed() throws Exception {
        serverUp();
        User user = Session.getInstance().getCurrUser();
        if (Session.getInstance().getId() == null || user == null) return;
        for (Unit unit : Session.getInstance().getItems(Unit.class)) {
            if (unit.getId() > 1000) sdk(h -> Session.getInstance().deleteItem(unit, h));
        }
        sdk(h -> user.updateCustomProperty("tz", "10800", h));
        sdk(h -> user.updateCustomProperty("m_ml", "11", h));
        sdk(h -> user.updateCustomProperty("m_mc", null, h));
        sdk(h -> user.updateMeasureUnits(0, 0, h));
        sdk(h -> user.updateLocale("{\"fd\":\"%E.%m.%Y_%H:%M:%S\",\"wd\":1}", h));
    }

    /** A unit made through the SDK, with a phone number and a device of the given type. */
    static Unit unitOnServer(String name, long hwType, String phone, String uid) throws Exception {
        AtomicReference<Unit> made = new AtomicReference<>();
        Session.getInstance().createUnit(Session.getInstance().getCurrUser(), name, hwType,
                Constants.defaultUnitsFlags, new SearchResponseHandler() {
                    @Override public void onSuccessSearch(Item... items) {
                        made.set((Unit) items[0]);
                    }
                });
        waitFor(() -> made.get() != null);
        Unit unit = made.get();
        sdk(h -> unit.updatePhoneNumber(phone, h));
        sdk(h -> unit.updateDeviceSettings(hwType, uid, h));
        return unit;
    }

    /** Points the SDK at a closed loopback port, so every request fails as with no server. */
    static void serverDown() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("stubs.server", "http://127.0.0.1:" + port);
    }

    static void serverUp() {
        System.setProperty("stubs.server", server.url());
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Fragment content(MainActivity main) {
        return main.getCurrentContentFragment();
    }

    static <T extends Fragment> T waitForContent(MainActivity main, Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(content(main)) && content(main).getView() != null);
        return type.cast(content(main));
    }

    /** Hamburger, then the side menu's row (0 Units, 1 Settings). */
    static <T extends Fragment> T openMenuEntry(MainActivity main, int row, Class<T> type) throws Exception {
        main.findViewById(R.id.menu_toggle).performClick();
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        waitFor(() -> menu.getChildCount() == 2);
        clickRow(menu, row);
        return waitForContent(main, type);
    }

    static void clickRow(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void setText(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger swipe from the right edge of the row to its left edge. */
    static void swipeLeft(View row) {
        float y = row.getHeight() / 2f, from = row.getWidth() - 5f;
        touch(row, MotionEvent.ACTION_DOWN, from, y);
        for (int i = 1; i <= 6; i++) touch(row, MotionEvent.ACTION_MOVE, from - i * (from - 5f) / 6, y);
        touch(row, MotionEvent.ACTION_UP, 5f, y);
        idle(300);
    }

    /** The content view of the dialog fragment with this tag, once it shows. */
    static View dialog(MainActivity main, String tag) throws Exception {
        waitFor(() -> main.getFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && main.getFragmentManager().findFragmentByTag(tag).getView() != null);
        return main.getFragmentManager().findFragmentByTag(tag).getView();
    }

    static void waitForToast(MainActivity main, int text) throws Exception {
        waitFor(() -> main.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the unit icon and answers the chooser it starts with this result. */
    static void pickIcon(MainActivity main, BaseUnitFragment screen, Intent result) {
        screen.getView().findViewById(R.id.icon).performClick();
        ShadowActivity shadow = shadowOf(main);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadow.receiveResult(chooser, Activity.RESULT_OK, result);
        idle(50);
    }

    /** Settings: the time zone row, a search, the one match; back on the settings screen. */
    static SettingsFragment pickZone(MainActivity main, SettingsFragment settings, String search) throws Exception {
        settings.getView().findViewById(R.id.timezone).performClick();
        View zones = waitForContent(main, TimeZonesFragment.class).getView();
        ListView list = (ListView) zones.findViewById(R.id.timezones_list);
        setText(zones, R.id.edit_search, search);
        waitFor(() -> list.getAdapter().getCount() == 1);
        clickRow(list, 0);
        return waitForContent(main, SettingsFragment.class);
    }

    /** Settings: the DST row, then the DST choice in this row. */
    static SettingsFragment pickDst(MainActivity main, SettingsFragment settings, int row) throws Exception {
        settings.getView().findViewById(R.id.dst).performClick();
        clickRow((ListView) waitForContent(main, DstFragment.class).getView().findViewById(R.id.dst_list), row);
        return waitForContent(main, SettingsFragment.class);
    }

    /** Settings: taps the shown accept button and waits until it hides again on success. */
    static void accept(SettingsFragment settings) throws Exception {
        View accept = settings.getView().findViewById(R.id.accept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        waitFor(() -> accept.getVisibility() == View.GONE);
    }

    /** Runs one SDK call and waits for its success; returns the reply. */
    static String sdk(Consumer<ResponseHandler> call) throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        AtomicInteger error = new AtomicInteger();
        call.accept(new ResponseHandler() {
            @Override public void onSuccess(String response) {
                reply.set(response);
            }

            @Override public void onFailure(int code, Throwable t) {
                error.set(code == 0 ? -1 : code);
            }
        });
        waitFor(() -> reply.get() != null || error.get() != 0);
        assertTrue("SDK call failed: " + error.get(), reply.get() != null);
        return reply.get();
    }
}
