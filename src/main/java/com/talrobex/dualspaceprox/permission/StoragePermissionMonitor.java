package com.talrobex.dualspaceprox.permission;

import com.talrobex.framework.utils.ThreadUtils;

import permissionutil.AllFilesAccessChecker;

/**
 * Polls all-files access on the main thread while the system settings screen is open, so the
 * app can close that screen as soon as the user turns access on.
 */
public class StoragePermissionMonitor {

    static final long INTERVAL_MS = 500;
    static final int MAX_POLLS = 120; // one minute

    private int polls;
    private PermissionMonitorCallback callback;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            PermissionMonitorCallback cb = callback;
            if (cb == null) {
                return;
            }
            if (AllFilesAccessChecker.isGranted()) {
                callback = null;
                cb.success();
            } else if (++polls >= MAX_POLLS) {
                callback = null;
                cb.onFailure();
            } else {
                ThreadUtils.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    /** Starts (or restarts) polling; the callback is called once, on the main thread. */
    public void start(PermissionMonitorCallback cb) {
        ThreadUtils.removeCallbacks(poll);
        polls = 0;
        callback = cb;
        ThreadUtils.postDelayed(poll, INTERVAL_MS);
    }
}
