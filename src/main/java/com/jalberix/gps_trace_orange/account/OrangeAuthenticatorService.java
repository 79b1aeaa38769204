/*
 * Bound Android service whose onBind hands back the binder of a fresh OrangeAuthenticator created
 * for this service.
 */
package com.jalberix.gps_trace_orange.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OrangeAuthenticatorService extends Service {
    public OrangeAuthenticatorService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        OrangeAuthenticator authenticator = new OrangeAuthenticator(this);
        return authenticator.getIBinder();
    }
}
