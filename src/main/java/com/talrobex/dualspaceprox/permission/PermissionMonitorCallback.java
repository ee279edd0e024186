package com.talrobex.dualspaceprox.permission;

/**
 * Result of {@link StoragePermissionMonitor}: success once all-files access is granted, failure
 * when the time runs out first.
 */
public interface PermissionMonitorCallback {
    void onFailure();

    void success();
}
