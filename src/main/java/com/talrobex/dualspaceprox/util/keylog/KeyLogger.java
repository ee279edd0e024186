package com.talrobex.dualspaceprox.util.keylog;

import com.talrobex.framework.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sharedpref.SharedPrefStore;

/**
 * Key events of the app (install, update, clone install/update/uninstall) kept in a ring of the
 * last {@link #MAX_ENTRIES} lines in prefs, so they outlive restarts. {@link #record()} takes a
 * snapshot for a feedback report ({@link KeyLogReporter}).
 */
public final class KeyLogger {
    private static final String TAG = "KeyLog";
    private static final String FILE = "key_log";
    private static final String KEY = "entries";
    static final int MAX_ENTRIES = 50;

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

    private static synchronized void add(String text) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + text;
        Logger.log(TAG, line);
        List<String> lines = entries();
        lines.add(line);
        while (lines.size() > MAX_ENTRIES) {
            lines.remove(0);
        }
        SharedPrefStore.setString(KEY, new JSONArray(lines).toString(), FILE);
    }

    /** The stored lines, oldest first. */
    public static synchronized List<String> entries() {
        List<String> lines = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(SharedPrefStore.getString(KEY, "[]", FILE));
            for (int i = 0; i < arr.length(); i++) {
                lines.add(arr.getString(i));
            }
        } catch (JSONException e) {
            Logger.w(TAG, "key log unreadable, starting over");
        }
        return lines;
    }

    /** Takes a snapshot of the lines for the next report. */
    public static synchronized List<String> record() {
        snapshot = entries();
        return new ArrayList<>(snapshot);
    }

    static synchronized List<String> getSnapshot() {
        return new ArrayList<>(snapshot);
    }
}
