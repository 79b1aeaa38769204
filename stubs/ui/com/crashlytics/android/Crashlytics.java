/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), a crash-reporting kit for Fabric,
 * which is not served here and reports to an online service. It is an inert kit.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
