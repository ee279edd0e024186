// Stand-in for the virtual-app engine's package-manager client (com.elrozo.virtual, not served).
package com.elrozo.virtual.client.ipc;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.server.pm.PackageSetting;

/** Virtual package manager: package info of installed clones. */
public final class VPackageManager {
    private static VPackageManager instance;

    private VPackageManager() {
    }

    public static synchronized VPackageManager get() {
        if (instance == null) {
            instance = new VPackageManager();
        }
        return instance;
    }

    /**
     * PackageInfo of pkg when it is installed for userId, else null. A copied APK (mode 0) is read
     * from the engine's copy; otherwise the host's installed package is read.
     */
    public PackageInfo getPackageInfo(String pkg, int flags, int userId) {
        VirtualCore core = VirtualCore.get();
        PackageSetting ps = core.getPackageSetting(pkg);
        if (ps == null || !core.isAppInstalledAsUser(userId, pkg)) {
            return null;
        }
        PackageManager pm = core.getPackageManager();
        if (ps.installMode == VirtualCore.MODE_COPY_APK && ps.apkPath != null) {
            PackageInfo info = pm.getPackageArchiveInfo(ps.apkPath, flags);
            if (info != null && info.applicationInfo != null) {
                info.applicationInfo.sourceDir = ps.apkPath;
                info.applicationInfo.publicSourceDir = ps.apkPath;
                return info;
            }
        }
        try {
            return pm.getPackageInfo(pkg, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
