/*
 * Exercises the sign-up panel of the login screen. It covers the licence page, opening and closing
 * the panel, and the checks run on each field before any request. It also covers how the server's
 * result codes become toast texts and the format of the generated hash. openLogin waits until the
 * sign-up fragment is attached, and fillAndSend fills all four clearable fields and taps sign up.
 * The panel's slide only advances when frame calls computeScroll, so every wait on the panel's
 * state goes through frame.
 */
package com.jalberix.gps_trace_orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.ui.LoginActivity;
import com.jalberix.gps_trace_orange.ui.fragments.SignUpFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The sign-up panel of the login screen; its field checks, the server's codes, the hash. */
public class SignUpTest extends AppTestBase {

    @Test
    public void signUpGivesLoginTheCredentialsAndShowsLicenceAndCancelReturns() throws Exception {
        LoginActivity login = openLogin();
        View form = signUpForm(login);
        WebView licence = form.findViewById(R.id.web_view);
        // The licence is loaded from a bundled asset, and the asset must exist and be non-empty.
        assertEquals("file:///android_asset/licenses.html", shadowOf(licence).getLastLoadedUrl());
        try (InputStream page = login.getAssets().open("licenses.html")) {
            assertTrue(page.read() >= 0);
        }

        SlidingUpPanelLayout panel = login.findViewById(R.id.sliding_layout);
        View swipe = login.findViewById(R.id.swipe);
        // While the panel is expanded, sliding is disabled and the swipe handle is hidden; cancel
        // collapses the panel and restores both.
        panel.expandPanel();
        waitFor(() -> frame(panel).isPanelExpanded());
        assertFalse(panel.isSlidingEnabled() || swipe.isShown());
        form.findViewById(R.id.cancel).performClick();
        waitFor(() -> !frame(panel).isPanelExpanded());
        assertTrue(panel.isSlidingEnabled() && swipe.isShown());

        // A successful sign-up shows the success toast and copies the new user name and password
        // into the login form.
        assertEquals(login.getString(R.string.registration_successful),
                toastAfterSignUp(login, "newuser1", "newuser1@example.com", "secret1", "secret1"));
        View loginForm = login.findViewById(R.id.top_container);
        assertEquals("newuser1", field(loginForm, R.id.userView).getText().toString());
        assertEquals("secret1", field(loginForm, R.id.passwordView).getText().toString());
    }

    @Test
    public void swipeUpOpensSignUpAndALaterTapDoesNot() throws Exception {
        LoginActivity login = openLogin();
        SlidingUpPanelLayout panel = login.findViewById(R.id.sliding_layout);
        View swipe = login.findViewById(R.id.swipe);
        // An upward drag from y 400 to y 100 on the handle opens the panel.
        ScreensTestBase.touch(swipe, MotionEvent.ACTION_DOWN, 10, 400);
        ScreensTestBase.touch(swipe, MotionEvent.ACTION_MOVE, 10, 100);
        ScreensTestBase.touch(swipe, MotionEvent.ACTION_UP, 10, 100);
        waitFor(() -> frame(panel).isPanelExpanded());
        signUpForm(login).findViewById(R.id.cancel).performClick();
        waitFor(() -> !frame(panel).isPanelExpanded());

        // A tap with no movement must not open the panel. It is checked on 20 polls of 50 ms, so
        // the panel stays closed for a full second.
        ScreensTestBase.touch(swipe, MotionEvent.ACTION_DOWN, 10, 100);
        ScreensTestBase.touch(swipe, MotionEvent.ACTION_UP, 10, 100);
        for (int i = 0; i < 20; i++) {
            ScreensTestBase.idle(50);
            assertFalse(frame(panel).isPanelExpanded());
        }
    }

    @Test
    public void signUpChecksFieldsInOrder() throws Exception {
        LoginActivity login = openLogin();
        for (int id : new int[]{R.id.userView, R.id.emailView}) {
            // The user and email fields are of the plain text input class; other flags are masked
            // out.
            assertEquals(InputType.TYPE_CLASS_TEXT, field(signUpForm(login), id).getInputType() & InputType.TYPE_MASK_CLASS);
        }
        // Each failed field check must show an error under that field and never send a request, so
        // the toast count must not change.
        int toasts = ShadowToast.shownToastCount();
        assertError(login, R.id.userView, R.string.user_cannot_be_empty, "", "", "", "");
        assertError(login, R.id.userView, R.string.user_name_should_be_4, "abc", "a@b.cd", "pw", "pw");
        assertError(login, R.id.emailView, R.string.email_cannot_be_empty, "abcd", "", "pw", "pw");
        assertError(login, R.id.emailView, R.string.email_is_not_valid, "abcd", "a@b", "pw", "pw");
        assertError(login, R.id.passwView, R.string.password_cannot_be_empty, "abcd", "a@b.cd", "", "");
        // The checks run in field order. "abc" fails on length before the email is looked at,
        // "a@b" fails the email pattern, and a password mismatch is caught last.
        assertError(login, R.id.repeatPasswView, R.string.repeat_password_not_the_same, "abcd", "a@b.cd", "pw", "px");
        waitFor(() -> true);
        assertEquals("no request made", toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void signUpShowsServerCodes() throws Exception {
        LoginActivity login = openLogin();
        // A name with a space is rejected by the server as invalid input; "demo" already exists,
        // so that sign-up reports a taken user.
        assertEquals(login.getString(R.string.invalid_input),
                toastAfterSignUp(login, "bad name", "bad@example.com", "pw", "pw"));
        assertEquals(login.getString(R.string.user_exists),
                toastAfterSignUp(login, "demo", "demo2@example.com", "pw", "pw"));

        // This local server answers any request with code 5, which has no message of its own, so
        // the toast shows the generic error text followed by the code.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            byte[] body = "{\"code\":5}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        // The stub server address is saved and restored in the finally block so that later tests
        // reach the normal stub.
        String serverUrl = System.getProperty("stubs.server");
        System.setProperty("stubs.server", "http://127.0.0.1:" + other.getAddress().getPort());
        try {
            assertEquals(login.getString(R.string.unknown_error) + " 5",
                    toastAfterSignUp(login, "someone", "someone@example.com", "pw", "pw"));
        } finally {
            System.setProperty("stubs.server", serverUrl);
            other.stop(0);
        }
    }

    @Test
    public void generatedHashIsOctalTimeOfTodayWithFillerDigits() {
        for (String uid : new String[]{"", "imei1450000000000", "\u044f\u044f\u044f"}) {
            // today is the start of the current UTC day in seconds.
            long today = System.currentTimeMillis() / 1000L / 86400L * 86400L;
            String hash = SignUpFragment.generateHash(uid);
            // The hash is a digit from 1 to 9, then pairs of an octal digit and a filler digit
            // from 1 to 9. For example, "13121" has pairs "31" and "21".
            assertTrue(hash, hash.matches("[1-9]([0-7][1-9])+"));
            StringBuilder octal = new StringBuilder();
            // The octal digits sit at the odd indexes. For "13121" they read "32", which is 26 in
            // octal.
            for (int i = 1; i < hash.length(); i += 2) octal.append(hash.charAt(i));
            long time = Long.parseLong(octal.toString(), 8);
            long chars = uid.chars().sum();
            // The decoded time lies between today plus the sum of the uid's character codes and
            // the end of the day. An empty uid adds 0.
            assertTrue(hash, time >= today + chars && time < today + 86400L);
        }
    }

    /** Runs one frame of the panel's slide, as drawing does on a phone. */
    private static SlidingUpPanelLayout frame(SlidingUpPanelLayout panel) {
        panel.computeScroll();
        return panel;
    }

    private static LoginActivity openLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> login.getFragmentManager().findFragmentByTag(SignUpFragment.class.getName()) != null);
        return login;
    }

    private static View signUpForm(LoginActivity login) {
        return login.getFragmentManager().findFragmentByTag(SignUpFragment.class.getName()).getView();
    }

    private static EditText field(View parent, int clearableId) {
        // Each field is a clearable wrapper view, and its inner EditText has the id text.
        return parent.findViewById(clearableId).findViewById(R.id.text);
    }

    private static void fillAndSend(LoginActivity login, String user, String email, String password, String repeat) {
        View form = signUpForm(login);
        field(form, R.id.userView).setText(user);
        field(form, R.id.emailView).setText(email);
        field(form, R.id.passwView).setText(password);
        field(form, R.id.repeatPasswView).setText(repeat);
        form.findViewById(R.id.sign_up).performClick();
    }

    /** Signs up and checks that the message is shown under that field alone. */
    private static void assertError(LoginActivity login, int fieldId, int message, String user, String email,
                                    String password, String repeat) {
        fillAndSend(login, user, email, password, repeat);
        for (int id : new int[]{R.id.userView, R.id.emailView, R.id.passwView, R.id.repeatPasswView}) {
            TextView error = signUpForm(login).findViewById(id).findViewById(R.id.error);
            // The error text must be shown under the failing field and hidden under the other
            // three.
            assertEquals(id == fieldId, error.isShown());
            if (id == fieldId) assertEquals(login.getString(message), error.getText().toString());
        }
    }

    /** Signs up and returns the text of the message the server's answer brings. */
    private static String toastAfterSignUp(LoginActivity login, String user, String email,
                                           String password, String repeat) throws Exception {
        int shown = ShadowToast.shownToastCount();
        fillAndSend(login, user, email, password, repeat);
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        // Once the toast appears, the progress dialog must already be dismissed.
        assertEquals(null, login.getFragmentManager().findFragmentByTag("dialog_tag_progress"));
        return ShadowToast.getTextOfLatestToast();
    }
}
