/*
 * Robolectric tests for MainActivity's sliding side menu, its screen switching and back
 * navigation, and the dialogs that share picked units. click asserts that the view handled the
 * click and then lets pending work run, and pick does the same for a list item. The share tests
 * register fake activities in the shadow package manager so the app can find either a send target
 * or a browser. The started intent is then read back from the activity's shadow. One test takes
 * the server down to check the error path and brings it back in a finally block.
 */
package com.jalberix.gps_trace_orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.ui.MainActivity;
import com.jalberix.gps_trace_orange.ui.fragments.SettingsFragment;
import com.jalberix.gps_trace_orange.ui.fragments.TimeZonesFragment;
import com.jalberix.gps_trace_orange.ui.fragments.UnitsFragment;
import com.jalberix.gps_trace_orange.ui.fragments.VtmMapFragment;
import com.jalberix.gps_trace_orange.ui.fragments.dialogs.ShareUnitsDialog;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.URLEncoder;

/** The side menu and sharing. */
public class MenuAndShareTest extends AppTestBase {

    @Test
    public void sideMenuSwitchesScreensShowsSelectionAndGoesBack() throws Exception {
        MainActivity main = openMain();
        // The sliding menu wraps the activity's content as the first child of the decor view.
        SlidingMenu menu = (SlidingMenu) ((ViewGroup) main.getWindow().getDecorView()).getChildAt(0);
        ImageView hamburger = main.findViewById(R.id.menu_toggle);
        ListView entries = main.findViewById(R.id.menu_list);

        click(hamburger);
        // The test waits for both entries to be laid out before reading them.
        waitFor(() -> entries.getChildCount() == 2);
        assertTrue(menu.isMenuShowing());
        assertEquals(R.drawable.sm_close_black, shadowOf(hamburger.getDrawable()).getCreatedFromResId());
        assertEquals(main.getString(R.string.menu_units), text(entries.getChildAt(0), R.id.menu_item_title));
        assertEquals(main.getString(R.string.menu_settings), text(entries.getChildAt(1), R.id.menu_item_title));
        // Right after opening, no entry is checked.
        assertEquals(ListView.INVALID_POSITION, entries.getCheckedItemPosition());

        // Back closes an open menu instead of leaving the map screen.
        main.onBackPressed();
        waitFor(() -> true);
        assertFalse(menu.isMenuShowing());
        assertEquals(R.drawable.hamburger, shadowOf(hamburger.getDrawable()).getCreatedFromResId());
        assertTrue(main.getCurrentContentFragment() instanceof VtmMapFragment);

        click(hamburger);
        pick(entries, 0);
        assertFalse(menu.isMenuShowing());
        Fragment units = main.getCurrentContentFragment();
        assertTrue(units instanceof UnitsFragment);
        assertEquals(main.getString(R.string.menu_units), text(units.getView(), R.id.title));

        // Each content screen carries its own menu toggle.
        click(units.getView().findViewById(R.id.menu_toggle));
        assertTrue(menu.isMenuShowing());
        assertTrue(entries.isItemChecked(0));
        // The checked entry is shown as activated, and only that one.
        assertTrue(entries.getChildAt(0).isActivated());
        assertFalse(entries.getChildAt(1).isActivated());
        pick(entries, 1);
        Fragment settings = main.getCurrentContentFragment();
        assertTrue(settings instanceof SettingsFragment);
        assertEquals(main.getString(R.string.menu_settings), text(settings.getView(), R.id.title));

        click(settings.getView().findViewById(R.id.timezone));
        Fragment zones = main.getCurrentContentFragment();
        assertTrue(zones instanceof TimeZonesFragment);
        // The time zone screen hides the toggle and offers a back button, which returns to
        // settings.
        assertEquals(View.GONE, zones.getView().findViewById(R.id.menu_toggle).getVisibility());
        click(zones.getView().findViewById(R.id.back));
        assertTrue(main.getCurrentContentFragment() instanceof SettingsFragment);

        click(main.getCurrentContentFragment().getView().findViewById(R.id.map_toggle));
        assertTrue(main.getCurrentContentFragment() instanceof VtmMapFragment);
        // Returning to the map also empties the fragment back stack and shows the units button
        // again.
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
        assertTrue(main.findViewById(R.id.units).isShown());
    }

    @Test
    public void shareSendsPickedUnitsToTheAppElseToTheBrowser() throws Exception {
        MainActivity main = openMain();
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        // One activity handles ACTION_SEND for text/plain in that package, and another handles
        // https views.
        install(packages, new ComponentName("com.facebook.katana", "Share"), Intent.ACTION_SEND, null);
        install(packages, new ComponentName("org.example.browser", "Browser"), Intent.ACTION_VIEW, "https");
        // With activity checking on, starting an intent that nothing resolves throws instead of
        // passing silently.
        shadowOf(main.getApplication()).checkActivities(true);
        click(main.findViewById(R.id.menu_toggle));

        ShareUnitsDialog dialog = openShare(main, R.id.fb_share);
        assertEquals(main.getString(R.string.share_on_fb), text(dialog.getView(), R.id.header));
        ListView names = dialog.getView().findViewById(R.id.dialog_list);
        assertEquals("Blue hatchback", text(names.getChildAt(0), R.id.text1));
        assertEquals("Courier backpack", text(names.getChildAt(1), R.id.text1));
        assertEquals("Delivery van", text(names.getChildAt(2), R.id.text1));
        // With nothing picked, Share starts nothing and leaves the dialog open and idle.
        click(dialog.getView().findViewById(R.id.share));
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertTrue(dialog.isAdded());
        assertFalse(dialog.isInProgress());

        click(names.getChildAt(0));
        click(names.getChildAt(2));
        // Picking rows 0 and 2, the hatchback (102) and the van (101), yields units=102,101, in
        // list order.
        click(dialog.getView().findViewById(R.id.share));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null && !dialog.isAdded());
        Intent toApp = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, toApp.getAction());
        assertEquals("com.facebook.katana", toApp.getPackage());
        // The hash parameter is the URL-encoded query of unit ids and token, sent as text to the
        // registered package.
        assertEquals("https://svcs.social-share.example/social/fb/?hash="
                + URLEncoder.encode("units=102,101&token=a1b2c3d4", "UTF-8"), toApp.getStringExtra(Intent.EXTRA_TEXT));

        ShareUnitsDialog vk = openShare(main, R.id.vk_share);
        assertEquals(main.getString(R.string.share_on_vk), text(vk.getView(), R.id.header));
        // Row 1 is the courier backpack, unit 103. With no app for this network, the link opens as
        // an https view in the browser.
        click(((ListView) vk.getView().findViewById(R.id.dialog_list)).getChildAt(1));
        click(vk.getView().findViewById(R.id.share));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null && !vk.isAdded());
        Intent toBrowser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, toBrowser.getAction());
        assertEquals("https://svcs.social-share.example/social/vk/?hash="
                + URLEncoder.encode("units=103&token=a1b2c3d4", "UTF-8"), toBrowser.getDataString());
    }

    @Test
    public void shareThatFailsShowsAnErrorAndStartsNothing() throws Exception {
        MainActivity main = openMain();
        click(main.findViewById(R.id.menu_toggle));
        ShareUnitsDialog dialog = openShare(main, R.id.fb_share);
        click(((ListView) dialog.getView().findViewById(R.id.dialog_list)).getChildAt(0));
        // Taking the server down makes the share request fail; the finally block brings it back
        // even if an assertion fails.
        ScreensTestBase.serverDown();
        try {
            click(dialog.getView().findViewById(R.id.share));
            ScreensTestBase.waitForToast(main, R.string.unknown_error);
            assertNull(shadowOf(main).peekNextStartedActivity());
        } finally {
            ScreensTestBase.serverUp();
        }
    }

    private static ShareUnitsDialog openShare(MainActivity main, int button) throws Exception {
        click(main.findViewById(button));
        ShareUnitsDialog dialog = (ShareUnitsDialog) main.getFragmentManager().findFragmentByTag("dialog_tag_share");
        // The dialog's list is filled asynchronously, so the helper waits for all three units.
        waitFor(() -> ((ListView) dialog.getView().findViewById(R.id.dialog_list)).getChildCount() == 3);
        return dialog;
    }

    private static void install(ShadowPackageManager packages, ComponentName app, String action, String scheme) throws Exception {
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents started through startActivity only resolve to filters that carry the
        // default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        else filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(app, filter);
    }

    private static void pick(ListView list, int position) throws Exception {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        waitFor(() -> true);
    }

    private static void click(View view) throws Exception {
        assertTrue(view.performClick());
        waitFor(() -> true);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
