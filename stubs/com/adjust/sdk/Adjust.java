// Stand-in for the Adjust attribution SDK entry point (com.adjust.sdk, not served). It keeps the
// configuration and logs it; no attribution data is sent anywhere.
package com.adjust.sdk;

import android.util.Log;

/** Attribution SDK entry. */
public final class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;

    private Adjust() {
    }

    /** Starts the SDK with the config (kept; nothing is sent). */
    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "started: token=" + adjustConfig.appToken + " environment=" + adjustConfig.environment);
    }
}
