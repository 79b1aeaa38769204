/*
 * Covers the login screen against the StubServer. On a fresh start it shows the splash, then the
 * form, and a stored account logs in by itself. The tests also check a successful login with what
 * it stores and loads, the form's field checks and the server's refusals, and a login left running
 * when its screen is destroyed. Some tests hold the SDK's worker thread with a latch to order its
 * work against activity steps. One points the stubs.server property at a closed port and restores
 * it in finally, so later tests still reach the server.
 */
package com.jalberix.gps_trace_orange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.ui.LoginActivity;
import com.jalberix.gps_trace_orange.ui.MainActivity;
import com.jalberix.gps_trace_orange.ui.fragments.LoginFragment;
import com.jalberix.gps_trace_orange.ui.fragments.SignUpFragment;
import com.jalberix.gps_trace_orange.ui.fragments.SplashFragment;
import com.jalberix.gps_trace_orange.utils.FileCache;
import com.jalberix.gps_trace_orange.utils.MemoryCache;
import com.wialon.remote.RemoteHttpClient;
import com.wialon.util.Gis;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** Start and log in; the login form's checks and the server's refusals. */
public class LoginTest extends AppTestBase {
    @Test
    public void startShowsSplashThenFormAndStoredAccountLogsInByItself() throws Exception {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Checked right after setup, before any looper time passes, so the splash is still in the
        // top container.
        assertTrue(fragmentIn(first, R.id.top_container) instanceof SplashFragment);
        assertEquals(first.getString(R.string.app_name), text(first, R.id.splash_name));
        waitFor(() -> fragmentIn(first, R.id.top_container) instanceof LoginFragment);
        assertTrue(fragmentIn(first, R.id.bottom_container) instanceof SignUpFragment);
        assertTrue(first.findViewById(R.id.login).isShown() && first.findViewById(R.id.sign_up) != null);

        // Stored directly, as a finished login would store it, so the next start finds it and goes
        // on to the main screen.
        AccountManager.get(first).addAccountExplicitly(new Account("demo", first.getString(R.string.orange_account_type)), "demo1234", null);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginStoresAccountLoadsPostLoginDataAndOpensMain() throws Exception {
        // The static values are cleared first, so the asserts below can pass only if this login
        // loads them again, not if an earlier test did.
        MemoryCache.locale = null;
        MemoryCache.unitAuto = MemoryCache.unitTracker = 0;
        Gis.geocodingParams.flags = Gis.geocodingParams.city_radius = Gis.geocodingParams.dist_from_unit = 0;
        LoginActivity login = logIn("demo", "demo1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());

        AccountManager am = AccountManager.get(login);
        Account[] accounts = am.getAccountsByType(login.getString(R.string.orange_account_type));
        assertEquals(1, accounts.length);
        assertEquals("demo", accounts[0].name);
        assertEquals("demo1234", am.getPassword(accounts[0]));

        assertEquals("%E.%m.%Y_%H:%M:%S", String.valueOf(MemoryCache.locale.get("fd")));
        assertEquals(4, MemoryCache.unitAuto);
        assertEquals(3, MemoryCache.unitTracker);
        assertEquals(1347, Gis.geocodingParams.flags);
        assertEquals(10, Gis.geocodingParams.city_radius);
        assertEquals(5, Gis.geocodingParams.dist_from_unit);
        // Read on a separate thread because FileCache refuses the main thread, which the test runs
        // on.
        Map<Long, String[]> hw = Executors.newSingleThreadExecutor()
                .submit(() -> FileCache.readHardwareList(RuntimeEnvironment.getApplication())).get();
        assertEquals(6, hw.size());
        assertArrayEquals(new String[]{"Car tracker CT-200 CAN", "auto"}, hw.get(12L));
    }

    @Test
    public void loginFormChecksFieldsAndShowsServerRefusals() throws Exception {
        // The user field is checked first; its error line must show the empty-user message.
        LoginActivity login = logIn("", "");
        TextView userError = login.findViewById(R.id.userView).findViewById(R.id.error);
        assertTrue(userError.isShown());
        assertEquals(login.getString(R.string.user_cannot_be_empty), userError.getText().toString());

        // Only the password stays empty now, and its error line must show.
        type(login.getWindow().getDecorView(), R.id.userView, "demo");
        login.findViewById(R.id.login).performClick();
        TextView passwordError = login.findViewById(R.id.passwordView).findViewById(R.id.error);
        assertEquals(login.getString(R.string.password_cannot_be_empty), passwordError.getText().toString());
        assertTrue(passwordError.isShown());

        // Each refusal comes as a dialog while the form stays, so the same screen is reused for
        // the next try.
        assertEquals(login.getString(R.string.access_denied), errorShownFor(login, "blocked", "blocked1234"));
        assertEquals(login.getString(R.string.invalid_user_name_or_password), errorShownFor(login, "demo", "wrong"));
        String serverUrl = System.getProperty("stubs.server");
        // Port 0 gives a free port. Closing the socket at the end of the block leaves nothing
        // listening there, so the next login fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("stubs.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            assertEquals(login.getString(R.string.server_not_available), errorShownFor(login, "demo", "demo1234"));
        } finally {
            // Restored even on failure, so later tests reach the server again.
            System.setProperty("stubs.server", serverUrl);
        }
        // None of the failed tries may have started the main screen.
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void loginLeftPendingStoresAccountAndAutoLoginWhoseDataFailsShowsForm() throws Exception {
        ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
        waitFor(() -> fragmentIn(left.get(), R.id.top_container) instanceof LoginFragment);
        type(left.get().getWindow().getDecorView(), R.id.userView, "demo");
        type(left.get().getWindow().getDecorView(), R.id.passwordView, "demo1234");
        // The worker waits on the latch, so the login request queues behind it while the activity
        // is torn down. finally frees the worker even if a step throws; otherwise it would stay
        // blocked for later tests.
        CountDownLatch hold = holdSdk();
        try {
            left.get().findViewById(R.id.login).performClick();
            left.pause().stop().destroy();
        } finally {
            hold.countDown();
        }
        AccountManager am = AccountManager.get(left.get());
        // The request runs only after the release, with its activity already destroyed, yet the
        // account must still be stored.
        waitFor(() -> am.getAccountsByType(left.get().getString(R.string.orange_account_type)).length == 1);

        hold = holdSdk();
        try {
            LoginActivity auto = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // after the auto-login's request, before its post-login batch
            RemoteHttpClient.worker().submit(() -> { ScreensTestBase.serverDown(); return null; });
            // The auto-login's request and the task above now run; the form must come back once
            // the data load fails.
            hold.countDown();
            waitFor(() -> fragmentIn(auto, R.id.top_container) instanceof LoginFragment);
        } finally {
            // A second countDown does nothing once the count is zero; it frees the worker if setup
            // threw first. serverUp restores the server for other tests.
            hold.countDown();
            ScreensTestBase.serverUp();
        }
    }

    /** Keeps the SDK's worker thread busy until the latch is counted down. */
    private static CountDownLatch holdSdk() {
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks a worker thread until countDown; an interrupt also ends the wait, and the
        // thread's interrupt flag is set again.
        RemoteHttpClient.worker().execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    /** Types the credentials, taps Log in and returns the message of the error dialog it brings. */
    private static String errorShownFor(LoginActivity login, String user, String password) throws Exception {
        // The screen shows several dialogs over one test, so the wait needs a dialog other than
        // the last one seen.
        Dialog before = ShadowDialog.getLatestDialog();
        type(login.getWindow().getDecorView(), R.id.userView, user);
        type(login.getWindow().getDecorView(), R.id.passwordView, password);
        login.findViewById(R.id.login).performClick();
        // Also waits for the password field to be enabled, so the next try does not type into a
        // form that is not yet taking input.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && login.findViewById(R.id.passwordView).findViewById(R.id.text).isEnabled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.login_error_title), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    /**
     * Null when nothing is in the container.
     */
    private static Fragment fragmentIn(Activity activity, int containerId) {
        return activity.getFragmentManager().findFragmentById(containerId);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
