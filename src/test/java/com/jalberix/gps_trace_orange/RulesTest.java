/*
 * Checks three rules the unit and settings screens depend on: which hardware kinds the picker
 * offers under given unit costs, how time zone labels split into a time and a name, and how zone
 * and DST picks combine into the stored tz value. The hardware test sets the cost limits in
 * MemoryCache, opens a fresh HardwareFragment for each case through hardwareShown, and puts the
 * cached limits back afterwards. The tz test seeds a value through the SDK and changes it with the
 * shared pick helpers. It then reopens settings to check that the stored value is read back.
 */
package com.jalberix.gps_trace_orange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;

import com.jalberix.gps_trace_orange.ui.MainActivity;
import com.jalberix.gps_trace_orange.ui.fragments.HardwareFragment;
import com.jalberix.gps_trace_orange.ui.fragments.SettingsFragment;
import com.jalberix.gps_trace_orange.ui.fragments.TimeZonesFragment;
import com.jalberix.gps_trace_orange.ui.fragments.UnitsFragment;
import com.jalberix.gps_trace_orange.utils.MemoryCache;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.item.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules the unit and settings screens rest on. */
public class RulesTest extends ScreensTestBase {
    /**
     * Hardware ids the picker lists for each kind, in the order it shows them; the expected lists
     * in the test are built from these.
     */
    private static final List<Long> AUTO = Arrays.asList(11L, 12L, 13L), OTHER = Arrays.asList(21L, 22L, 23L);

    /** Seed: two cars (auto) and one personal tracker; each unit takes one of its kind's cost. */
    @Test
    public void hardwarePickerOffersOnlyKindsTheUnitCostsStillAllow() throws Exception {
        MainActivity main = openMain();
        // Seed items 102 (a car) and 103 (the tracker) are the units handed to the picker as the
        // unit being edited.
        Unit car = (Unit) Session.getInstance().getItem(102), tracker = (Unit) Session.getInstance().getItem(103);
        // The cached costs are saved here because hardwareShown overwrites them; the finally block
        // puts them back.
        int auto = MemoryCache.unitAuto, other = MemoryCache.unitTracker;
        try {
            assertEquals(concat(AUTO, OTHER), hardwareShown(main, 4, 3, null));
            // With an auto cost of 2, the two cars use it up, so only the other kind remains; the
            // tracker still has 3 - 1 = 2 left.
            assertEquals(OTHER, hardwareShown(main, 2, 3, null));   // the cars use the auto cost up
            assertEquals(AUTO, hardwareShown(main, 4, 1, null));    // the tracker uses its cost up
            assertEquals(new ArrayList<Long>(), hardwareShown(main, 2, 1, null));
            // With costs 2 and 1 every slot is taken, but editing a car frees that car's slot: 2 -
            // 1 = 1 auto slot, while the tracker still fills the single other slot.
            assertEquals(AUTO, hardwareShown(main, 2, 1, car));         // editing gives its own slot back
            assertEquals(OTHER, hardwareShown(main, 2, 1, tracker));
        } finally {
            MemoryCache.unitAuto = auto;
            MemoryCache.unitTracker = other;
        }
    }

    @Test
    public void timeZoneLabelsSplitIntoTimeAndName() {
        assertArrayEquals(new String[]{"GMT+03:00", "Moscow"}, TimeZonesFragment.splitTimeZone("(GMT+03:00) Moscow"));
        assertArrayEquals(new String[]{"GMT-08:00", "Pacific Time (US and Canada)"},
                TimeZonesFragment.splitTimeZone("(GMT-08:00) Pacific Time (US and Canada)"));
        // An empty name after ") " is still a valid split, giving an empty second part.
        assertArrayEquals(new String[]{"GMT", ""}, TimeZonesFragment.splitTimeZone("(GMT) "));
        // Each of these returns null: no leading parenthesis, no space after ")", or a leading
        // space.
        assertNull(TimeZonesFragment.splitTimeZone("GMT+03:00 Moscow"));
        assertNull(TimeZonesFragment.splitTimeZone("(GMT+03:00)Moscow"));
        assertNull(TimeZonesFragment.splitTimeZone(" (GMT+03:00) Moscow"));
        // Every label in the app's time zone resource must split into a GMT±hh:mm time and a
        // non-empty name.
        for (String label : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.time_zone_values)) {
            String[] parts = TimeZonesFragment.splitTimeZone(label);
            assertTrue(label, parts != null && parts[0].matches("GMT[+-]\\d\\d:\\d\\d") && !parts[1].isEmpty());
        }
    }

    /** tz: bits 16-27 the DST rule, the other bits the zone; a pick of one keeps the other. */
    @Test
    public void settingsMixZoneAndDstBitsIntoTheTzTheServerGets() throws Exception {
        MainActivity main = openMain();
        User user = Session.getInstance().getCurrUser();
        // 10800 s is +03:00. Adding 0x0B030000 sets the DST bits to the rule the screen shows as
        // Europe.
        sdk(h -> user.updateCustomProperty("tz", String.valueOf(10800 | 0x0B030000), h));   // Moscow, Europe
        SettingsFragment settings = openMenuEntry(main, 1, SettingsFragment.class);
        assertEquals("(GMT+03:00) Moscow", text(settings.getView(), R.id.timezone_value));
        assertTrue(text(settings.getView(), R.id.dst_value).startsWith("Europe"));

        // Kathmandu is +05:45, or 20700 s. Only the zone bits change, and 0x0B03 stays in the DST
        // bits.
        accept(settings = pickZone(main, settings, "kathm"));
        assertEquals(String.valueOf(20700 | 0x0B030000), user.getCustomProperty("tz", null));
        // DST row 2 replaces the DST bits with 0x0A01 and keeps 20700.
        accept(settings = pickDst(main, settings, 2));
        assertEquals(String.valueOf(20700 | 0x0A010000), user.getCustomProperty("tz", null));
        // -3600 is 0xFFFFF1F0 as 32 bits. Clearing bits 16-27 gives 0xF000F1F0, and adding
        // 0x0A010000 gives 0xFA01F1F0.
        accept(pickZone(main, settings, "azores"));   // -3600: the sign bits stay, the DST bits join
        assertEquals(String.valueOf(0xFA01F1F0), user.getCustomProperty("tz", null));

        // Switching to Units and back forces a fresh settings screen, so the labels come from the
        // stored tz and not from the previous screen's state.
        openMenuEntry(main, 0, UnitsFragment.class);   // a new settings screen reads the stored tz
        settings = openMenuEntry(main, 1, SettingsFragment.class);
        assertEquals("(GMT-01:00) Azores", text(settings.getView(), R.id.timezone_value));
        assertTrue(text(settings.getView(), R.id.dst_value).startsWith("USA"));
    }

    /** The hardware picker as the unit screens open it, with these unit costs; the hardware ids it lists. */
    private static List<Long> hardwareShown(MainActivity main, int autoCost, int otherCost, Unit edited) throws Exception {
        MemoryCache.unitAuto = autoCost;
        MemoryCache.unitTracker = otherCost;
        HardwareFragment picker = new HardwareFragment();
        // A null unit opens the picker in type 1, as for a new unit; an edited unit opens it in
        // type 0.
        picker.type = edited == null ? 1 : 0;
        picker.editUnit = edited;
        main.getFragmentManager().beginTransaction().replace(R.id.content_container, picker).addToBackStack(null).commit();
        // The list is read only once hardware_body is visible, which is the point at which the
        // picker has filled it.
        waitFor(() -> picker.getView() != null && picker.getView().findViewById(R.id.hardware_body).getVisibility() == View.VISIBLE);
        ListAdapter shown = ((android.widget.ListView) picker.getView().findViewById(R.id.hardware_list)).getAdapter();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < shown.getCount(); i++) {
            // Each list item is a string whose text before HW_SPLIT_DIVIDER is the hardware id.
            ids.add(Long.valueOf(((String) shown.getItem(i)).split(HardwareFragment.HW_SPLIT_DIVIDER)[0]));
        }
        return ids;
    }

    private static List<Long> concat(List<Long> a, List<Long> b) {
        List<Long> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }
}
