package com.talrobex.dualspaceprox.share;

import sharedpref.SharedPrefStore;

/**
 * When the home screen offers sharing the app: once, at the {@link #PROMPT_AT_CHECK}-th home
 * start-up check.
 */
public final class ShareUtils {
    private static final String FILE = "share_prefs";
    private static final int PROMPT_AT_CHECK = 3;

    private ShareUtils() {
    }

    /** Counts this check; true only for the check that reaches the threshold, never again. */
    public static synchronized boolean shouldShowShareDialog() {
        if (SharedPrefStore.getBoolean("share_prompted", false, FILE)) {
            return false;
        }
        int checks = SharedPrefStore.getInt("share_checks", 0, FILE) + 1;
        SharedPrefStore.setInt("share_checks", checks, FILE);
        if (checks < PROMPT_AT_CHECK) {
            return false;
        }
        SharedPrefStore.setBoolean("share_prompted", true, FILE);
        return true;
    }
}
