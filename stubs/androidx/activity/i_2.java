// Stand-in for an obfuscated androidx.activity helper (edge-to-edge bar contrast), not in the served artifact.
package androidx.activity;

import android.os.Build;
import android.view.Window;

/** Bar contrast switch for edge-to-edge windows. */
public final class i_2 {
    private i_2() {
    }

    /** On API 29+, turns the system's navigation- and status-bar contrast scrims on or off. */
    public static void a(Window window, boolean enforced) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(enforced);
            window.setStatusBarContrastEnforced(enforced);
        }
    }
}
