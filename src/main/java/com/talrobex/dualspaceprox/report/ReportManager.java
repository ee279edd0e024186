/*
 * Compares the current time with the stored "last_report" time. Once the interval has passed, it
 * stores the current time and then sends the event.
 */
package com.talrobex.dualspaceprox.report;

import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;

import sharedpref.SharedPrefStore;

/**
 * The daily activity report: at most once a day (splash start or the boost service), an
 * "app_env/daily_active" event.
 */
public class ReportManager {
    private static final String FILE = "report_prefs";
    private static final long INTERVAL_MS = 24L * 60 * 60 * 1000;
    private static ReportManager instance;

    public static synchronized ReportManager getInstance() {
        if (instance == null) {
            instance = new ReportManager();
        }
        return instance;
    }

    public void init() {
        report();
    }

    public synchronized void report() {
        long now = System.currentTimeMillis();
        // A missing value reads as 0, so the first call always reports. If the clock moves back,
        // the difference is negative, so reports wait until the interval passes again.
        if (now - SharedPrefStore.getLong("last_report", 0L, FILE) < INTERVAL_MS) {
            return;
        }
        SharedPrefStore.setLong("last_report", now, FILE);
        StaticsReporter2.getInstance().report("app_env", "daily_active", true);
    }
}
