// Stand-in for an obfuscated AppLovin SDK helper (com.applovin, not served): per-process WebView setup.
package com.applovin.adview;

import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

/** Gives each non-main process its own WebView data directory (two processes may not share one). */
public final class b_2 {
    private static final String TAG = "b_2";
    private static boolean done;

    private b_2() {
    }

    /**
     * On API 28+, for a process named {@code <package>:<name>}, sets the WebView data-directory
     * suffix to {@code <name>}. The main process (no ':') keeps the default. Only the first call acts.
     */
    public static synchronized void a(String processName) {
        if (done || Build.VERSION.SDK_INT < Build.VERSION_CODES.P || processName == null) {
            return;
        }
        int colon = processName.indexOf(':');
        if (colon < 0 || colon == processName.length() - 1) {
            return;
        }
        done = true;
        try {
            WebView.setDataDirectorySuffix(processName.substring(colon + 1).replace('/', '_'));
        } catch (RuntimeException e) {
            // Thrown when a WebView was already created in this process.
            Log.w(TAG, "WebView data directory suffix not set", e);
        }
    }
}
