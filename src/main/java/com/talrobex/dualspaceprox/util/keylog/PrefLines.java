package com.talrobex.dualspaceprox.util.keylog;

import com.talrobex.framework.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import sharedpref.SharedPrefStore;

/**
 * Text lines kept in one pref as a JSON array, oldest first; past the limit the oldest drop out.
 * Holds the key log ({@link KeyLogger}) and the version history (VersionLinkManager).
 */
public final class PrefLines {
    private static final String TAG = "PrefLines";
    private final String file;
    private final String key;
    private final int max;

    public PrefLines(String file, String key, int max) {
        this.file = file;
        this.key = key;
        this.max = max;
    }

    public synchronized void add(String line) {
        List<String> lines = read();
        lines.add(line);
        while (lines.size() > max) {
            lines.remove(0);
        }
        SharedPrefStore.setString(key, new JSONArray(lines).toString(), file);
    }

    /** The stored lines, oldest first; none when the pref is unreadable. */
    public synchronized List<String> read() {
        List<String> lines = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(SharedPrefStore.getString(key, "[]", file));
            for (int i = 0; i < arr.length(); i++) {
                lines.add(arr.getString(i));
            }
        } catch (JSONException e) {
            Logger.w(TAG, file + "/" + key + " unreadable, starting over");
        }
        return lines;
    }
}
