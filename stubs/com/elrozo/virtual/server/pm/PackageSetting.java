// Stand-in for the virtual-app engine's installed-package record (com.elrozo.virtual, not served).
package com.elrozo.virtual.server.pm;

/**
 * Record of an installed clone as VirtualCore.getPackageSetting returns it. Field {@code installMode} is the install mode:
 * 0 = the APK was copied into the engine, 1 = the host's installed APK is used.
 */
public class PackageSetting {
    public int installMode;
    /** APK the clone runs from (the engine's copy in mode 0). */
    public String apkPath;

    public PackageSetting(int mode, String apkPath) {
        this.installMode = mode;
        this.apkPath = apkPath;
    }
}
