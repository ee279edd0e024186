package com.talrobex.framework.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Facts about this app: its package, who installed it, its signature.
 */
public final class AppInfoUtils {

    private AppInfoUtils() {
    }

    public static String getPackageName() {
        return ContextHolder.getContext().getPackageName();
    }

    /**
     * The install referrer as the system stores it: the package of the installer (e.g.
     * "com.android.vending"), or "" for a sideloaded app.
     */
    @SuppressWarnings("deprecation")
    public static String getReferrer() {
        Context context = ContextHolder.getContext();
        PackageManager pm = context.getPackageManager();
        String installer = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(context.getPackageName());
            }
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            // not installed as a package (should not happen for this app)
        }
        return installer == null ? "" : installer;
    }

    public static String getSignature() {
        return SignatureUtils.getSignature();
    }
}
