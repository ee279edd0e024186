package com.talrobex.framework.utils;

import android.content.pm.PackageManager;

/**
 * Facts about other apps on the device.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** Whether the package is installed for this user (and visible to this app). */
    public static boolean isAppInstalled(String packageName) {
        try {
            ContextHolder.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
