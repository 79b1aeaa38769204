/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), the crash-reporting SDK's entry point, which
 * is not served here and reports to an online service. Fabric.with accepts the kits and does
 * nothing else: nothing is collected or sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    /** Accepts the context and kits and ignores them. */
    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
