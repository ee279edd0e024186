// Stand-in for the virtual-app engine's activity hook (com.elrozo.virtual, not served).
package com.elrozo.virtual.client.hook.delegate;

import android.app.Activity;

/** Per-activity engine hook, called before an activity's onCreate. */
public final class ActivityDelegate {
    private ActivityDelegate() {
    }

    /** Host screens need no fix-up: clones run as the installed apps, not inside host activities. */
    public static void beforeCreate(Activity activity) {
    }
}
