package com.talrobex.dualspaceprox.pkgmgr.startup;

import android.os.SystemClock;

/**
 * Registered with NetworkManager by the splash screen for the life of the process; it records
 * when the start began.
 */
public class StartupMonitor {
    /** {@link SystemClock#elapsedRealtime()} when the splash registered it. */
    public final long startTime = SystemClock.elapsedRealtime();
}
