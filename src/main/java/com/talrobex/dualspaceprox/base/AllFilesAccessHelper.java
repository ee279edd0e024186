package com.talrobex.dualspaceprox.base;

import android.os.Build;

/**
 * On Android 11+ the runtime storage permissions are not required: all-files access stands in
 * for them, so the permission gate asks for that alone.
 */
public final class AllFilesAccessHelper {

    private AllFilesAccessHelper() {
    }

    /** True on Android 11 (API 30) and later. */
    public static boolean isNotRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
