package com.jalberix.gps_trace_orange;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jalberix.gps_trace_orange.ui.LoginActivity;
import com.jalberix.gps_trace_orange.ui.MainActivity;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

/** Starts the stand-in server once and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("stubs.server", server.url());
        }
    }

    /** Runs the main looper, letting the SDK's worker thread answer, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static void type(View parent, int clearableId, String text) {
        ((EditText) parent.findViewById(clearableId).findViewById(R.id.text)).setText(text);
    }

    /** Starts the launcher activity and logs in through the form; returns the login screen. */
    protected static LoginActivity logIn(String user, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> login.findViewById(R.id.userView) != null);
        type(login.getWindow().getDecorView(), R.id.userView, user);
        type(login.getWindow().getDecorView(), R.id.passwordView, password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /** Logs in as the demo user and opens the main screen as the login screen starts it. */
    protected static MainActivity openMain() throws Exception {
        final LoginActivity login = logIn("demo", "demo1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> true);
        return main.get();
    }
}
