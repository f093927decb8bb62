/*
 * Empty calls here; Flurry's SDK would send analytics.
 */
package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK, which no registry here serves with these calls: only the
 * calls ActivityMain makes, and no event leaves the device.
 */
public final class FlurryAgent {

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
