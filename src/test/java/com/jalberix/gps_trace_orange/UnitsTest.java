package com.jalberix.gps_trace_orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalberix.gps_trace_orange.ui.MainActivity;
import com.jalberix.gps_trace_orange.ui.fragments.CreateUnitFragment;
import com.jalberix.gps_trace_orange.ui.fragments.EditUnitFragment;
import com.jalberix.gps_trace_orange.ui.fragments.HardwareFragment;
import com.jalberix.gps_trace_orange.ui.fragments.SettingsFragment;
import com.jalberix.gps_trace_orange.ui.fragments.UnitsFragment;
import com.jalberix.gps_trace_orange.utils.UnitUtils;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.Unit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The units screen, creating a unit, editing a unit (on a phone tall enough for 4 rows). */
@Config(qualifiers = "w360dp-h760dp")
public class UnitsTest extends ScreensTestBase {
    private static final String OK_CANCEL = "dialog_tag_ok_cancel";

    @Test
    public void unitsScreenSwipesRowsOpensEditAndDeletesAfterConfirmation() throws Exception {
        MainActivity main = openMain();
        Unit spare = unitOnServer("Zz spare unit", 21, "", "");
        ListView list = unitList(openMenuEntry(main, 0, UnitsFragment.class), 4);
        assertEquals(View.VISIBLE, content(main).getView().findViewById(R.id.add_unit).getVisibility());
        assertEquals("Blue hatchback", text(list.getChildAt(0), R.id.name));
        assertEquals("Zz spare unit", text(list.getChildAt(3), R.id.name));

        ViewGroup first = (ViewGroup) list.getChildAt(0), last = (ViewGroup) list.getChildAt(3);
        swipeLeft(first);
        assertEquals(View.VISIBLE, first.getChildAt(0).getVisibility());
        swipeLeft(last);   // one row open at a time
        assertEquals(View.INVISIBLE, first.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, last.getChildAt(0).getVisibility());

        last.findViewById(R.id.edit).performClick();
        assertEquals("Zz spare unit", text(waitForContent(main, EditUnitFragment.class).getView(), R.id.unit_name));
        main.onBackPressed();
        list = unitList(waitForContent(main, UnitsFragment.class), 4);

        list.getChildAt(3).findViewById(R.id.delete).performClick();
        View confirm = dialog(main, OK_CANCEL);
        assertTrue(Session.getInstance().getItems(Unit.class).contains(spare));
        confirm.findViewById(R.id.ok).performClick();
        ListView shown = list;
        waitFor(() -> shown.getChildCount() == 3);
        assertTrue(!Session.getInstance().getItems(Unit.class).contains(spare));
    }

    @Test
    public void unitsScreenListensOnlyWhileShownAndRowsKeepTheirOwnAddress() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);   // as a finger scrolls
        MainActivity main = openMain();
        Unit moved = unitOnServer("Aa moved unit", 21, "", "");
        unitOnServer("Zz spare unit", 21, "", "");
        unitOnServer("Zz other unit", 21, "", "");
        ListView list = unitList(openMenuEntry(main, 0, UnitsFragment.class), 4);
        int shown = screenHandlers();
        swipeLeft(list.getChildAt(1));
        list.getChildAt(1).findViewById(R.id.edit).performClick();
        waitForContent(main, EditUnitFragment.class);
        main.onBackPressed();
        ListView again = unitList(waitForContent(main, UnitsFragment.class), 4);
        assertEquals(shown, screenHandlers());   // the view made again listens once

        // a new position, whose address is looked up in a batch 500 ms later, then the list scrolls
        new URL(server.url() + "/tracker/position?id=" + moved.getId() + "&lat=52.4711&lon=13.3322").openStream().close();
        waitFor(() -> !main.getString(R.string.never).equals(text(again.getChildAt(0), R.id.time)));
        again.scrollListBy(2 * again.getChildAt(1).getTop());
        waitFor(() -> again.getFirstVisiblePosition() == 2);
        waitFor(() -> UnitUtils.unitAddressesCache.get(moved) != null);
        idle(100);
        assertEquals("Zz spare unit", text(again.getChildAt(3), R.id.name));
        assertEquals(main.getString(R.string.empty_info), text(again.getChildAt(3), R.id.position));

        openMenuEntry(main, 1, SettingsFragment.class);
        assertEquals(0, screenHandlers());
    }

    @Test
    public void createUnitAsksNameAndHardwareThenCreatesWithSettingsAndIcon() throws Exception {
        MainActivity main = openMain();
        openMenuEntry(main, 0, UnitsFragment.class).getView().findViewById(R.id.add_unit).performClick();
        CreateUnitFragment create = waitForContent(main, CreateUnitFragment.class);
        setText(create.getView(), R.id.unit_name, "Van");
        create.getView().findViewById(R.id.action_unit).performClick();
        idle(300);
        assertSame(create, content(main));   // three letters: nothing sent, nothing opened

        setText(create.getView(), R.id.unit_name, "Test wagon");
        setText(create.getView(), R.id.unit_id, "777000111");
        setText(create.getView(), R.id.phone_number, "+15550001234");
        create.getView().findViewById(R.id.action_unit).performClick();   // no hardware yet: the picker
        HardwareFragment picker = waitForContent(main, HardwareFragment.class);
        ListView types = (ListView) picker.getView().findViewById(R.id.hardware_list);
        waitFor(() -> types.getAdapter().getCount() == 6);
        idle(300);
        setText(picker.getView(), R.id.hardware_search, "obd");
        waitFor(() -> types.getAdapter().getCount() == 1);
        clickRow(types, 0);
        waitFor(() -> content(main) == create
                && "OBD plug tracker OP-1".equals(text(create.getView(), R.id.hardware_type)));
        assertEquals("Test wagon", text(create.getView(), R.id.unit_name));

        File png = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickIcon(main, create, new Intent().setData(Uri.fromFile(png)));

        serverDown();
        create.getView().findViewById(R.id.action_unit).performClick();
        waitForToast(main, R.string.failed_create_unit);
        serverUp();
        create.getView().findViewById(R.id.action_unit).performClick();
        unitList(waitForContent(main, UnitsFragment.class), 4);
        Unit made = named("Test wagon");
        assertEquals(13, made.getDeviceTypeId());
        assertEquals("777000111", made.getUniqueId());
        assertEquals("+15550001234", made.getPhoneNumber());
        assertTrue(made.getIconUrl(32).endsWith("/2.png"));   // the picked icon was uploaded
    }

    @Test
    public void editUnitShowsFieldsSavesChangesWithIconAndDeletesAfterConfirmation() throws Exception {
        MainActivity main = openMain();
        Unit unit = unitOnServer("Zz edit me", 21, "+15550009999", "4242");
        ListView list = unitList(openMenuEntry(main, 0, UnitsFragment.class), 4);
        swipeLeft(list.getChildAt(3));
        list.getChildAt(3).findViewById(R.id.edit).performClick();
        EditUnitFragment edit = waitForContent(main, EditUnitFragment.class);
        View form = edit.getView();
        assertEquals("+15550009999", text(form, R.id.phone_number));
        assertEquals("4242", text(form, R.id.unit_id));
        waitFor(() -> "Personal tracker PT-10".equals(text(form, R.id.hardware_type)));
        View accept = form.findViewById(R.id.accept);
        assertEquals(View.GONE, accept.getVisibility());

        setText(form, R.id.unit_name, "Zz edited");
        setText(form, R.id.phone_number, "+15550008888");
        assertEquals(View.VISIBLE, accept.getVisibility());
        pickIcon(main, edit, new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
        accept.performClick();
        waitFor(() -> accept.getVisibility() == View.GONE);
        assertEquals("Zz edited", unit.getName());
        assertEquals("+15550008888", unit.getPhoneNumber());
        assertEquals(21, unit.getDeviceTypeId());
        assertTrue(unit.getIconUrl(32).endsWith("/2.png"));

        form.findViewById(R.id.action_unit).performClick();
        dialog(main, OK_CANCEL).findViewById(R.id.ok).performClick();
        unitList(waitForContent(main, UnitsFragment.class), 3);
        assertTrue(!Session.getInstance().getItems(Unit.class).contains(unit));
    }

    private static ListView unitList(UnitsFragment units, int rows) throws Exception {
        ListView list = (ListView) units.getView().findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    /** Handlers of the units screen and its adapter on the session, the user and the units. */
    private static int screenHandlers() {
        List<Object> owners = new ArrayList<>(Session.getInstance().getItems(Unit.class));
        owners.add(Session.getInstance());
        owners.add(Session.getInstance().getCurrUser());
        int n = 0;
        for (Object owner : owners) {
            Map<Enum<?>, Set<EventHandler>> listeners = ReflectionHelpers.getField(owner, "listeners");
            for (Set<EventHandler> set : listeners.values()) {
                for (EventHandler h : set) if (h.getClass().getName().matches(".*Units(Fragment|SwipableMenuAdapter)\\$.*")) n++;
            }
        }
        return n;
    }

    private static Unit named(String name) {
        for (Unit u : Session.getInstance().getItems(Unit.class)) if (name.equals(u.getName())) return u;
        assertNotNull("no unit " + name, null);
        return null;
    }

    @Test
    public void hardwarePickerOpensWithoutCacheAndAnEmptyIconPickIsIgnored() throws Exception {
        MainActivity main = openMain();
        openMenuEntry(main, 0, UnitsFragment.class).getView().findViewById(R.id.add_unit).performClick();
        CreateUnitFragment create = waitForContent(main, CreateUnitFragment.class);
        pickIcon(main, create, new Intent());   // neither a picture nor an address
        assertSame(create, content(main));

        waitFor(() -> new File(main.getCacheDir(), Session.getInstance().getId() + ".hardware").delete());
        create.getView().findViewById(R.id.hardware_type_layout).performClick();
        View empty = waitForContent(main, HardwareFragment.class).getView();
        waitFor(() -> empty.findViewById(R.id.hardware_body).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.hardware_progress).getVisibility());
    }
}
