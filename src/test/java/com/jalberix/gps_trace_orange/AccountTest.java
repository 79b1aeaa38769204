/*
 * Tests the app's account handling against the local StubServer, driving activities through
 * Robolectric. The first test binds the authenticator service that the manifest declares and adds
 * an account through its binder, as the system's account settings would. The other two open the
 * main screen through AppTestBase.openMain. One then logs out from the menu and the other has the
 * server drop the session; both must end on the login form with no session id left.
 */
package com.jalberix.gps_trace_orange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;

import com.jalberix.gps_trace_orange.account.OrangeAuthenticatorService;
import com.jalberix.gps_trace_orange.ui.LoginActivity;
import com.jalberix.gps_trace_orange.ui.MainActivity;
import com.jalberix.gps_trace_orange.ui.fragments.LoginFragment;
import com.wialon.core.Session;
import com.wialon.remote.RemoteHttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The system account's authenticator; log out and a session the server dropped. */
public class AccountTest extends AppTestBase {
    /**
     * XML namespace of the android: attributes, needed to read accountType from the
     * authenticator's XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void systemAddAccountThroughAuthenticatorServiceOpensLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // Finds the service that answers the authenticator intent in this package; get(0) throws
        // if the manifest declares none.
        ServiceInfo info = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(OrangeAuthenticatorService.class.getName(), info.name);
        XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME));
        while (xml.next() != XmlResourceParser.START_TAG) ;
        // The attribute holds a string resource id; the default 0, returned when the attribute is
        // absent, makes getString throw.
        String type = app.getString(xml.getAttributeResourceValue(ANDROID, "accountType", 0));
        assertEquals(app.getString(R.string.orange_account_type), type);

        IBinder binder = Robolectric.buildService(OrangeAuthenticatorService.class, bind).create().get().onBind(bind);
        // AbstractAccountAuthenticator's binder checks the caller for this permission before each
        // call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // An array so the anonymous response can set it; the binder is local, so the call returns
        // only after onResult has run.
        Bundle[] result = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                fail(code + " " + message);
            }
        }, type, null, null, new Bundle());
        Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the request's response extra, and the login form must still come up
        // with it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        waitFor(() -> login.getFragmentManager().findFragmentById(R.id.top_container) instanceof LoginFragment);
    }

    @Test
    public void logoutRemovesAccountsClosesSessionAndOpensLoginWithoutSplash() throws Exception {
        MainActivity main = openMain();
        // Kept before logout, which clears the session's id, so the server can be asked about the
        // old session afterwards.
        String sid = Session.getInstance().getId();
        main.findViewById(R.id.logout).performClick();
        assertEquals(0, AccountManager.get(main).getAccountsByType(main.getString(R.string.orange_account_type)).length);
        assertNull(Session.getInstance().getId());
        // Polls because the server-side close may come after the click; a request with the old sid
        // must then get error 1.
        waitFor(() -> RemoteHttpClient.getInstance().request("core/events", RemoteHttpClient.params("sid", sid))
                .toString().equals("{\"error\":1}"));
        assertTrue(main.isFinishing());

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen that logout starts must show the form right after setup, with no splash
        // to wait through.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.getFragmentManager().findFragmentById(R.id.top_container) instanceof LoginFragment);
    }

    @Test
    public void sessionTheServerDroppedReturnsToLogin() throws Exception {
        MainActivity main = openMain();
        // Logs the session out on the server behind the app's back; the app must notice on its own
        // and start the login screen.
        RemoteHttpClient.getInstance().request("core/logout", RemoteHttpClient.params("sid", Session.getInstance().getId()));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(Session.getInstance().getId());
    }
}
