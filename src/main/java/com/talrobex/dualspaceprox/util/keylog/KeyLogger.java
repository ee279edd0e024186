package com.talrobex.dualspaceprox.util.keylog;

import com.talrobex.framework.utils.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Key events of the app (install, update, clone install/update/uninstall) kept in prefs as the
 * last {@link #MAX_ENTRIES} lines, so they outlive restarts. {@link #record()} takes a snapshot
 * for a feedback report ({@link KeyLogReporter}).
 */
public final class KeyLogger {
    private static final String TAG = "KeyLog";
    private static final int MAX_ENTRIES = 50;
    private static final PrefLines LINES = new PrefLines("key_log", "entries", MAX_ENTRIES);

    private static List<String> snapshot = new ArrayList<>();

    private KeyLogger() {
    }

    public static void log(String event, String detail) {
        add(event + " " + detail);
    }

    /** A clone event: package, user id and version code. */
    public static void log(String event, String pkg, int userId, Integer versionCode) {
        add(event + " " + pkg + " u" + userId + " v" + versionCode);
    }

    private static void add(String text) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + text;
        Logger.log(TAG, line);
        LINES.add(line);
    }

    /** Takes a snapshot of the stored lines for the next report. */
    public static synchronized void record() {
        snapshot = LINES.read();
    }

    static synchronized List<String> getSnapshot() {
        return new ArrayList<>(snapshot);
    }
}
