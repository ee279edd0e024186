package com.talrobex.dualspaceprox.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.talrobex.framework.utils.ContextHolder;

/**
 * State of the host app behind a clone.
 */
public final class AppStateUtils {

    private AppStateUtils() {
    }

    /** True when the host app of this package is installed but disabled in the system. */
    public static boolean isDisabled(String packageName) {
        try {
            ApplicationInfo info = ContextHolder.getContext().getPackageManager().getApplicationInfo(packageName, 0);
            return !info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Same as {@link #isDisabled(String)}. */
    public static boolean isAppDisabled(String packageName) {
        return isDisabled(packageName);
    }
}
