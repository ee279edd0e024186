package com.talrobex.dualspaceprox.pkgmgr;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.elrozo.virtual.client.core.VirtualCore;
import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.log.Logger;

import java.io.File;

/**
 * Decides whether an app the engine installed belongs on the clone list: it must be clonable and
 * launchable (from the device), or a readable copy of its APK inside the engine.
 */
public class AppSourceManager {
    private static final String TAG = "AppSourceManager";
    private static AppSourceManager instance;

    public static synchronized AppSourceManager getInstance() {
        if (instance == null) {
            instance = new AppSourceManager();
        }
        return instance;
    }

    private AppSourceManager() {
    }

    /** A clonable app the device can launch. */
    public boolean isLegal(PackageInfo info) {
        if (info == null || AppInfoManager.isRestricted(info.packageName)) {
            return false;
        }
        Intent launch = ContextHolder.getContext().getPackageManager()
                .getLaunchIntentForPackage(info.packageName);
        return launch != null;
    }

    /** A clonable app whose APK was copied into the engine (mode 0) and is still there. */
    public boolean isLegalCopy(PackageInfo info, int mode) {
        if (info == null || mode != VirtualCore.MODE_COPY_APK
                || AppInfoManager.isRestricted(info.packageName) || info.applicationInfo == null) {
            return false;
        }
        String apk = info.applicationInfo.sourceDir;
        return apk != null && new File(apk).isFile();
    }

    /** The device app was removed but its copy stays in the engine, so its clones keep working. */
    public void onCopyApkRemoved(String pkg) {
        Logger.log(TAG, "host app removed, clone keeps its copied apk: " + pkg);
    }
}
