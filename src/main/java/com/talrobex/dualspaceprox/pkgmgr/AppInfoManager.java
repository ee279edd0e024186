package com.talrobex.dualspaceprox.pkgmgr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.elrozo.virtual.client.stub.Plugin32;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.framework.utils.ContextHolder;

/**
 * Looks up apps installed on the device (host apps), and tells which packages can't be cloned.
 */
public class AppInfoManager {
    private static AppInfoManager instance;

    public static synchronized AppInfoManager getInstance() {
        if (instance == null) {
            instance = new AppInfoManager();
        }
        return instance;
    }

    private AppInfoManager() {
    }

    /** This app itself and the engine's 32-bit plugin can't be cloned. */
    public static boolean isRestricted(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return true;
        }
        Context context = ContextHolder.getContext();
        return (context != null && pkg.equals(context.getPackageName())) || pkg.equals(Plugin32.packageName);
    }

    /** Model of the host app pkg (user 0, not installed in the engine), or null if it is not on the device. */
    public AppItemModel getAppItem(String pkg) {
        PackageInfo info = getHostPackage(pkg);
        return info == null ? null : new AppItemModel(info, false, 0);
    }

    /** The installed package pkg (flags 0), or null if it is not on the device. */
    public static PackageInfo getHostPackage(String pkg) {
        try {
            return ContextHolder.getContext().getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
