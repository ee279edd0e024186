package com.talrobex.dualspaceprox.updatemgr;

/**
 * Self-update check of the shortcut path: only a forced update stops a clone launch.
 */
public final class SelfUpdateChecker {
    private SelfUpdateChecker() {
    }

    public static UpdateInfo getLatestVersion() {
        return UpdateHelper.getLatestInfo();
    }

    public static boolean isUpdateAvailable(UpdateInfo info) {
        return UpdateHelper.isUpdateAvailable(info, false);
    }
}
