/*
 * Runs the app without a device for a quick look. main starts a StubServer, hands its address and
 * the run time to the Robolectric test Screen through system properties, and runs Screen with
 * JUnit. Screen starts the launcher activity, lets it run for the given seconds and follows one
 * activity it starts. It then prints the visible texts and saves a PNG of the window.
 */
package com.jalberix.gps_trace_orange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host part: starts the stand-in server, then the app in Robolectric as a
 * phone's launcher does, prints the texts the screen shows and saves a picture of it to target/.
 * Arguments: [server port (0: a free one)] [seconds to run the screen].
 */
public class AppLauncher {
    public static void main(String[] args) throws Exception {
        // Port 0 lets the server pick a free port.
        StubServer server = StubServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        // Screen is started by JUnit rather than called directly, so its settings reach it through
        // system properties.
        System.setProperty("stubs.server", server.url());
        System.setProperty("launcher.seconds", args.length > 1 ? args[1] : "2");
        System.out.println("stand-in server: " + server.url() + " (demo login: demo / demo1234)");
        // Robolectric needs its own runner, so the test class goes through JUnitCore; failures are
        // printed, and the exit code is 1 if any occurred.
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void launch() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
            Class<? extends Activity> start = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(start, intent).setup().get();
            // Each pass advances the looper's clock 100 ms but takes a little over 50 ms of wall
            // time. So the default 2 seconds move the screen's clock ahead by up to about 4
            // seconds. The sleep gives worker threads time to answer.
            long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("launcher.seconds"));
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            // Only the first activity started is followed, such as the main screen after a stored
            // account logs in; it gets one second of looper time.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("screen: " + activity.getClass().getSimpleName());
            printTexts(root);
            try {
                // A window not laid out has width or height 0, and createBitmap then throws.
                // LinkageError covers native graphics that fail to load. Either way only the
                // picture is skipped.
                Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(picture));
                try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("picture: target/screen.png");
            } catch (RuntimeException | LinkageError e) {
                System.out.println("no picture: " + e);
            }
        }

        private static void printTexts(View view) {
            // isShown is false when the view or any ancestor is not visible, so a hidden subtree
            // is skipped whole.
            if (!view.isShown()) return;
            // Walks depth-first in child order; an EditText is a TextView too, so typed text is
            // printed.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
