package com.talrobex.dualspaceprox.pkgmgr;

import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.server.pm.PackageSetting;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.va.VirtualAppManager;
import com.talrobex.framework.utils.log.Logger;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Start-up scan for device apps removed while this app was not running (their broadcast was
 * missed): their clones leave the engine and the list, as AppUninstallReceiver does, unless the
 * engine holds a copy of the APK.
 */
public class PackageScanner {
    private static final String TAG = "PackageScanner";
    private static PackageScanner instance;

    public static synchronized PackageScanner getInstance() {
        if (instance == null) {
            instance = new PackageScanner();
        }
        return instance;
    }

    private PackageScanner() {
    }

    /** Runs on the calling thread, after the clone list is loaded. */
    public void scan() {
        Set<String> packages = new LinkedHashSet<>();
        for (AppItemModel model : InstalledAppManager.getInstance().getApps()) {
            packages.add(model.pkgName);
        }
        for (String pkg : packages) {
            if (AppInfoManager.getHostPackage(pkg) != null) {
                continue;
            }
            PackageSetting ps = VirtualCore.get().getPackageSetting(pkg);
            if (ps != null && ps.installMode == VirtualCore.MODE_COPY_APK) {
                continue;
            }
            Logger.log(TAG, "device app gone, removing its clones: " + pkg);
            VirtualAppManager.getInstance().uninstall(pkg);
            InstalledAppManager.getInstance().removePackage(pkg);
        }
    }
}
